/*
 * Callbacks fired by PC300ParseMessage, at most one per frame: three report frames it rejects, and
 * the others carry decoded device info, time sync and standby requests, and blood pressure,
 * glucose and ECG results. PC300Manager implements it and relays the calls to the app's listeners.
 */
package it.torvaren.android.hkhealth.core.util.pc300;

import java.util.List;

public interface IPC300MessageListener {
	public void onWrongMessage(String description);
	public void onUnknownMessage();
	public void onWrongChecksum();
	public void productID(String productID);
	public void versionBatteryLevel(String softwareVersion, String hwVersion, int batteryLevel);
	public void requestTimeSync();
	public void onStandby();
	public void onBloodPressureStartingMeasurement();
	public void onBloodPressureStoppingMeasurement();
	public void onPressurePulseBeat(boolean pulse, int pressure);
	public void onBloodPressureMeasurementSuccess(int sis, int map, int dia, int pulseRate, boolean arhythmiaDetected);
	public void onBloodPressureMeasurementFail(int errorCode);
	public void onBloodGlucoseResult(int bgValue, PC300BloodGlucoseStatus status);
	public void onECGversionInfo(String softwareVersion, String hwVersion);
	public void onECGworkingState(boolean isMeasuring, boolean supportECGmeasurement);
	public void onECGStartingMeasurement();
	public void onECGStoppingMeasurement();
	public void onECGWaveformAcquire(int frameNumber, boolean leadOff);
	/**
	 * ecgData is the parser's own list. It is cleared as soon as this call returns, and it is null
	 * if no waveform frame came first, so an implementation that keeps the points must copy them
	 * here.
	 */
	public void onECGResult(int resultCode, int pulseRate, List<Integer> ecgData);
}
