/*
 * Validates and decodes frames received from the PC-300. A frame starts with header bytes 0xaa
 * 0x55, then a type byte and a length byte that counts the bytes from index 4 through the last
 * byte. The last byte is a checksum computed by Utility.calcCRC8 over all bytes before it.
 * parseMessage checks the length, header, checksum and declared length, then dispatches on the
 * type byte to the parseXX helpers, which extract fields and call at most one
 * IPC300MessageListener method per frame. ECG waveform frames (0x32) collect points in ecgData,
 * which the ECG result frame (0x33) hands over and then clears.
 */
package it.torvaren.android.hkhealth.core.util.pc300;

import android.util.Log;

import it.torvaren.android.hkhealth.core.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PC300ParseMessage {

    /**
     * PC300Manager passes itself here.
     */
    private IPC300MessageListener listener;

    /**
     * Created lazily by the first waveform frame and kept across calls.
     */
    private List<Integer> ecgData;


    public PC300ParseMessage(IPC300MessageListener listener) {
        this.listener = listener;
    }

    /**
     * Synchronized on this parser, so calls never interleave while ecgData is built up across
     * frames.
     */
    public synchronized void parseMessage(byte[] msg, int len) {

        // Six bytes is the shortest frame: two header bytes, type, length, content type and
        // checksum. A len larger than the array would make the index reads below fail.
        if (msg == null || len < 6 || len > msg.length) {
            listener.onWrongMessage("Wrong message length");
            return;
        }

        /*
         * Check header/checksum
         */
        if (msg[0] == (byte) 0xaa && msg[1] == 0x55) {
            //header ok
            byte cs = Utility.calcCRC8(msg, len - 1);
            // The checksum is the byte at len - 1, compared with calcCRC8 over the bytes before
            // it; buffer bytes past len are ignored.
            if (cs != msg[len - 1]) {
                //checksum KO
                Utility.writeLog(Log.DEBUG, "get: " + msg[len - 1] + " - calculated: " + cs);
                listener.onWrongChecksum();
            } else {
                // The frame needs declaredLength + 4 bytes; for example, the product ID request
                // declares 2 and is 6 bytes long. A value of at least 2 guarantees indices 4 and 5
                // exist. Rejecting declaredLength + 4 > len keeps every index up to declaredLength
                // + 3 inside the received bytes, which hasBytes relies on.
                int declaredLength = msg[3] & 0xff;
                if (declaredLength < 2 || declaredLength + 4 > len) {
                    listener.onWrongMessage("Wrong message length");
                    return;
                }
                /*
                 * Parse message
                 */
                switch (msg[2]) {
                    case (byte) 0xd0:
                        //Standby
                        listener.onStandby();
                        break;
                    case (byte) 0xff:
                        parseFF(msg);
                        break;
                    case (byte) 0x30:
                        parse30(msg);
                        break;
                    case (byte) 0x31:
                        parse31(msg);
                        break;
                    case (byte) 0x32:
                        parse32(msg);
                        break;
                    case (byte) 0x33:
                        parse33(msg);
                        break;
                    case (byte) 0x40:
                        //Blood pressure start/stop measurement
                        if (msg[4] == 0x01) {
                            listener.onBloodPressureStartingMeasurement();
                        }
                        if (msg[4] == 0x02) {
                            listener.onBloodPressureStoppingMeasurement();
                        }
                        break;
                    // Accepted but produces no callback.
                    case (byte) 0x41:
                        //Acquiring pressure
                        break;
                    case (byte) 0x42:
                        //Pulse beat
                        if (!hasBytes(msg, 7)) {
                            listener.onWrongMessage("Wrong pulse beat message length");
                            break;
                        }
                        parse42(msg[5], msg[6]);
                        break;
                    case (byte) 0x43:
                        parse43(msg);
                        break;
                    case (byte) 0x73:
                        //Blood glucose
                        parse73(msg);
                        break;
                    default:
                        listener.onUnknownMessage();
                        break;
                }
            }
        } else {
            //message header wrong
            listener.onWrongMessage("Wrong message header");
        }

    }

    private boolean hasBytes(byte[] msg, int count) {
        // True when the frame reaches index count - 1. For example, count 8 needs a declared
        // length of at least 4, and with parseMessage's check those indices lie within the
        // received bytes.
        return (msg[3] & 0xff) + 4 >= count;
    }

    private void parseFF(byte []msg) {
        //Payload length taken from the length byte
        int len = (msg[3] & 0xff) - 2;
        switch (msg[4]) {
            case 1://Product description
                byte []description = Arrays.copyOfRange(msg, 5, len + 5);
                // Decoded with the platform default charset; in PC300Manager this callback starts
                // the keep-alive.
                listener.productID(new String(description));
                break;
            case 2://Software/Hardware Version & Battery status
                if (!hasBytes(msg, 8)) {
                    listener.onWrongMessage("Wrong version/battery message length");
                    break;
                }
                // Each version byte holds the major number in its high nibble and the minor in its
                // low nibble, e.g. 0x21 gives "2.1".
                int maj = (msg[5] & 0xf0) >> 4;
                int min = (msg[5] & 0xf);
                String sVer = "Software Version " + maj + "." + min;
                maj = (msg[6] & 0xf0) >> 4;
                min = (msg[6] & 0xf);
                String hVer = "Hardware Version " + maj + "." + min;
                // The byte is taken signed, so values above 0x7f come out negative.
                int bLevel = msg[7];
                listener.versionBatteryLevel(sVer, hVer, bLevel);
                break;
            case 3://Time sync request
                listener.requestTimeSync();
                break;
        }
    }

    private void parse30(byte []msg) {
        // Subtypes other than 1 and 2 are ignored without a callback; parseFF and parse31 do the
        // same for unlisted subtypes.
        switch (msg[4]) {
            case 1:
                //ECG starting measurement
                listener.onECGStartingMeasurement();
                break;
            case 2:
                //ECG stopping measurement
                listener.onECGStoppingMeasurement();
                break;
        }
    }

    private void parse31(byte []msg) {
        switch (msg[4]) {
            case 1:
                //ECG software/hardware version info
                if (!hasBytes(msg, 7)) {
                    listener.onWrongMessage("Wrong ECG version message length");
                    break;
                }
                int maj = (msg[5] & 0xf0) >> 4;
                int min = (msg[5] & 0xf);
                String sVer = "Software Version " + maj + "." + min;
                maj = (msg[6] & 0xf0) >> 4;
                min = (msg[6] & 0xf);
                String hVer = "Hardware Version " + maj + "." + min;
                listener.onECGversionInfo(sVer, hVer);
                break;
            case 2:
                //ECG working state
                boolean isMeasuring = false;
                boolean supportECGmeasurement = false;
                // Bit 7 sets isMeasuring and bit 6 sets supportECGmeasurement, e.g. 0xC0 gives
                // both true; index 5 always exists after parseMessage's checks.
                if ((msg[5] & 0x80)==0x80) {
                    isMeasuring = true;
                }
                if ((msg[5] & 0x40)==0x40) {
                    supportECGmeasurement = true;
                }
                listener.onECGworkingState(isMeasuring, supportECGmeasurement);
                break;
        }
    }

    private void parse32(byte []msg) {
        // A waveform frame must declare exactly 0x37 (55), so it has 59 bytes. Index 5 is the
        // frame number, indices 6 to 55 are waveform bytes, 57 is the lead-off byte and 58 is the
        // checksum; index 56 is not read.
        if (msg[3] != 0x37) {
            //Wrong message length
            listener.onWrongMessage("Wrong ECG waveform message length");
            return;
        }
        Utility.writeLog(Log.INFO, "msg: " + Utility.bytesToHex(msg, 59));
        if (msg[4] != 0x01) {
            //Wrong message type
            listener.onWrongMessage("Wrong ECG waveform message type");
            return;
        }
        /**
         * Waveform is ok
         */
        //get waveform frame number
        if (ecgData == null) {
            ecgData = new ArrayList<>();
        }
        // Frame 0 is still reported to the listener, but its points are not stored.
        int frameNumber = Utility.byteToUnsignedInt(msg[5]);
        Utility.writeLog(Log.INFO, "frameNumber: " + frameNumber);

        int waveformPoint;
        //50 bytes waveform (25 points)
        for (int i=0; i<50; i+=2) {
            //check pulse on waveform point (even number)
            Utility.writeLog(Log.INFO, "pulse: " + ((msg[5 + 1 + i] & 0x40) == 0x40));

            //get waveform point
            waveformPoint = Utility.byteToUnsignedInt(msg[5 + 1 + 1 + i]);

            Utility.writeLog(Log.INFO, "waveformPoint: " + (i / 2) + " - byte value: " + Utility.bytesToHex(new byte[]{msg[5 + 1 + 1 + i]}) + " - int value:" + waveformPoint);
            if (frameNumber > 0) {
                ecgData.add(waveformPoint);
            }
        }

        //is lead off?
        boolean leadOff = false;
        if ((msg[57] & 0x80)==0x80) {
            leadOff = true;
        }
        Utility.writeLog(Log.INFO, "leadOff: " +leadOff);
        listener.onECGWaveformAcquire(frameNumber, leadOff);
    }

    private void parse33(byte []msg) {
        // A result frame must declare 5, giving 9 bytes: result code at index 5, pulse rate at 6
        // and 7, checksum at 8.
        if (msg[3] != 0x05) {
            //Wrong message length
            listener.onWrongMessage("Wrong ECG result message length");
            return;
        }
        Utility.writeLog(Log.INFO, "msg: " + Utility.bytesToHex(msg, 9));
        //check result code
        int resultCode = Utility.byteToUnsignedInt(msg[5]);
        Utility.writeLog(Log.INFO, "resultCode: " + resultCode);
        // Codes 0 to 0x0f and 0xff pass. A code such as 0x10 returns before the hand-over, so
        // ecgData keeps its points for the next result.
        if (resultCode > 0x0f && resultCode != 0xff) {
            listener.onWrongMessage("Unknown ECG result message code");
            return;
        }
        //get pulse rate (msb and lsb)
        int prMsb = Utility.byteToUnsignedInt(msg[6]);
        int prLsb = Utility.byteToUnsignedInt(msg[7]);
        // Big-endian, e.g. bytes 0x00, 0x48 give 72.
        int pulseRate = prLsb + prMsb*256;
        Utility.writeLog(Log.INFO, "pulseRate: " +pulseRate);
        // The listener gets the live list, or null if no waveform frame has arrived. The list is
        // emptied right after the call, so a listener keeping the points must copy them.
        listener.onECGResult(resultCode, pulseRate, ecgData);
        if (ecgData != null) ecgData.clear();
    }

    private void parse42(byte msb, byte lsb) {
        boolean pulseOn = false;
        // Bit 4 of msb is the pulse flag, and its low nibble is the top of a 12-bit pressure. For
        // example, msb 0x11 and lsb 0x2C give pulse true and pressure 300.
        if ((msb & 0x10)==0x10) pulseOn = true;

        int iLsb = Utility.byteToUnsignedInt(lsb);
        int iMsb = Utility.byteToUnsignedInt((byte)(msb & 0x0f));
        int pressure = iLsb + iMsb*256;
        listener.onPressurePulseBeat(pulseOn, pressure);
    }

    private void parse43(byte []msg) {
        int sys;
        int map;
        int dia;
        int pulseRate;

        if (msg[4] == 0x01) {
            /**
             * Successful measurement
             */
            if (!hasBytes(msg, 10)) {
                listener.onWrongMessage("Wrong Blood Pressure result message length");
                return;
            }
            //get Arhythmia status
            boolean arhythmia = false;
            // Bit 7 of index 5 flags arrhythmia, and its other 7 bits are the high byte of sys.
            // For example, 0x80, 0x78 gives arrhythmia true and sys 120; map, dia and pulse rate
            // are single unsigned bytes at indices 7 to 9.
            if ((msg[5] & 0x80)==0x80) arhythmia = true;
            int sysMsb = Utility.byteToUnsignedInt((byte)(msg[5] & 0x7f));
            int sysLsb =  Utility.byteToUnsignedInt(msg[6]);
            sys = sysMsb*256+sysLsb;

            map = Utility.byteToUnsignedInt(msg[7]);
            dia = Utility.byteToUnsignedInt(msg[8]);
            pulseRate = Utility.byteToUnsignedInt(msg[9]);

            listener.onBloodPressureMeasurementSuccess(sys,map, dia, pulseRate, arhythmia);
        } else if (msg[4] == 0x02) {
            /**
             * Measurement error
             */
            int bpModuleType = 0;
            // Bit 7 adds 10 to the 7-bit code, e.g. 0x83 gives 13 and 0x03 gives 3; no length
            // check is needed since index 5 always exists.
            if ((msg[5] & 0x80)==0x80) bpModuleType = 10;
            int errCode = Utility.byteToUnsignedInt((byte)(msg[5] & 0x7f)) + bpModuleType;

            listener.onBloodPressureMeasurementFail(errCode);

        } else {
            //Wrong message type
            listener.onWrongMessage("Wrong Blood Pressure result message type");
        }
    }

    private void parse73(byte []msg) {
        PC300BloodGlucoseStatus status;
        int bgValue;
        if (msg[4] == 0x01) {
            /**
             * Successful measurement
             */
            if (!hasBytes(msg, 8)) {
                listener.onWrongMessage("Wrong Blood Glucose result message length");
                return;
            }
            //get blood glucose status
            int st = Utility.byteToUnsignedInt((byte)(msg[5] & 0x30))>>4;
            switch(st) {
                case 0:
                    status = PC300BloodGlucoseStatus.NORMAL;
                    break;
                case 1:
                    status = PC300BloodGlucoseStatus.LOW;
                    break;
                case 2:
                    status = PC300BloodGlucoseStatus.HIGH;
                    break;
                default:
                    status = PC300BloodGlucoseStatus.UNDEFINED;
            }

            int msb = Utility.byteToUnsignedInt(msg[6]);
            int lsb =  Utility.byteToUnsignedInt(msg[7]);
            // Big-endian from indices 6 and 7, e.g. 0x00, 0x05 gives 5, which PC300Manager also
            // forwards multiplied by 18.
            bgValue = msb*256+lsb;

            listener.onBloodGlucoseResult(bgValue, status);
        } else {
            //Wrong message type
            listener.onWrongMessage("Wrong Blood Glucose result message type");
        }
    }

}
