/*
 * List page for stored ECG readings, built on MeasureListBaseFragment. It supplies the ECG list
 * layout, an ECGDataSource and an ECGListAdapter over the base class's list, and binds the header
 * views into the base class's fields.
 */
package it.torvaren.android.hkhealth.ui.ecg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.MeasureListBaseFragment;
import it.torvaren.android.hkhealth.core.db.ECG;
import it.torvaren.android.hkhealth.core.db.ECGDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.model.ChartData;

public class ECGListFragment extends MeasureListBaseFragment<ECG, ECGDataSource, ECGListAdapter>
		implements View.OnClickListener {

	public static final int iconRes = R.drawable.ic_ecg;
	public static final int titleRes = R.string.ecg;
	public static final EPageName pageName = EPageName.ECG_LIST;
	/**
	 * Unlike ECGFragment, no linked fragment class is set.
	 */
	public static final Class<?> linkedFragmentClass = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list_ecg, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Looked up after super.onActivityCreated, from the inflated fragment_list_ecg layout.
		llHeader = (LinearLayout)findViewById(R.id.LL_ecg_list_header);
		tvHeaderDateSend = (TextView)findViewById(R.id.TV_ecg_list_header_datesend);
		
	}
	
	@Override
	protected ECGDataSource getNewDatasource(){
		return new ECGDataSource(mainActivity);
	}
	
	@Override
	protected ECGListAdapter getNewAdapter(){
		// The adapter wraps list itself, so it shows whatever the base class loads into that list.
		return new ECGListAdapter(mainActivity, list);
	}	
	
	@Override
	protected ChartData getChartData(){
		// No chart data is built for ECG readings; callers get null.
		return null;
	}
}
