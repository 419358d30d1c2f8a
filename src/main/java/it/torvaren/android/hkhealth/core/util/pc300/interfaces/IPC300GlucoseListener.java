/*
 * One callback that delivers a glucose reading, its unit as an int code, and a
 * PC300BloodGlucoseStatus attribute.
 */
package it.torvaren.android.hkhealth.core.util.pc300.interfaces;

import it.torvaren.android.hkhealth.core.util.pc300.PC300BloodGlucoseStatus;

public interface IPC300GlucoseListener {
	public void onBloodGlucoseResult(int glucoseValue, int glucoseValueUnit, PC300BloodGlucoseStatus bloodGlucoseAttribute);
}
