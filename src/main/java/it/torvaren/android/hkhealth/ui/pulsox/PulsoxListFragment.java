/*
 * List page for stored pulse-oximeter records. The base class is given its datasource and adapter
 * through the two factory methods. onActivityCreated binds this layout's header views after the
 * base setup has run. getChartData builds a chart with one series, saturation, with one point per
 * record of the current patient; frequency is not plotted.
 */
package it.torvaren.android.hkhealth.ui.pulsox;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.MeasureListBaseFragment;
import it.torvaren.android.hkhealth.core.db.Pulsox;
import it.torvaren.android.hkhealth.core.db.PulsoxDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.model.ChartData;
import it.torvaren.android.hkhealth.core.model.ChartDataStructure;

import java.util.ArrayList;
import java.util.List;

public class PulsoxListFragment extends MeasureListBaseFragment<Pulsox, PulsoxDataSource, PulsoxListAdapter> implements View.OnClickListener {

	public static final int iconRes = R.drawable.ic_pulsox;
	public static final int titleRes = R.string.pulsox;
	public static final EPageName pageName = EPageName.PULSOX_LIST;
	/**
	 * No further page is linked from the list.
	 */
	public static final Class<?> linkedFragmentClass = null;
	
	public PulsoxListFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_pulsox, container, false);
		
		return rootView;
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		llHeader = (LinearLayout) findViewById(R.id.LL_pulsox_list_header);
		tvHeaderDateSend = (TextView) findViewById(R.id.TV_pulsox_list_header_datesend);
	}
	
	@Override
	protected PulsoxDataSource getNewDatasource() {
		return new PulsoxDataSource(mainActivity);
	}

	@Override
	protected PulsoxListAdapter getNewAdapter() {
		// The adapter gets the fragment's own list, so both work on the same rows; the adapter
		// shows them in reverse order, last element first.
		return new PulsoxListAdapter(mainActivity, list);
	}

	@Override
	protected ChartData getChartData() {
		// chart data
		List<ChartDataStructure> chartDataStructureList = new ArrayList<ChartDataStructure>();
		
		// Series index 0 here must match the key 0 used for each point in yVals below.
		chartDataStructureList.add(new ChartDataStructure(0, getResources()
				.getString(R.string.saturation), getResources().getColor(
				R.color.chart_color_1), getResources().getColor(R.color.chart_color_1)));
		
		ChartData cd = new ChartData(chartDataStructureList);
		
		// A separate datasource instance, used only to load the chart records.
		PulsoxDataSource datasource = new PulsoxDataSource(mainActivity);
		
		// Only records for the current patient email are loaded.
		List<Pulsox> records = datasource.getAllRecords(getPatientEmail());
		for (int i=0; i < records.size(); i++) {
			Pulsox record = records.get(i);
			SparseArray<Float> yVals = new SparseArray<Float>();
			// Each stored saturation string must parse as a float. For example, "98" becomes
			// 98.0f, while an empty or non-numeric value throws NumberFormatException.
			yVals.put(0, Float.valueOf(record.getValueSat()));
			
			cd.addValue(record.getDateMis(), yVals, record);
		}
		
		return cd;
	}

}
