/*
 * Holds one weight measurement and its BMI as text. WeightDataSource maps them to the value and
 * bmi columns, and toString gives a localized one-line summary with the inherited dates.
 */
package it.torvaren.android.hkhealth.core.db;

import android.content.res.Resources;

import it.torvaren.android.hkhealth.R;

public class Weight extends _BaseRecord {
	private String value;
	private String bmi;
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	@Override
	public int getParamNameRes() {
		return R.string.peso;
	}
	public String getBmi() {
		return bmi;
	}
	public void setBmi(String bmi) {
		this.bmi = bmi;
	}
	@Override
	public String toString(Resources res) {
		StringBuilder sb=new StringBuilder();
		sb.append(res.getString(R.string.data_mis)+": "+this.dateMis+" -");
		sb.append(res.getString(R.string.peso)+": "+this.value+" -");
		sb.append(res.getString(R.string.bmi)+": "+this.bmi);
		if (dateSend!=null) {
			sb.append(" - "+res.getString(R.string.sent_list)+": "+this.dateSend);
		} 
		return sb.toString();
	}
}
