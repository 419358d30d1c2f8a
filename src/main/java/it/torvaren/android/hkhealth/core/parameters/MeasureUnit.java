/*
 * Describes one unit a value can be entered in: its label, and how many integer and decimal digits
 * it allows.
 */
package it.torvaren.android.hkhealth.core.parameters;

public class MeasureUnit {

	private String descr;
	private int maxInt; //Informazioni parte intera
	private int maxDec; //Informazioni parte decimale
	
	public MeasureUnit(String descr, int maxInt, int maxDec) {
		this.descr = descr;
		this.maxInt = maxInt;
		this.maxDec = maxDec;
	}
	
	public String getDescr() {
		return descr;
	}
	
	public int getMaxInt() {
		return maxInt;
	}
	
	public int getMaxDec() {
		return maxDec;
	}
}
