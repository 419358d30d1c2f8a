// Stand-in for MPAndroidChart's LineDataSet: the entries of one line, its label and colours.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet {

	private final List<Entry> entries;
	private final String label;
	private int color = Color.rgb(140, 234, 255);
	private int circleColor = color;

	/**
	 * Only stores the entries; the library also turns null into an empty list and computes their
	 * range.
	 */
	public LineDataSet(List<Entry> entries, String label) {
		this.entries = entries;
		this.label = label;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setCircleColor(int circleColor) {
		this.circleColor = circleColor;
	}

	public List<Entry> getEntries() {
		return entries;
	}

	public String getLabel() {
		return label;
	}

	public int getColor() {
		return color;
	}

	public int getCircleColor() {
		return circleColor;
	}
}
