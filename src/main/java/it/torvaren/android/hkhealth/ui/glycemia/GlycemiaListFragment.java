/*
 * Shows the patient's glycemia readings as a list and as a chart by filling in the hooks of the
 * generic measure-list base fragment. It inflates the list layout, then binds the header views
 * once the activity exists, and it supplies a new data source and list adapter on request.
 * getChartData reads every record for the current patient and plots them as one series.
 */
package it.torvaren.android.hkhealth.ui.glycemia;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.MeasureListBaseFragment;
import it.torvaren.android.hkhealth.core.db.Glycemia;
import it.torvaren.android.hkhealth.core.db.GlycemiaDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.model.ChartData;
import it.torvaren.android.hkhealth.core.model.ChartDataStructure;

import java.util.ArrayList;
import java.util.List;

public class GlycemiaListFragment extends MeasureListBaseFragment<Glycemia, GlycemiaDataSource, GlycemiaListAdapter> implements View.OnClickListener
{
    /**
     * Static page metadata: icon, title and page id; linkedFragmentClass is null, so this page has
     * no linked fragment.
     */
    public static final int iconRes = R.drawable.ic_glycemia;
    public static final int titleRes = R.string.glicemia;
    public static final EPageName pageName = EPageName.GLYC_LIST;
    public static final Class<?> linkedFragmentClass = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_list_glyc, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // These header fields belong to the base class and are looked up only after
        // super.onActivityCreated has run.
        llHeader = (LinearLayout) findViewById(R.id.LL_glyc_list_header);
        tvHeaderDateSend = (TextView) findViewById(R.id.TV_glyc_list_header_datesend);
    }

    @Override
    protected GlycemiaDataSource getNewDatasource()
    {
        return new GlycemiaDataSource(mainActivity);
    }

    @Override
    protected GlycemiaListAdapter getNewAdapter()
    {
        return new GlycemiaListAdapter(mainActivity, list);
    }

    @Override
    protected ChartData getChartData()
    {
        // The chart has a single series at index 0, and its two colour arguments both use
        // chart_color_1.
        final List<ChartDataStructure> chartDataStructureList = new ArrayList<ChartDataStructure>();
        final ChartDataStructure chartDataStructure1 = new ChartDataStructure(0, getResources().getString(R.string.glicemia), getResources().getColor(R.color.chart_color_1), getResources().getColor(R.color.chart_color_1));
        chartDataStructureList.add(chartDataStructure1);

        final ChartData cd = new ChartData(chartDataStructureList);

        // A fresh data source is built on each call and filtered by the current patient's email.
        final GlycemiaDataSource datasource = new GlycemiaDataSource(mainActivity);
        final List<Glycemia> records = datasource.getAllRecords(getPatientEmail());

        for (int i = 0; i < records.size(); i++)
        {
            final Glycemia record = records.get(i);

            // Each point stores its value under key 0 to match the series index above; for example
            // "112" becomes 112.0f, and a non-numeric string would make Float.valueOf throw
            // NumberFormatException.
            final SparseArray<Float> yVals = new SparseArray<>();
            yVals.put(0, Float.valueOf(record.getValue()));

            // The source record goes with each point, keyed by its measurement date string.
            cd.addValue(record.getDateMis(), yVals, record);
        }

        return cd;
    }
}
