/*
 * Describes one chart series: the index that keys its entries in ChartData and sets its position
 * among the data sets, its label, and its line and circle color values.
 */
package it.torvaren.android.hkhealth.core.model;

public class ChartDataStructure {

    private int index;

    private String label;

    private int lineColor;

    private int circleColor;

    public ChartDataStructure(int index, String label, int lineColor, int circleColor) {
        this.index = index;
        this.label = label;
        this.lineColor = lineColor;
        this.circleColor = circleColor;
    }

    public int getIndex() {
        return index;
    }

    public String getLabel() {
        return label;
    }

    public int getLineColor() {
        return lineColor;
    }

    public int getCircleColor() {
        return circleColor;
    }

}
