package it.torvaren.android.hkhealth.core.util.oxy10;

/**
 * Each method returns a new array, so a caller may change one without affecting later calls. Every
 * frame starts with the same AA 55 0F header that OXY10ParseMessage requires on incoming data.
 */
public class OXY10SendMessage {
    /**
     * Getting version information
     * @return - messagio da inviare al device
     */
    public static byte[] getVersionInfo() {
        return new byte[]{(byte)0xAA,(byte)0x55,(byte)0x0F,(byte)0x02,(byte)0x83,(byte)0x77};
    }

    /**
     * Enable active sending of parameter information
     * @return - messagio da inviare al device
     */
    public static byte[] enableActiveSendingParameter() {
        return new byte[]{(byte)0xAA,(byte)0x55,(byte)0x0F,(byte)0x03,(byte)0x84,(byte)0x01,(byte)0xE0};
    }

    /**
     * Disable active sending of waveform information
     * @return - messagio da inviare al device
     */
    public static byte[] disableActiveSendingWaveform() {
        return new byte[]{(byte)0xAA,(byte)0x55,(byte)0x0F,(byte)0x03,(byte)0x85,(byte)0x00,(byte)0x7A};
    }

    /**
     * Setting heartbeat packet sending rate
     * @return - messagio da inviare al device
     */
    public static byte[] setHeartbeatPacketSendingRate() {
        return new byte[]{(byte)0xAA,(byte)0x55,(byte)0x0F,(byte)0x03,(byte)0x80,(byte)0x02,(byte)0x39};
    }
}
