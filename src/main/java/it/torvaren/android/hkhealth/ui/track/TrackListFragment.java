/*
 * Lists the tracking records in the shared list page that the base class drives, using
 * TrackingDataSource for storage and TrackListAdapter for rows. drawChart replaces the list with a
 * line chart of three series, steps, distance and calories. It reads every record for the current
 * patient email from a new datasource, not from the adapter's list. Each value that fails to parse
 * as a float is plotted as zero.
 */
package it.torvaren.android.hkhealth.ui.track;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.MeasureListBaseFragment;
import it.torvaren.android.hkhealth.core.db.Tracking;
import it.torvaren.android.hkhealth.core.db.TrackingDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.model.ChartData;
import it.torvaren.android.hkhealth.core.model.ChartDataStructure;

import java.util.ArrayList;
import java.util.List;

public class TrackListFragment extends MeasureListBaseFragment<Tracking, TrackingDataSource, TrackListAdapter> implements View.OnClickListener {
    /**
     * Static page descriptors: icon, title and page identifier, with no linked fragment.
     */
    public static final int iconRes = R.drawable.ic_tracker;
    public static final int titleRes = R.string.tracking;
    public static final EPageName pageName = EPageName.TRACK_LIST;
    public static final Class<?> linkedFragmentClass = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_track, container, false);
    }

    @Override
    protected TrackingDataSource getNewDatasource() {
        return new TrackingDataSource(mainActivity);
    }

    @Override
    protected TrackListAdapter getNewAdapter() {
        // The adapter receives the base class's list field itself, so the fragment and the adapter
        // work on one list.
        return new TrackListAdapter(mainActivity, list);
    }

    @Override
    protected ChartData getChartData() {
        // Returns null; drawChart below builds its series and chart data itself.
        return null;
    }

    @Override
    public void drawChart() {
        // Swap between list and chart
        lvList.setVisibility(ListView.GONE);
        // The list and its optional header are hidden and the chart shown in their place; llHeader
        // is checked because it may be null.
        lcChart.setVisibility(LineChart.VISIBLE);
        if (llHeader != null)
            llHeader.setVisibility(LinearLayout.GONE);

        // Add series
        List<ChartDataStructure> chartDataStructureList = new ArrayList<>();
        chartDataStructureList.add(new ChartDataStructure(0, getResources().getString(R.string.steps), getResources().getColor(R.color.header), getResources().getColor(R.color.header)));
        new ChartData(chartDataStructureList);

        // Get DB data
        TrackingDataSource datasource = new TrackingDataSource(mainActivity);
        // Records come straight from the database for the current patient, independent of the list
        // the adapter shows.
        List<Tracking> records = datasource.getAllRecords(getPatientEmail());

        ArrayList<Entry> valsSteps = new ArrayList<>();
        ArrayList<Entry> valsKm = new ArrayList<>();
        ArrayList<Entry> valsCal = new ArrayList<>();
        ArrayList<String> xVals = new ArrayList<>();

        // count always equals i, so entry k in each series and label k in xVals come from the same
        // record.
        int count = 0;
        for (int i = 0; i < records.size(); i++) {
            Tracking record = records.get(i);
            // Each value is parsed with Float.valueOf; any exception, such as an empty or
            // non-numeric string, yields 0f, so every series keeps one entry per record. Each
            // entry carries its record as data.
            try {
                valsSteps.add(new Entry(Float.valueOf(record.getValueSteps()), count, record));
            }catch (Exception e){
                valsSteps.add(new Entry(0f, count, record));
            }
            try {
                valsKm.add(new Entry(Float.valueOf(record.getValueDist()), count, record));
            }catch (Exception e){
                valsKm.add(new Entry(0f, count, record));
            }
            try {
                valsCal.add(new Entry(Float.valueOf(record.getValueCal()), count, record));
            }catch (Exception e){
                valsCal.add(new Entry(0f, count, record));
            }
            // One x label per record keeps xVals the same length as each series.
            xVals.add(record.getDateMis());

            count++;
        }

        // Define Series
        LineDataSet setSteps = new LineDataSet(valsSteps, "Passi");
        LineDataSet setKm = new LineDataSet(valsKm, "Distanza (Km)");
        LineDataSet setCal = new LineDataSet(valsCal, "Calorie (Kcal)");

        setSteps.setColor(Color.RED);
        setSteps.setCircleColor(Color.RED);
        setKm.setColor(Color.YELLOW);
        setKm.setCircleColor(Color.YELLOW);
        setCal.setColor(Color.GREEN);
        setCal.setCircleColor(Color.GREEN);

        ArrayList<LineDataSet> ds = new ArrayList<LineDataSet>();
        ds.add(0, setSteps);
        ds.add(1, setKm);
        ds.add(2, setCal);
        // The x labels and the three series go into one LineData and are handed to the chart.
        LineData d = new LineData(xVals, ds);
        lcChart.setData(d);

        // Set Chart
        d.setDrawValues(false);
        lcChart.setDescription("");

        Legend legend = lcChart.getLegend();
        legend.setForm(Legend.LegendForm.CIRCLE);

        XAxis xAxis = lcChart.getXAxis();
        // Keeps the first and last x labels from being cut off at the chart edges.
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        // Redraws the chart with the new data.
        lcChart.invalidate();
    }
}
