/*
 * Decodes one oximeter frame per call and reports exactly one outcome to its listener.
 * parseMessage checks the header bytes 0xAA 0x55, then 0x0F at index 2, then a CRC8 over all but
 * the last byte, then dispatches on the type byte at index 4. For each type it first checks the
 * length and then calls a parser that reads fixed offsets. No bytes are kept between calls, so
 * each array must hold a complete frame starting at index 0.
 */
package it.torvaren.android.hkhealth.core.util.oxy10;

import android.util.Log;

import it.torvaren.android.hkhealth.core.util.Utility;

import java.util.Arrays;

public class OXY10ParseMessage {

    private OXY10MessageListener listener;

    public OXY10ParseMessage(OXY10MessageListener listener) {
        this.listener = listener;
    }

    /**
     * len is the count of valid bytes and may be smaller than msg.length; every index read below
     * is checked against len, not against the array.
     */
    public void parseMessage(byte[] msg, int len) {
        // controllo la lunghezza minima del messaggio (header, lunghezza, tipo)
        if (msg == null || len < 5 || len > msg.length) {
            this.listener.onWrongMessage();
            return;
        }
        // controllo che siano i primi due bytes del messaggio
        if (msg[0] != (byte)0xAA || msg[1] != (byte)0x55) {
            this.listener.onWrongMessage();
        } else {
            if (msg[2] != 0x0F) {
                this.listener.onWrongMessage();
            } else {
                // The checksum covers bytes 0 to len-2 and must equal the last valid byte.
                byte cs = Utility.calcCRC8(msg, len-1);
                if (cs != msg[len-1]) {
                    Utility.writeLog(Log.DEBUG, "get: " + Utility.byteToHex(msg[len-1]) + " - calculated: " + Utility.byteToHex(cs));
                    this.listener.onWrongChecksum();
                    return;
                }
                // parsing del messaggio
                switch (msg[4]) {
                    // Each case requires len to cover the highest index its parser reads: the
                    // parameter packet reads up to index 10, so it needs 11 bytes.
                    case 0x00:
                        if (len < 6) {
                            this.listener.onWrongMessage();
                        } else {
                            this.parse00(msg);
                        }
                        break;
                    case 0x01:
                        if (len < 11) {
                            this.listener.onWrongMessage();
                        } else {
                            this.parse01(msg);
                        }
                        break;
                    case 0x03:
                        // Byte 3 is the length field, and the description runs from index 7 up to
                        // msg[3]+3, exclusive. With msg[3] equal to 10, that is bytes 7 to 12,
                        // which needs len of at least 13. The minimum of 4 keeps the range from
                        // being negative, and a signed byte above 127 reads as negative and is
                        // refused.
                        if (len < 7 || msg[3] < 4 || msg[3] + 3 > len) {
                            this.listener.onWrongMessage();
                        } else {
                            this.parse03(msg);
                        }
                        break;
                    case 0x04:
                        if (len < 6) {
                            this.listener.onWrongMessage();
                        } else {
                            this.parse04(msg);
                        }
                        break;
                    case 0x05:
                        if (len < 6) {
                            this.listener.onWrongMessage();
                        } else {
                            this.parse05(msg);
                        }
                        break;
                    default:
                        this.listener.onUnknownMessage();
                }

            }
        }
    }

    /**
     * parsing delle informazioni di versione
     * @param msg - messaggio ricevuto
     */
    private void parse03(byte[] msg) {
        // Each version byte holds the major number in its high nibble and the minor in its low
        // nibble, so 0x21 gives "2.1".
        int maj = (msg[5] & 0xFF) >> 4;
        int min = msg[5] & 0x0F;
        String sVer = "Software Version " + maj + "." + min;
        maj = (msg[6] & 0xFF) >> 4;
        min = msg[6] & 0x0F;
        String hVer = "Hardware Version " + maj + "." + min;
        byte[] description = Arrays.copyOfRange(msg, 7, (msg[3] - 4 + 7));
        // The description bytes are decoded with the platform default charset.
        this.listener.onVersionInfo(sVer, hVer, (new String(description)));
    }

    /**
     * parsing sending parameter rate (04)
     * @param msg - messaggio ricevuto
     */
    private void parse04(byte[] msg) {
        int sendingParameterRate = Utility.byteToUnsignedInt(msg[5]);
        this.listener.onSendingParameterRate(sendingParameterRate);
    }

    /**
     * parsing sending waveform rate (05)
     * @param msg - messaggio ricevuto
     */
    private void parse05(byte[] msg) {
        int sendingWaveformRate = Utility.byteToUnsignedInt(msg[5]);
        this.listener.onSendingWaveformRate(sendingWaveformRate);
    }

    /**
     * parsing heartbeat packet
     * @param msg - messaggio ricevuto
     */
    private void parse00(byte[] msg) {
        int sendingHeartbeatRate = Utility.byteToUnsignedInt(msg[5]);
        this.listener.onHeartbeatPacketSendingRate(sendingHeartbeatRate);
    }

    /**
     * parsing send parameter packet
     * @param msg - messaggio ricevuto
     */
    private void parse01(byte[] msg) {
        int spo2 = Utility.byteToUnsignedInt(msg[5]);
        int pulseRateLsb = Utility.byteToUnsignedInt(msg[6]);
        int pulseRateMsb = Utility.byteToUnsignedInt(msg[7]);
        // The pulse rate is little-endian: 0x48 then 0x00 gives 72. PI is sent in tenths, so 0x0A
        // gives 1.0.
        int pulseRate = pulseRateMsb * 256 + pulseRateLsb;
        float pi = Utility.byteToUnsignedInt(msg[8]) / (float)10;
        byte statusByte = msg[9];
        boolean fingerOut = false;
        // Bits 1, 2 and 3 of the status byte become the three flags; bit 0 and the high bits are
        // ignored.
        if ((statusByte & 0x02) != 0) {
            fingerOut = true;
        }
        boolean pulseSearch = false;
        if ((statusByte & 0x04) != 0) {
            pulseSearch = true;
        }
        boolean probeFault = false;
        if ((statusByte & 0x08) != 0) {
            probeFault = true;
        }
        // Only the low five bits are kept, giving 0 to 31, which is the range OXY10Manager buckets
        // into battery levels.
        int voltage = Utility.byteToUnsignedInt((byte)(msg[10] & 0x1F));
        this.listener.onParameterPacket(spo2, pulseRate, pi, fingerOut, pulseSearch, probeFault, voltage);
    }

}
