/*
 * Holds one measured quantity's id, its lower and upper alert limits and whether it is mandatory,
 * plus the measure units it may be entered in, added one by one through addMeasureUnit.
 */
package it.torvaren.android.hkhealth.core.parameters;

import java.util.ArrayList;

public class Parameter {

	private ParameterID id;
	private float alertLimitInf;
	private float alertLimitSup;
	private boolean mandatory;
	private ArrayList<MeasureUnit> measureUnits;

	public Parameter(ParameterID id, float alertLimitInf, float alertLimitSup, boolean mandatory) {
		this.id = id;
		this.alertLimitInf = alertLimitInf;
		this.alertLimitSup = alertLimitSup;
		this.mandatory = mandatory;
	}
	
	public ParameterID getId() {
		return id;
	}
	
	public float getAlertLimitInf() {
		return alertLimitInf;
	}
	
	public float getAlertLimitSup() {
		return alertLimitSup;
	}

	/**
	 * The list is only created on the first add, so getMeasureUnits returns null until a unit has
	 * been added.
	 */
	public void addMeasureUnit(MeasureUnit measureUnit) {
		if (measureUnits == null)
			measureUnits = new ArrayList<MeasureUnit>();
		measureUnits.add(measureUnit);
	}
	
	public ArrayList<MeasureUnit> getMeasureUnits() {
		return measureUnits;
	}

	public boolean isMandatory() {
		return mandatory;
	}
}
