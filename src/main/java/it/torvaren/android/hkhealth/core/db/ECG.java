/*
 * Holds one ECG record: a frequency text value and the plot points as a single string.
 * toString(Resources) builds a localized summary with the date, the frequency, a marker for
 * whether plot data is present and, once sent, the send date.
 */
package it.torvaren.android.hkhealth.core.db;

import android.content.res.Resources;

import it.torvaren.android.hkhealth.R;

public class ECG extends _BaseRecord {
	private String valueFreq;
	private String plotPoints;
	
	public String getValueFreq() {
		return valueFreq;
	}
	public void setValueFreq(String valueFreq) {
		this.valueFreq = valueFreq;
	}
	public String getPlotPoints() {
		return plotPoints;
	}
	public void setPlotPoints(String plotPoints) {
		this.plotPoints = plotPoints;
	}
	
	@Override
	public int getParamNameRes() {
		return R.string.ecg;
	}

	@Override
	public String toString(Resources res) {
		StringBuilder sb = new StringBuilder();
		sb.append(res.getString(R.string.data_mis));
		sb.append(": ");
		sb.append(dateMis);
		sb.append(" - ");
		sb.append(res.getString(R.string.frequenza));
		sb.append(": ");
		sb.append(valueFreq);
		// Both null and empty plot points count as missing and print the ERROR marker.
		if (plotPoints != null && plotPoints.length() > 0)
			sb.append(" - ECG data OK");
		else
			sb.append(" - ECG data ERROR");
		if (dateSend != null) {
			sb.append(" - ");
			sb.append(res.getString(R.string.sent_list));
			sb.append(": ");
			sb.append(dateSend);
		}
		return sb.toString();
	}
	
}
