/*
 * Callbacks through which OXY10Manager reports connection state, errors, and each measurement,
 * with the battery level already bucketed to 10, 33, 66 or 100.
 */
package it.torvaren.android.hkhealth.core.util.oxy10;

public interface OXY10Listener {
    public void connected();
    public void disconnected();
    public void onParameterPacket(int spo2, int pulseRate, float pi, boolean fingerOut, boolean pulseSearch, boolean probeFault, int batteryLevel);
    public void onError(int errCode);
    public void onConnecting();
}
