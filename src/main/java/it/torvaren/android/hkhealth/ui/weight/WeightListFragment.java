/*
 * Weight history screen that plugs weight-specific pieces into MeasureListBaseFragment: its
 * layout, its header views, a WeightDataSource, a WeightListAdapter over the base class's list,
 * and chart data. getChartData builds a one-series chart from all of the current patient's stored
 * weights, keyed by measurement date.
 */
package it.torvaren.android.hkhealth.ui.weight;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.MeasureListBaseFragment;
import it.torvaren.android.hkhealth.core.db.Weight;
import it.torvaren.android.hkhealth.core.db.WeightDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.model.ChartData;
import it.torvaren.android.hkhealth.core.model.ChartDataStructure;

import java.util.ArrayList;
import java.util.List;

public class WeightListFragment
		extends
			MeasureListBaseFragment<Weight, WeightDataSource, WeightListAdapter>
		implements
			View.OnClickListener {

	public static final int iconRes = R.drawable.ic_weight;
	public static final int titleRes = R.string.peso;
	public static final EPageName pageName = EPageName.WEIGHT_LIST;
	/**
	 * Null, unlike the entry screen, which links to this list.
	 */
	public static final Class<?> linkedFragmentClass = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list_weight, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The header views are assigned to base-class fields after super.onActivityCreated, so the
		// base class can use them for layout or visibility.
		llHeader = (LinearLayout) findViewById(R.id.LL_weight_list_header);

		tvHeaderDateSend = (TextView) findViewById(R.id.TV_weight_list_header_datesend);
	}

	@Override
	protected WeightDataSource getNewDatasource() {
		return new WeightDataSource(mainActivity);
	}

	@Override
	protected WeightListAdapter getNewAdapter() {
		// The adapter shares the base class's list instance, so changes the base class makes to
		// that list are shown after the adapter is notified.
		return new WeightListAdapter(mainActivity, list);
	}

	@Override
	protected ChartData getChartData() {
		List<ChartDataStructure> chartDataStructureList = new ArrayList<ChartDataStructure>();
		// A single series at index 0, labelled with the weight string and using one chart colour
		// for both colour arguments.
		chartDataStructureList.add(new ChartDataStructure(0,
				getResources().getString(R.string.peso), getResources()
						.getColor(R.color.chart_color_1), getResources()
						.getColor(R.color.chart_color_1)));

		ChartData cd = new ChartData(chartDataStructureList);

		// A separate datasource instance is built here instead of reusing the base class's, and it
		// reads every record for the patient email.
		WeightDataSource datasource = new WeightDataSource(
				mainActivity);
		List<Weight> records = datasource.getAllRecords(getPatientEmail());

		for (int i = 0; i < records.size(); i++) {
			Weight record = records.get(i);
			SparseArray<Float> yVals = new SparseArray<Float>();
			// The stored string value is parsed to a float and placed at series key 0, matching
			// the single series defined above.
			yVals.put(0, Float.valueOf(record.getValue()));

			cd.addValue(record.getDateMis(), yVals, record);
		}

		return cd;
	}
}
