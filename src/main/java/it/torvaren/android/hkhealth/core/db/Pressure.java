/*
 * Holds one blood pressure reading as systolic, diastolic and frequency text values. toString
 * gives a summary with fixed labels, while toString(Resources) takes its labels from string
 * resources. Both append the send date only when dateSend is set.
 */
package it.torvaren.android.hkhealth.core.db;

import android.content.res.Resources;

import it.torvaren.android.hkhealth.R;

public class Pressure extends _BaseRecord {
	private String valueSist;
	private String valueDiast;
	private String valueFreq;
	
	public String getValueSist() {
		return valueSist;
	}
	public void setValueSist(String valueSist) {
		this.valueSist = valueSist;
	}
	public String getValueDiast() {
		return valueDiast;
	}
	public void setValueDiast(String valueDiast) {
		this.valueDiast = valueDiast;
	}
	public String getValueFreq() {
		return valueFreq;
	}
	public void setValueFreq(String valueFreq) {
		this.valueFreq = valueFreq;
	}
	
	/**
	 * Values are concatenated as they are, so a reading that was never set prints as "null".
	 */
	@Override
	public String toString() {
		String s = "Data: " +  dateMis + " - Sist: " + valueSist +
				" - Diast: " + valueDiast + " - Freq: " + valueFreq; 
		if (dateSend != null)
			s += " - Inviato il: " + dateSend; 
		return s;
	}

	@Override
	public int getParamNameRes() {
		return R.string.pressione;
	}

	/**
	 * Labels appear in the same order as in toString(): systolic, diastolic, frequency.
	 */
	@Override
	public String toString(Resources res) {
		StringBuilder sb = new StringBuilder();
		sb.append(res.getString(R.string.data_mis));
		sb.append(": ");
		sb.append(dateMis);
		sb.append(" -");
		sb.append(res.getString(R.string.syst_small));
		sb.append(": ");
		sb.append(valueSist);
		sb.append(" -");
		sb.append(res.getString(R.string.diast_small));
		sb.append(": ");
		sb.append(valueDiast);
		sb.append(" -");
		sb.append(res.getString(R.string.frequenza));
		sb.append(": ");
		sb.append(valueFreq);
		if (dateSend != null) {
			sb.append(" - ");
			sb.append(res.getString(R.string.sent_list));
			sb.append(": ");
			sb.append(dateSend);
		}
		return sb.toString();
	}

	
}
