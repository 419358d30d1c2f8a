/*
 * Callbacks for an ECG device session: connection changes, error codes, transfer progress in
 * percent, and a final result with a date string, an int and the waveform samples.
 */
package it.torvaren.android.hkhealth.core.util.pc80b.interfaces;

import java.util.List;

public interface IPC80BECGListener {

	void onConnect();
    
    void onDisconnect();
    
    void onECGStartReceivingData();
    
    void onConnecting();
    
    void onError(int code);
    
    void onECGReceivingData(int percentage);
    
    void onECGResult(String dateMis, int hr, List<Integer> ecgWaveformSamples);

    
}
