/*
 * Callbacks that OXY10ParseMessage raises for each frame: one for each way a frame can be
 * rejected, and one for each decoded message type, with voltage passed as the raw 5-bit field.
 */
package it.torvaren.android.hkhealth.core.util.oxy10;

public interface OXY10MessageListener {
    public void onWrongChecksum();
    public void onWrongMessage();
    public void onUnknownMessage();
    public void onVersionInfo(String softwareVersion, String hardwareVersion, String productID);
    public void onSendingParameterRate(int sendingRate);
    public void onSendingWaveformRate(int sendingRate);
    public void onHeartbeatPacketSendingRate(int sendingRate);
    public void onParameterPacket(int spo2, int pulseRate, float pi, boolean fingerOut, boolean pulseSearch, boolean probeFault, int voltage);
}
