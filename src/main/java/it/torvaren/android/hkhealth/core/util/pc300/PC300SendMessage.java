package it.torvaren.android.hkhealth.core.util.pc300;

import it.torvaren.android.hkhealth.core.util.Utility;

import java.util.Calendar;

/**
 * Builds outgoing frames in the same layout the parser checks. The fixed commands carry
 * precomputed checksums, so changing any byte means recomputing the last one.
 */
public class PC300SendMessage {
	
	/**
	 * Get product ID e.g. PC_300SNT
	 */
	public static byte[] getProductID() {
		return new byte[] {
				(byte)0xaa, 
				(byte)0x55, 
				(byte)0xff, //message type
				(byte)0x02, //message length
				(byte)0x01, //content type
				(byte)0xca //Checksum
		};
	}
	
	
	/**
	 * Get version and battery level
	 */
	public static byte[] getVersionBatteryLevel() {
		return new byte[] {
				(byte)0xaa, 
				(byte)0x55, 
				(byte)0xff, 
				(byte)0x02, 
				(byte)0x02, 
				(byte)0x28
		};
	}
	
	/**
	 * Time sync response
	 */
	public static byte[] timeSyncResponse() {
		Calendar c = Calendar.getInstance();
		// Length 8 covers the content type, six time fields and the checksum; 8 + 4 = 12 bytes.
		byte []response = new byte[12];
		
		response[0] = (byte)0xaa; //Header high byte
		response[1] = (byte)0x55; //Header low byte
		response[2] = (byte)0xff; //Message type
		response[3] = (byte)8; //Message length
		response[4] = (byte)3; //Content type
		// The year is sent as its offset from 2000.
		int year = c.get(Calendar.YEAR) - 2000;
		response[5] = (byte)year;
		// Calendar.MONTH counts from 0, so January becomes 1.
		response[6] = (byte)(c.get(Calendar.MONTH) + 1);
		response[7] = (byte)c.get(Calendar.DATE);
		response[8] = (byte)c.get(Calendar.HOUR_OF_DAY);
		response[9] = (byte)c.get(Calendar.MINUTE);
		response[10] = (byte)c.get(Calendar.SECOND);
		// Computed the same way the parser checks it, over the first 11 bytes.
		response[11] = Utility.calcCRC8(response, response.length-1); //Checksum
		return response;
	}
	
	
	/**
	 * Start blood pressure measurement
	 */
	public static byte[] startBloodPressureMeasurement() {
		return new byte[] {
				(byte)0xaa, 
				(byte)0x55, 
				(byte)0x40, 
				(byte)0x02, 
				(byte)0x01, 
				(byte)0x29
		};
	}
	
	/**
	 * Stop blood pressure measurement
	 */
	public static byte[] stopBloodPressureMeasurement() {
		return new byte[] {
				(byte)0xaa, 
				(byte)0x55, 
				(byte)0x40, 
				(byte)0x02, 
				(byte)0x02, 
				(byte)0xcb
		};
	}
	
	/**
	 * Get ECG version
	 */
	public static byte[] getECGVersion() {
		return new byte[] {
				(byte)0xaa, 
				(byte)0x55, 
				(byte)0x31, 
				(byte)0x02, 
				(byte)0x01, 
				(byte)0x6d
		};
	}
	
	/**
	 * Get ECG working state
	 */
	public static byte[] getECGWorkingState() {
		return new byte[] {
				(byte)0xaa, 
				(byte)0x55, 
				(byte)0x31, 
				(byte)0x02, 
				(byte)0x02, 
				(byte)0x8f
		};
	}
	
	/**
	 * Start ECG measurement
	 */
	public static byte[] startECGMeasurement() {
		return new byte[] {
				(byte)0xAA, 
				(byte)0x55, 
				(byte)0x30, 
				(byte)0x02, 
				(byte)0x01, 
				(byte)0xC6
		};
	}
	
	/**
	 * Stop ECG measurement
	 */
	public static byte[] stopECGMeasurement() {
		return new byte[] {
				(byte)0xAA, 
				(byte)0x55, 
				(byte)0x30, 
				(byte)0x02, 
				(byte)0x02, 
				(byte)0x24
		};
	}
	
}
