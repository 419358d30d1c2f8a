/*
 * Holds one pulse oximetry reading with frequency, saturation and PI as text values.
 * toString(Resources) lists saturation first, then frequency and PI, and appends the send date
 * once dateSend is set.
 */
package it.torvaren.android.hkhealth.core.db;

import android.content.res.Resources;

import it.torvaren.android.hkhealth.R;

public class Pulsox extends _BaseRecord {
	private String valueFreq;
	private String valueSat;
	private String valuePi;

	public String getValueFreq() {
		return valueFreq;
	}
	public void setValueFreq(String valueFreq) {
		this.valueFreq = valueFreq;
	}
	public String getValueSat() {
		return valueSat;
	}
	public void setValueSat(String valueSat) {
		this.valueSat = valueSat;
	}
	public String getValuePi() {
		return valuePi;
	}
	public void setValuePi(String valuePi) {
		this.valuePi = valuePi;
	}


	@Override
	public int getParamNameRes() {
		return R.string.pulsox;
	}

	@Override
	public String toString(Resources res) {
		StringBuilder sb = new StringBuilder();
		sb.append(res.getString(R.string.data_mis));
		sb.append(": ");
		sb.append(dateMis);
		sb.append(" -");
		sb.append(res.getString(R.string.saturation));
		sb.append(": ");
		sb.append(valueSat);
		sb.append(" -");
		sb.append(res.getString(R.string.frequenza));
		sb.append(": ");
		sb.append(valueFreq);
		// The PI label is a fixed literal, unlike the other labels, which come from resources.
		sb.append(" - PI: ");
		sb.append(valuePi);
		if (dateSend != null) {
			sb.append(" - ");
			sb.append(res.getString(R.string.sent_list));
			sb.append(": ");
			sb.append(dateSend);
		}
		return sb.toString();
	}


}
