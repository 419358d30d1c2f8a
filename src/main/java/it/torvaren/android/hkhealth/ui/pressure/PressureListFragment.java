/*
 * Shows the stored pressure readings as a list and as a chart, on top of the generic measure-list
 * base class. The base class receives the layout, the header views, a data source and an adapter
 * over the inherited list. getChartData builds three series (systolic, diastolic, frequency) with
 * ids 0, 1 and 2, and fills them from every record stored for the current patient's email. Each
 * point uses the same keys, 0 to 2, as the series ids.
 */
package it.torvaren.android.hkhealth.ui.pressure;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.MeasureListBaseFragment;
import it.torvaren.android.hkhealth.core.db.Pressure;
import it.torvaren.android.hkhealth.core.db.PressureDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.model.ChartData;
import it.torvaren.android.hkhealth.core.model.ChartDataStructure;

import java.util.ArrayList;
import java.util.List;

public class PressureListFragment extends MeasureListBaseFragment<Pressure, PressureDataSource, PressureListAdapter>
        implements View.OnClickListener {

    public static final int iconRes = R.drawable.ic_pressure;
    public static final int titleRes = R.string.pressione;
    public static final EPageName pageName = EPageName.PRESS_LIST;
    /**
     * null: the list page links to no further page.
     */
    public static final Class<?> linkedFragmentClass = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_press, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Header views are handed to inherited fields so the base class can manage them.
        llHeader = (LinearLayout) findViewById(R.id.LL_press_list_header);
        tvHeaderDateSend = (TextView) findViewById(R.id.TV_press_list_header_datesend);
    }

    @Override
    protected PressureDataSource getNewDatasource() {
        return new PressureDataSource(mainActivity);
    }

    @Override
    protected PressureListAdapter getNewAdapter() {
        // The adapter wraps the inherited list instance directly, so changes the base class makes
        // to list reach the adapter.
        return new PressureListAdapter(mainActivity, list);
    }

    @Override
    protected ChartData getChartData() {
        List<ChartDataStructure> chartDataStructureList = new ArrayList<>();
        // Series 0 is systolic, 1 diastolic and 2 frequency; each uses a single chart colour for
        // both of its colour arguments.
        chartDataStructureList
                .add(new ChartDataStructure(0, getResources()
                        .getString(R.string.sistolica), getResources()
                        .getColor(R.color.chart_color_1), getResources()
                        .getColor(R.color.chart_color_1)));
        chartDataStructureList.add(new ChartDataStructure(1, getResources()
                .getString(R.string.diastolica), getResources().getColor(
                R.color.chart_color_2), getResources().getColor(
                R.color.chart_color_2)));
        chartDataStructureList.add(new ChartDataStructure(2, getResources()
                .getString(R.string.frequenza), getResources().getColor(
                R.color.chart_color_3), getResources().getColor(
                R.color.chart_color_3)));
        ChartData cd = new ChartData(chartDataStructureList);
        // A separate data source instance is created just for this chart read.
        PressureDataSource datasource = new PressureDataSource(mainActivity);
        List<Pressure> records = datasource.getAllRecords(getPatientEmail());
        for (int i = 0; i < records.size(); i++) {
            Pressure record = records.get(i);
            SparseArray<Float> yVals = new SparseArray<>();
            // Every stored value string must parse as a float; keys 0 to 2 put each value into the
            // series with the same id.
            yVals.put(0, Float.valueOf(record.getValueSist()));
            yVals.put(1, Float.valueOf(record.getValueDiast()));
            yVals.put(2, Float.valueOf(record.getValueFreq()));
            // Each point is added under the record's measurement date string and keeps a reference
            // to the record.
            cd.addValue(record.getDateMis(), yVals, record);
        }
        return cd;
    }
}
