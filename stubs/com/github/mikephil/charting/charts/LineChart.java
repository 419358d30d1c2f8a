// Stand-in for MPAndroidChart's LineChart: draws each data set as a polyline and reports the touched Entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

import java.util.List;

public class LineChart extends View {

	private final Legend legend = new Legend();
	private final XAxis xAxis = new XAxis();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float dp;
	private LineData data;
	private String description = "";
	private boolean touchEnabled = true;
	private OnChartValueSelectedListener listener;
	// Plot area and y range, set by bounds()
	private float left, top, right, bottom, min, max;

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		dp = getResources().getDisplayMetrics().density;
		paint.setTextSize(10 * dp);
	}

	public void setData(LineData data) {
		this.data = data;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setTouchEnabled(boolean enabled) {
		this.touchEnabled = enabled;
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
		this.listener = listener;
	}

	public Legend getLegend() {
		return legend;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	private void bounds() {
		float line = paint.getTextSize() * 1.5f;
		boolean labelsOnTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
		left = 16 * dp;
		right = getWidth() - 16 * dp;
		top = 8 * dp + (labelsOnTop ? line : 0) + line;
		bottom = getHeight() - 8 * dp - (labelsOnTop ? 0 : line) - line;
		min = Float.MAX_VALUE;
		max = -Float.MAX_VALUE;
		for (LineDataSet set : data.getDataSets())
			for (Entry e : set.getEntries()) {
				min = Math.min(min, e.getVal());
				max = Math.max(max, e.getVal());
			}
		if (max <= min) {
			min -= 1;
			max += 1;
		}
	}

	private float x(int xIndex) {
		int n = data.getXVals().size();
		return n < 2 ? (left + right) / 2 : left + xIndex * (right - left) / (n - 1);
	}

	private float y(float val) {
		return bottom - (val - min) / (max - min) * (bottom - top);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With no data this stub draws nothing, whereas MPAndroidChart draws its no-data text in
		// the view.
		if (data == null)
			return;
		bounds();
		float text = paint.getTextSize();
		// x labels, skipping those that would overlap the previous one
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		float labelY = xAxis.getPosition() == XAxis.XAxisPosition.TOP ? top - text * 0.5f : bottom + text * 1.5f;
		float lastEnd = -Float.MAX_VALUE;
		List<String> xVals = data.getXVals();
		for (int i = 0; i < xVals.size(); i++) {
			float w = paint.measureText(xVals.get(i));
			float lx = x(i) - w / 2;
			if (xAxis.isAvoidFirstLastClippingEnabled())
				lx = Math.max(0, Math.min(lx, getWidth() - w));
			if (lx < lastEnd)
				continue;
			canvas.drawText(xVals.get(i), lx, labelY, paint);
			lastEnd = lx + w + 4 * dp;
		}
		// lines, points and (if enabled) values
		float legendX = left;
		float legendY = getHeight() - 8 * dp;
		for (LineDataSet set : data.getDataSets()) {
			Path path = new Path();
			for (Entry e : set.getEntries()) {
				if (path.isEmpty())
					path.moveTo(x(e.getXIndex()), y(e.getVal()));
				else
					path.lineTo(x(e.getXIndex()), y(e.getVal()));
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dp);
			paint.setColor(set.getColor());
			canvas.drawPath(path, paint);
			paint.setStyle(Paint.Style.FILL);
			for (Entry e : set.getEntries()) {
				paint.setColor(set.getCircleColor());
				canvas.drawCircle(x(e.getXIndex()), y(e.getVal()), 3 * dp, paint);
				if (data.isDrawValuesEnabled()) {
					paint.setColor(Color.DKGRAY);
					canvas.drawText(String.valueOf(e.getVal()), x(e.getXIndex()), y(e.getVal()) - 5 * dp, paint);
				}
			}
			// legend entry: form in the line colour, then the label
			paint.setColor(set.getColor());
			float r = text * 0.4f;
			if (legend.getForm() == Legend.LegendForm.CIRCLE)
				canvas.drawCircle(legendX + r, legendY - r, r, paint);
			else
				canvas.drawRect(legendX, legendY - 2 * r, legendX + 2 * r, legendY, paint);
			paint.setColor(Color.DKGRAY);
			canvas.drawText(set.getLabel(), legendX + 3 * r, legendY, paint);
			legendX += 3 * r + paint.measureText(set.getLabel()) + 12 * dp;
		}
		if (description != null)
			canvas.drawText(description, getWidth() - 8 * dp - paint.measureText(description), legendY, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchEnabled || data == null)
			return false;
		// Unlike MPAndroidChart, which also drags and pinch-zooms, this stub reacts only to a
		// finger lifting. It picks the entry nearest the touch, within 24 dp, from any data set.
		if (event.getAction() != MotionEvent.ACTION_UP)
			return true;
		bounds();
		Entry nearest = null;
		int nearestSet = -1;
		double best = 24 * dp;
		List<LineDataSet> sets = data.getDataSets();
		for (int i = 0; i < sets.size(); i++)
			for (Entry e : sets.get(i).getEntries()) {
				double d = Math.hypot(x(e.getXIndex()) - event.getX(), y(e.getVal()) - event.getY());
				if (d <= best) {
					best = d;
					nearest = e;
					nearestSet = i;
				}
			}
		if (listener != null) {
			if (nearest != null)
				listener.onValueSelected(nearest, nearestSet, new Highlight(nearest.getXIndex(), nearestSet));
			else
				listener.onNothingSelected();
		}
		return true;
	}
}
