// Stand-in for MPAndroidChart's LineData: the x labels and the lines drawn over them.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData {

	private final List<String> xVals;
	private final List<LineDataSet> dataSets;
	private boolean drawValues = true;

	public LineData(List<String> xVals, List<LineDataSet> dataSets) {
		this.xVals = xVals;
		this.dataSets = dataSets;
	}

	public void setDrawValues(boolean drawValues) {
		this.drawValues = drawValues;
	}

	public List<String> getXVals() {
		return xVals;
	}

	public List<LineDataSet> getDataSets() {
		return dataSets;
	}

	public boolean isDrawValuesEnabled() {
		return drawValues;
	}
}
