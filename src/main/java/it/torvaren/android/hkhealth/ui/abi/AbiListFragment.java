/*
 * Lists stored ABI measurements and builds chart data for them, plugging AbiDataSource and
 * AbiListAdapter into MeasureListBaseFragment through its factory methods. getChartData reads
 * every record of the current patient again from a new data source and plots the ABI value as a
 * single series keyed by measure date.
 */
package it.torvaren.android.hkhealth.ui.abi;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.MeasureListBaseFragment;
import it.torvaren.android.hkhealth.core.db.Abi;
import it.torvaren.android.hkhealth.core.db.AbiDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.model.ChartData;
import it.torvaren.android.hkhealth.core.model.ChartDataStructure;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class AbiListFragment.
 */
public class AbiListFragment extends MeasureListBaseFragment<Abi, AbiDataSource, AbiListAdapter> {

    /** The Constant iconRes. */
    public static final int iconRes = R.drawable.ic_abi;

    /** The Constant titleRes. */
    public static final int titleRes = R.string.abi;

    public static final EPageName pageName =EPageName.ABI_LIST;

    public static final Class<?> linkedFragmentClass = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_list_track, container,
                false);

    }

    /* (non-Javadoc)
     * @see it.torvaren.android.hkhealth.core.MeasureListBaseFragment#getNewDatasource()
     */
    @Override
    protected AbiDataSource getNewDatasource() {
        return new AbiDataSource(mainActivity);
    }

    /* (non-Javadoc)
     * @see it.torvaren.android.hkhealth.core.MeasureListBaseFragment#getNewAdapter()
     */
    @Override
    protected AbiListAdapter getNewAdapter() {
        // The adapter shares the base class's list, so the rows shown are exactly that list, in
        // reverse order.
        return new AbiListAdapter(mainActivity,list);
    }

    /* (non-Javadoc)
     * @see it.torvaren.android.hkhealth.core.MeasureListBaseFragment#getChartData()
     */
    protected ChartData getChartData(){
        // There is one series, index 0, labelled with the abi string and using chart_color_1 for
        // both colours given to ChartDataStructure.
        List<ChartDataStructure> chartDataStructureList = new ArrayList<ChartDataStructure>();
        chartDataStructureList.add(new ChartDataStructure(0,this.getResources().getString(R.string.abi), this.getResources().getColor(R.color.chart_color_1), this.getResources().getColor(R.color.chart_color_1)));
        ChartData cd = new ChartData(chartDataStructureList);

        AbiDataSource datasource = new AbiDataSource(mainActivity);
        List<Abi> records = datasource.getAllRecords(getPatientEmail());
        for (int i=0;i<records.size();i++) {
            Abi record = records.get(i);
            SparseArray<Float> yVals = new SparseArray<>();
            // A stored value may use a comma as its decimal separator, so "0,92" becomes "0.92"
            // and then 0.92f. A value that still isn't a number makes Float.valueOf throw a
            // NumberFormatException, and no chart data is returned.
            yVals.put(0,Float.valueOf(record.getValueAbi().replace(",", ".")));
            // Each point is keyed by the record's measure date and carries the record itself.
            cd.addValue(record.getDateMis(), yVals,record);
        }

        return cd;
    }
}
