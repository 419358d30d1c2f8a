package it.torvaren.android.hkhealth.core;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.db._BaseDataSource;
import it.torvaren.android.hkhealth.core.db._BaseRecord;
import it.torvaren.android.hkhealth.core.interfaces.IAlertDialogCloseListener;
import it.torvaren.android.hkhealth.core.interfaces.IFragmentListener;
import it.torvaren.android.hkhealth.core.model.ChartData;
import it.torvaren.android.hkhealth.core.parameters.ParameterID;
import it.torvaren.android.hkhealth.core.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Base Fragment for the List of the registered Measures for the Patient or
 * HealthCareWorker
 * 
 * The T is the class of the Record.
 * 
 * The U is the DataSource class for our SQLite Database Table.
 * 
 * The V is the Adapter class for the list
 */
public abstract class MeasureListBaseFragment<T extends _BaseRecord, U extends _BaseDataSource<T>, V extends BaseAdapter>
		extends BaseFragment implements IAlertDialogCloseListener, View.OnClickListener,
		AdapterView.OnItemClickListener, IFragmentListener, OnChartValueSelectedListener {
	protected U datasource;
	protected List<T> list;
	private V adapter;

	protected ListView lvList;
	protected Button bListDelete;
	protected Button bListChart;
	protected Button bListTable;
	protected LineChart lcChart;

	protected LinearLayout llHeader;
	protected TextView tvHeaderDateSend;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		lvList = (ListView) findViewById(R.id.LV_list);
		// densityDpi / 160 is integer division, so the dimension is multiplied by a whole number:
		// 240 dpi gives 1, 320 gives 2, 480 gives 3.
		lvList.setDividerHeight((int) (mainActivity.getResources()
				.getDimension(R.dimen.list_divider_height) * (getResources()
				.getDisplayMetrics().densityDpi / 160)));
		lvList.setOnItemClickListener(this);

		bListDelete = (Button) findViewById(R.id.B_list_delete);
		bListDelete.setOnClickListener(this);
		bListDelete.setVisibility(View.GONE);

		bListChart = (Button) findViewById(R.id.B_list_chart);
		bListChart.setOnClickListener(this);

		bListTable = (Button) findViewById(R.id.B_list_table);
		bListTable.setOnClickListener(this);
		bListTable.setVisibility(View.GONE);

		lcChart = (LineChart) findViewById(R.id.LC_list);
		lcChart.setTouchEnabled(true);

		lcChart.setOnChartValueSelectedListener(this);

	}

	@Override
	public void onResume() {

		super.onResume();
		// A fresh datasource is created on every resume, before fillData, because fillData reads
		// through it and needs it set.
		datasource = getNewDatasource();
		fillData();
	}

	/**
	 * Depending on the button id clicked, ask to confirm the deletion or switch
	 * between chart and table
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.B_list_delete) {
			mngClick(ParameterID.Delete);
		}

		if (view.getId() == R.id.B_list_chart) {
			bListChart.setVisibility(View.GONE);
			bListTable.setVisibility(View.VISIBLE);
			drawChart();
		}

		if (view.getId() == R.id.B_list_table) {
			bListChart.setVisibility(View.VISIBLE);
			bListTable.setVisibility(View.GONE);
			fillData();
		}

	}

	/**
	 * Do the selection/unselection of the measure by clicking the item
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// Note: v is the inflated view. So need a way to pass
		// the Record-Measure. Using the Tag
		T record = (T) v.getTag();
		// The adapter must set the record as the row's tag. Selection lives in the record itself,
		// so it survives notifyDataSetChanged but is lost when fillData reloads the list.
		record.toggleSelected();
		// Refresh List
		adapter.notifyDataSetChanged();

		// Show Delete only if at least one is selected
		if (countSelected() > 0) {
			// Delete and Chart are never shown together. Delete appears while at least one row is
			// selected, and Chart only when none is.
			bListDelete.setVisibility(View.VISIBLE);
			bListChart.setVisibility(View.GONE);
		} else {
			bListDelete.setVisibility(View.GONE);
			bListChart.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * List Refresh method from the IFragmentListener
	 * 
	 */
	@Override
	public void refreshList() {
		// This can be called before the first onResume has created the datasource. In that case
		// there is nothing to reload yet.
		if (datasource != null) {
			fillData();
		}
	}

	@Override
	public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
		// Each chart Entry must carry its _BaseRecord as data, as built by getChartData. Any other
		// object fails this cast.
		_BaseRecord br = (_BaseRecord) e.getData();
		showToast(br.toString(getResources()));
		Utility.writeLog(Log.INFO, br.toString());
	}

	@Override
	public void onNothingSelected() {
		// Do nothing
	}

	/**
	 * Manage CallBack from Confirmation
	 */
	@Override
	public void alertClosed(String tag, String command) {
		// Manage
		if (command.contains("OK")) {

			// ConfirmSend
			if (tag.equals(TAG_SEND_CONFIRM)) {
				// Array for sent Recors
				List<T> sendList = new ArrayList<T>();

				// Update Records and add to list of send
				for (int i = 0; i < list.size(); i++) {
					// Selected records get their send date cleared and are written back one by
					// one. fillData then reloads the list, which drops the selection.
					if (list.get(i).isSelected()) {
						list.get(i).setDateSend(null);
						sendList.add(list.get(i));
					}
				}

				// Send updates to alredy sent Record
				for (int i = 0; i < sendList.size(); i++) {
					datasource.updateRecord(sendList.get(i));
				}

				// Show Message than calling the List
				showToast(R.string.cant_resend);

				fillData();
			}

			// ConfirmDelete
			if (tag.equals(TAG_DELETE_CONFIRM)) {
				// Records are deleted by id through the datasource only, so the in-memory list is
				// not changed while looping. fillData rebuilds it afterwards.
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).isSelected()) {
						datasource.deleteRecord(list.get(i).getId());
					}
				}

				fillData();
			}

		}

	}

	// --- Utility

	/**
	 * Fill the list with data
	 */
	protected void fillData() {
		// Init view
		lvList.setVisibility(View.VISIBLE);
		// fillData always returns to the table view, whichever view was showing, with no row
		// selected: Chart is offered, Delete and Table are not.
		lcChart.setVisibility(View.GONE);
		bListDelete.setVisibility(View.GONE);
		bListChart.setVisibility(View.VISIBLE);
		bListTable.setVisibility(View.GONE);

		if (llHeader != null) {
			llHeader.setVisibility(View.VISIBLE);
		}

		// Reload list
		list = datasource.getAllRecords(getPatientEmail());

		// Show send date header
		if (tvHeaderDateSend != null) {
			tvHeaderDateSend.setVisibility(View.VISIBLE);
		}

		// Set Adapter
		adapter = getNewAdapter();
		// The adapter is created after the list is reloaded, so a subclass can build it from the
		// current list.
		lvList.setAdapter(adapter);
	}

	/**
	 * Count how many are selected
	 * 
	 * @return The number of records selected
	 */
	protected int countSelected() {
		int nSel = 0;
		// Requires list to be loaded, i.e. fillData has run at least once.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).isSelected()) {
				nSel++;
			}
		}
		return nSel;
	}

	/**
	 * Managed the click event
	 * 
	 * @param param
	 *            the operation to perform on the selected records
	 */
	protected void mngClick(ParameterID param) {
		int nSel = countSelected();
		// With nothing selected, no confirmation dialog is opened.
		if (nSel > 0) {
			listOperationMessage(param, nSel, this);
		}
	}

	/**
	 * Return the Adapter for the very ListFragment
	 * 
	 * @return Adapter a new instance of the adapter for the list
	 */
	protected abstract V getNewAdapter();

	/**
	 * Return the Datasource for the very ListFragment
	 * 
	 * @return Datasource a new instance od the datasource
	 */
	protected abstract U getNewDatasource();

	/**
	 * Prepare the chart with data
	 */
	public void drawChart() {

		// Hide List and show Chart
		lvList.setVisibility(View.GONE);
		lcChart.setVisibility(View.VISIBLE);

		if (llHeader != null) {
			llHeader.setVisibility(View.GONE);
		}

		// Obtain data fromlist
		ChartData cd = getChartData();
		// If getChartData returns null, the chart is made visible but keeps whatever data it had
		// before.
		if (cd != null) {

			// Obtain the line data
			LineData data = new LineData(cd.getxVals(), cd.getDataSets());

			lcChart.setData(data);

			// Not showing values
			data.setDrawValues(false);

			// Value Label
			lcChart.setDescription("");

			// Tune label position and appearance
			Legend legend = lcChart.getLegend();
			legend.setForm(Legend.LegendForm.CIRCLE);

			XAxis axis = lcChart.getXAxis();
			// Keeps the first and last x labels inside the chart bounds instead of clipping them.
			axis.setAvoidFirstLastClipping(true);
			axis.setPosition(XAxis.XAxisPosition.BOTTOM);

			// refresh
			lcChart.invalidate();
		}

	}

	/**
	 * Creating and populating the chart data set
	 */
	protected abstract ChartData getChartData();

}
