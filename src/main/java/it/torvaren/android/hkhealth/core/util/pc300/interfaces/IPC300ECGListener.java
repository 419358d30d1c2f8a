/*
 * Callbacks for a PC300 ECG session: version strings, the start and stop of a measurement, working
 * state, per-frame waveform progress with a lead-off flag, and a final result with error code,
 * heart rate and samples.
 */
package it.torvaren.android.hkhealth.core.util.pc300.interfaces;

import java.util.List;

public interface IPC300ECGListener {
	public void onECGversionInfo(String softwareVersion, String hardwareVersion);
	public void onECGStartingMeasurement();
	public void onECGStoppingMeasurement();
	public void onECGworkingState(boolean isMeasuring, boolean supportECGmeasurement);
	public void onECGWaveformAcquire(int frameNumber, boolean leadOff);
	public void onECGResult(int errorCode, int heartRate, List<Integer> ecgValues);
}
