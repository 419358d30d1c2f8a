/*
 * Immutable holder for the identity of a device found during the scan. It keeps five of its
 * constructor arguments and exposes them through getters for the pairing step.
 */
package it.torvaren.android.hkhealth.ui.pressure.gimatranstek;

/**
 * Dispositivo trovato dalla ricerca lifesense (DeviceCoupler), con i dati usati per l'accoppiamento.
 */
public class BleDevice {
    private final String name;
    private final String deviceType;
    private final String broadcastId;
    private final String protocolType;
    private final String modelNumber;

    /**
     * Argument order matters, because all seven parameters except pairStatus are Strings and
     * swapping two would go unnoticed.
     */
    public BleDevice(String name, String deviceType, String broadcastId, int pairStatus, String protocolType, String modelNumber, String macAddress) {
        this.name = name;
        this.deviceType = deviceType;
        this.broadcastId = broadcastId;
        this.protocolType = protocolType;
        this.modelNumber = modelNumber;
    }

    public String getName() {
        return name;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getBroadcastId() {
        return broadcastId;
    }

    public String getProtocolType() {
        return protocolType;
    }

    public String getModelNumber() {
        return modelNumber;
    }
}
