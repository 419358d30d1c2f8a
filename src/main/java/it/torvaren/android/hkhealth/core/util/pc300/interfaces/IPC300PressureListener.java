/*
 * Callbacks for one blood pressure measurement: start, stop, a failure code, success with sbp,
 * map, dbp and pulse plus an irregular-pulse flag, and per-beat pressure updates.
 */
package it.torvaren.android.hkhealth.core.util.pc300.interfaces;

public interface IPC300PressureListener {
	public void onStartingBloodPressureMeasurement();
	public void onStoppingBloodPressureMeasurement();
	public void onBloodPressureMeasurementFail(int errorCode);
	public void onBloodPressureMeasurementSuccess(int sbpValue, int mapValue, int dbpValue, int pulseValue, boolean irregularPulse);
	public void onPressurePulseBeat(boolean isBeat, int pressure);
}
