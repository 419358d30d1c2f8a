/*
 * Collects points for a multi-series MPAndroidChart line chart and turns them into LineDataSet
 * objects. The constructor opens one empty entry list for each ChartDataStructure index. Each
 * addValue call appends one x label and one Entry per series. getDataSets then wraps each list
 * with its structure's label and colors.
 */
package it.torvaren.android.hkhealth.core.model;

import android.util.SparseArray;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChartData {

    private List<String> xVals = new ArrayList<>();

    /**
     * Keyed by series index in the order of the structure list; a repeated index shares one list.
     */
    private Map<Integer, ArrayList<Entry>> entries = new LinkedHashMap<>();

    private List<ChartDataStructure> chartDataStructureList;

    public ChartData(List<ChartDataStructure> chartDataStructureList) {
        this.chartDataStructureList = chartDataStructureList;
        for (int i = 0; i < chartDataStructureList.size(); i++) {
            this.entries.put(chartDataStructureList.get(i).getIndex(), new ArrayList<Entry>());
        }
    }

    public void addValue(String xVal, SparseArray<Float> yVals, Object record) {
        // The x position is the number of labels added before this one, so successive calls give
        // 0, 1, 2 and so on.
        int x = this.xVals.size();
        this.xVals.add(xVal);
        ArrayList<Entry> entry;
        // Every series gets one entry per call, read from yVals at its index, so every list stays
        // as long as xVals.
        for (Integer index : this.entries.keySet()) {
            entry = this.entries.get(index);
            if (entry != null)
                entry.add(new Entry(yVals.get(index), x, record));
        }
    }

    public List<String> getxVals() {
        return this.xVals;
    }

    public List<LineDataSet> getDataSets() {
        List<LineDataSet> dataSets = new ArrayList<>();
        ArrayList<Entry> entry;
        for (int i = 0; i < this.chartDataStructureList.size(); i++) {
            int index = this.chartDataStructureList.get(i).getIndex();
            entry = this.entries.get(index);
            if (entry != null) {
                LineDataSet tmpLineDataSet = new LineDataSet(entry, this.chartDataStructureList.get(i).getLabel());
                tmpLineDataSet.setColor(this.chartDataStructureList.get(i).getLineColor());
                tmpLineDataSet.setCircleColor(this.chartDataStructureList.get(i).getCircleColor());
                // Inserts at the structure's index, so indices must rise from 0 in list order;
                // structures 0, 1, 2 land at positions 0, 1, 2.
                dataSets.add(index, tmpLineDataSet);
            }
        }
        return dataSets;
    }

}
