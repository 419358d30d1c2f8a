/*
 * Holds one ABI measurement: systolic, diastolic and frequency text values for arm and leg, plus
 * derived values that calc fills in from them. Values stay strings throughout so AbiDataSource can
 * store them and read them back as column text; calc parses them, computes and formats the
 * results. toString and toString(Resources) build a one-line summary from the inherited dateMis
 * and dateSend fields and the computed abi value.
 */
package it.torvaren.android.hkhealth.core.db;

import android.content.res.Resources;

import it.torvaren.android.hkhealth.R;

import java.util.Locale;

public class Abi extends _BaseRecord {
	/**
	 * Measured inputs, kept as text; setting them does not recompute the derived values, so calc
	 * must be called again after a change.
	 */
	private String valueSistArm;
	private String valueDiastArm;
	private String valueFreqArm;
	private String valueSistLeg;
	private String valueDiastLeg;
	private String valueFreqLeg;
	
	/**
	 * Derived outputs, written only by calc or by their setters, for example when a row is loaded;
	 * they stay null until one of these runs.
	 */
	private String valueAbi;
    private String valuePp;
    private String valueMap;
    private String valueVs;
    private String valueCo;
    
	public String getValueSistArm() {
		return valueSistArm;
	}
	public void setValueSistArm(String valueSistArm) {
		this.valueSistArm = valueSistArm;
	}
	public String getValueDiastArm() {
		return valueDiastArm;
	}
	public void setValueDiastArm(String valueDiastArm) {
		this.valueDiastArm = valueDiastArm;
	}
	public String getValueFreqArm() {
		return valueFreqArm;
	}
	public void setValueFreqArm(String valueFreqArm) {
		this.valueFreqArm = valueFreqArm;
	}
	public String getValueSistLeg() {
		return valueSistLeg;
	}
	public void setValueSistLeg(String valueSistLeg) {
		this.valueSistLeg = valueSistLeg;
	}
	public String getValueDiastLeg() {
		return valueDiastLeg;
	}
	public void setValueDiastLeg(String valueDiastLeg) {
		this.valueDiastLeg = valueDiastLeg;
	}
	public String getValueFreqLeg() {
		return valueFreqLeg;
	}
	public void setValueFreqLeg(String valueFreqLeg) {
		this.valueFreqLeg = valueFreqLeg;
	}
	
	public String getValueAbi() {
		return valueAbi;
	}
	public void setValueAbi(String valueAbi) {
		this.valueAbi = valueAbi;
	}
	
	public String getValuePp() {
		return valuePp;
	}
	public void setValuePp(String valuePp) {
		this.valuePp = valuePp;
	}
	public String getValueMap() {
		return valueMap;
	}
	public void setValueMap(String valueMap) {
		this.valueMap = valueMap;
	}
	public String getValueVs() {
		return valueVs;
	}
	public void setValueVs(String valueVs) {
		this.valueVs = valueVs;
	}
	public String getValueCo() {
		return valueCo;
	}
	public void setValueCo(String valueCo) {
		this.valueCo = valueCo;
	}
	
	/**
	 * Needs arm systolic plus leg systolic, diastolic and frequency; arm diastolic and arm
	 * frequency are not used. If any is missing or unparsable it returns false before any output
	 * is assigned. Zero is not rejected: an arm systolic of 0 divides by zero in abi.
	 */
	public boolean calc() {
		// set all values if ALL needed values are present
		
		if (valueSistArm == null || valueSistArm.length() == 0)
			return false;
		
		if (valueSistLeg == null || valueSistLeg.length() == 0)
			return false;

		if (valueDiastLeg == null || valueDiastLeg.length() == 0)
			return false;
		
		if (valueFreqLeg == null || valueFreqLeg.length() == 0)
			return false;
		
		float sistArm, sistLeg, diastLeg, freqLeg;
		
		try {
			// Float.parseFloat also accepts forms such as "1e2", "NaN" or " 120 " with surrounding
			// whitespace, which pass the length checks above and reach the formulas.
			sistArm = Float.parseFloat(valueSistArm);
			sistLeg = Float.parseFloat(valueSistLeg);
			diastLeg = Float.parseFloat(valueDiastLeg);
			freqLeg = Float.parseFloat(valueFreqLeg);
		} catch (NumberFormatException e) {
			return false;
		}
		
		// Example: arm 120, leg 130/80, freq 70 gives abi "1.08", pp "50", map "101", vs "85", co
		// "6.0". Locale.US keeps '.' as the decimal mark, so Float.parseFloat can read these
		// strings back.
		valueAbi = String.format(Locale.US, "%.2f", sistLeg/sistArm);

		// No ordering check: a leg diastolic above the leg systolic gives a negative difference
		// here, which also flows into map, vs and co.
		valuePp = String.format(Locale.US, "%.0f", sistLeg-diastLeg);
		
		// 0.412 is a double, so the sum is a double and Math.round returns a long, which is why
		// this uses %d rather than a float format.
		valueMap = String.format(Locale.US, "%d", Math.round(diastLeg + 
				0.412*(sistLeg-diastLeg)));

		// Math.round of a double gives a long, stored in a float, so vs is already a whole number
		// and co below uses this rounded value; for a difference of 50, 50*1.7 = 85.0 rounds to
		// 85.
		float vs = Math.round((sistLeg-diastLeg)*1.7);
		
		valueVs = String.format(Locale.US, "%.0f", vs);
		
		// vs is scaled by 1/1000 before it is multiplied by the leg frequency, and co is printed
		// with one decimal.
		valueCo = String.format(Locale.US, "%.1f", vs/1000.0f * freqLeg);
		
		// Reached only after all five outputs have been overwritten.
		return true;
	}

	/**
	 * Summary with fixed labels for use where no Resources are at hand; it shows only the abi
	 * value, not the raw readings.
	 */
	@Override
    public String toString() {
        String s = "Data: " +  dateMis + " - Abi: " + valueAbi; 
        // The sent suffix is added only once dateSend has a value.
        if (dateSend != null)
            s += " - Inviato il: " + dateSend; 
        return s;
    }

	@Override
	public int getParamNameRes() {
		return R.string.abi;
	}

	/**
	 * Same layout as toString(), but the labels come from string resources.
	 */
	@Override
	public String toString(Resources res) {
		StringBuilder sb = new StringBuilder();
		sb.append(res.getString(R.string.data_mis));
		sb.append(": ");
		sb.append(dateMis);
		sb.append(" - Abi: ");
		sb.append(valueAbi);
		if (dateSend != null) {
			sb.append(" - ");
			sb.append(res.getString(R.string.sent_list));
			sb.append(": ");
			sb.append(dateSend);
		}
		return sb.toString(); 
	}
}
