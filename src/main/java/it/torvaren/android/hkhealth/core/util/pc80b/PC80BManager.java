/*
 * Finds a paired Bluetooth device named "PC80B", opens an RFCOMM link with the Serial Port Profile
 * UUID and receives one ECG recording over it. ConnectThread connects and then starts
 * ConnectedThread. ConnectedThread reads frames that begin with HEAD and a setup or data token,
 * checks each CRC8, answers with ACK or NAK frames, and copies data payloads into one buffer until
 * an end frame arrives. The threads report only by posting Messages to mHandler, which calls this
 * class's listener overrides; each override forwards to the listener given to the constructor. A
 * completed buffer is decoded in parseResult into a date string, a heart rate and 4500 12-bit
 * samples.
 */
package it.torvaren.android.hkhealth.core.util.pc80b;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.torvaren.android.hkhealth.core.util.Utility;
import it.torvaren.android.hkhealth.core.util.pc80b.interfaces.IPC80BECGListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Implements IPC80BECGListener itself so the Handler can dispatch to these overrides, each of
 * which forwards to the listener passed in.
 */
public class PC80BManager implements IPC80BECGListener {
	// Debug variables
	private boolean debug = false;
	// Costants
	private final static int MSG_ONCONNECTING = 1;
	/**
	 * These and MSG_ONCONNECTING are the Message.what codes that the worker threads post and
	 * mHandler switches on; MSG_ONRECEIVINGDATA carries a percentage, MSG_ONECGRESULT the buffer,
	 * and MSG_ONERROR an error code.
	 */
	private final static int MSG_ONCONNECT = 2;
	private final static int MSG_ONSTARTRECEIVINGDATA = 3;
	private final static int MSG_ONRECEIVINGDATA = 4;
	private final static int MSG_ONECGRESULT = 5;
	private final static int MSG_ONDISCONNECT = 6;
	private final static int MSG_ONERROR = 7;
	// Protocol costants
	private final static byte HEAD = (byte) 0xA5;
	/**
	 * A frame starts with HEAD and then one of these tokens. Setup frames carry len, model, type
	 * and payload; data frames carry len, a sequence byte and payload; both end with a CRC8 byte.
	 */
	private final static byte TOKEN_SETUP = (byte) 0x55;
	private final static byte TOKEN_DATA = (byte) 0xAA;
	/**
	 * Status byte that the host puts in its reply frames (see writeACK, writeNAK, writeREJ).
	 */
	private final static byte HOST_ACK = (byte) 0x00;
	private final static byte HOST_NAK = (byte) 0x01;
	private final static byte HOST_REJ = (byte) 0x02;
	private final static byte MODEL_80A = (byte) 0x0A;
	private final static byte MODEL_80B = (byte) 0x0B;
	private final static byte MODEL_80BW = (byte) 0x80;
	private final static byte TYPE_REALTIME = (byte) 0x00;
	private final static byte TYPE_OFFLINE = (byte) 0x01;
	// Variables
	private String macAddress;
	/**
	 * Static, so the default adapter is fetched once when the class loads and is shared by every
	 * instance.
	 */
	private static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private IPC80BECGListener listener;
	/**
	 * Set by connect() for the last matching device; disconnect() cancels it.
	 */
	private ConnectThread connectThread;
	
	/**
	 * Throws for a null listener, so the forwarding methods need no null check. The mHandler
	 * initializer runs before this body, on the constructing thread.
	 */
	public PC80BManager(Context context, IPC80BECGListener listener, boolean debug) throws NullPointerException {
		if (listener == null)
			throw new NullPointerException();
		
		this.debug = debug;
		this.listener = listener;
	}
	
	/**
	 * Looks only at bonded (paired) devices and does not run discovery. Every device named exactly
	 * "PC80B" gets its own ConnectThread, and macAddress and connectThread keep the last one.
	 * Error 17 goes to the listener directly, on the calling thread, only while macAddress is
	 * still null, so it is not reported again after an earlier match.
	 */
	public void connect() {
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		for (BluetoothDevice device : pairedDevices) {
			Utility.writeLog(Log.INFO, "Device name/address: " + device.getName() + "/" + device.getAddress());
			if ("PC80B".equals(device.getName())) {
				// Posted before the thread starts, so onConnecting is queued ahead of any connect
				// or error message from that thread.
				mHandler.obtainMessage(MSG_ONCONNECTING).sendToTarget();
				connectThread = new ConnectThread(device);
				connectThread.start();
				macAddress = device.getAddress();
			}
		}
		
		if (macAddress == null) {
			listener.onError(17);
		}
	}
	
	/**
	 * Exceptions are swallowed, so calling this before connect() (connectThread still null) has no
	 * effect.
	 */
	public void disconnect() {
		try {
			connectThread.cancel();
		} catch (Exception e) {}
	}
	
	/**
	 * Runs on the Handler's thread with the buffer from ConnectedThread (9796 bytes once a
	 * sequence-0 frame has arrived). A buffer of 9216 bytes or fewer, including the empty initial
	 * one, is dropped with no callback.
	 */
	private void parseResult(byte[] data) {
		if (data == null || data.length <= 9216)
			return;
		// Datetime
			// Year
			int y0 = data[101] & 0xFF;
			// Little-endian 16-bit value, low byte at 101 and high byte at 102; e.g. 0x34 and 0x12
			// give 0x1234 = 4660.
			int y1 = (data[102] & 0xFF) << 8;
			// yy feeds the dd/MM/yyyy HH:mm:ss string built below, each field zero-padded; bytes
			// 105 to 107 are not read.
			int yy = y1 + y0;
			// Month
			int MM = data[103] & 0xFF;
			// Day
			int dd = data[104] & 0xFF;
			// Hour
			int hh = data[108] & 0xFF;
			// Minute
			int mm = data[109] & 0xFF;
			// Second
			int ss = data[110] & 0xFF;
			// Datetime
			String dateMis = String.format("%02d/%02d/%04d %02d:%02d:%02d", dd, MM, yy, hh, mm, ss);
		// Herat rate
		int hr0 = data[9215] & 0xFF;
		// Index 9216 is in range because the length check above requires more than 9216 bytes.
		int hr1 = (data[9216] & 0xFF) << 8;
		int hr = hr1 + hr0;
		// Raw ECG data
		byte[] tmp = new byte[9000];
		// Two bytes per sample, so 9000 bytes yield 4500 samples.
		Integer[] graph = new Integer[9000 / 2];
		// Copies indexes 196 to 9195, which ends before the heart-rate bytes.
		System.arraycopy(data, 196, tmp, 0, 9000);
		// Each pair is a little-endian word whose low 12 bits are kept; bytes 0x34 and 0xF2 give
		// 0xF234, masked to 0x234 = 564.
		for (int i = 0, j = 0; i < 9000; i += 2) {
			int d0 = tmp[i] & 0xFF;
			int d1 = (tmp[i + 1] & 0xFF) << 8;
			int point = d1 + d0;
			int signal = point & 0x0FFF;
			graph[j++] = signal;
		}
		// Arrays.asList wraps the array in a fixed-size list, so the listener cannot add or remove
		// samples.
		List<Integer> ecgData = Arrays.asList(graph);
		
		onECGResult(dateMis, hr, ecgData);
	}
	
	/**
	 * Writes the raw bytes to path/filename only when debug is true; any exception is logged and
	 * otherwise ignored.
	 */
	private void dumpData(String path, String filename, byte[] data) {
		if (debug)
		try {
			File file = new File(path, filename);
			OutputStream outStream = new FileOutputStream(file);
			outStream.write(data, 0, data.length);
			outStream.close();
			Log.i("ECG", "File saved");
		} catch (Exception e) {
			Log.i("ECG", e.getMessage());
		}
	}
	
	/**
	 * Writes a CSV with the header x;y and one row per sample. x = (int)(i / 4500 * 30) spreads
	 * 4500 samples over 0 to 29, 150 samples per step; e.g. i = 2250 gives 15.
	 */
	private void saveData(String path, String filename, Integer[] graph) {
		if (debug)
		try {
			File file = new File(path, filename);
			PrintStream printStream = new PrintStream(new FileOutputStream(file));
			printStream.println("x;y");
			for (int i = 0; i < graph.length; i++) {
				int x = (int) (i / 4500.0f * 30.0f);
				printStream.println(x + ";" + graph[i]);
			}
			printStream.close();
			Log.i("ECG", "File saved");
		} catch (Exception e) {
			Log.i("ECG", e.getMessage());
		}
	}
	
	/**
	 * Opens the RFCOMM link off the calling thread and, on success, hands the socket to a new
	 * ConnectedThread.
	 */
	private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        /**
         * The standard Serial Port Profile UUID.
         */
        private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        
        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            try {
                tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
            } catch (IOException e) { }
            mmSocket = tmp;
        }
     
        public void run() {
        	// Stops any running discovery before connecting, because an active scan competes with
        	// the connection attempt.
        	mBluetoothAdapter.cancelDiscovery();
            try {
                // Blocks until connected. On failure the socket is closed and the listener hears
                // error 1 (can't connect).
                mmSocket.connect();
            } catch (IOException connectException) {
                try {
                    mmSocket.close();
                } catch (IOException closeException) {}
                // obj is the boxed int 1, which mHandler unboxes for onError.
                mHandler.obtainMessage(MSG_ONERROR, 1).sendToTarget();
                return;
            }

            // The reader starts before MSG_ONCONNECT is posted, so frames may already be read by
            // the time onConnect runs.
            ConnectedThread mConnectedThread = new ConnectedThread(mmSocket);
            mConnectedThread.start();
            
            mHandler.obtainMessage(MSG_ONCONNECT).sendToTarget();
        }
        
        /**
         * Closing the socket makes the reader's blocking read throw, which ends its loop without a
         * result.
         */
        public void cancel() {
            try {
            	// ConnectedThread posts its own MSG_ONDISCONNECT when the closed socket breaks its
            	// read, so the listener can hear onDisconnect twice.
            	mHandler.obtainMessage(MSG_ONDISCONNECT).sendToTarget();
                mmSocket.close();
            } catch (IOException e) { }
        }
    }
	
	/**
	 * Owns the socket's streams and runs the host side of the frame protocol until an end frame or
	 * an I/O error.
	 */
	private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        /**
         * Sentinel sequence value that makes writeACK, writeNAK and writeREJ build a setup-token
         * reply instead of a data-token one.
         */
        private int CONFIG = -1;
     
        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
     
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) { }
     
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }
     
        public void run() {          
        	// Stays empty until a sequence-0 frame arrives. Only a transfer that reached its end
        	// frame is posted as a result; a link that ends first is reported as a disconnect.
        	byte[] data = {};
        	// Next write position in data; it advances by each data frame's payload size.
        	int dataIndex = 0;
        	byte head, token, len, model, type, crc;
        	boolean end = false;
        	
            while (!end) {
                try {
                	// Holds this thread's own monitor while one frame is read and answered.
                	synchronized (this) {
	                    // Read from the InputStream
	                	head = (byte) mmInStream.read();
	                	// Any byte other than HEAD is discarded and the loop reads the next one,
	                	// which resyncs on the next frame start.
	                	if (head == HEAD) {
	                		token = (byte) mmInStream.read();
	                		// Tokens other than the two below are ignored, and the next pass looks
	                		// for HEAD again.
	                		switch (token) {
	                			case TOKEN_SETUP:
	                				 {
	                    				// Read payload and CRC
	                    				len = (byte) mmInStream.read();
	                    				// len counts model, type and payload, so the payload is
	                    				// length - 2 bytes. A len below 2 gets a setup NAK.
	                    				int length = len & 0xFF;
	        		                	model = (byte) mmInStream.read();
	        		                	type = (byte) mmInStream.read();
	        		                	if (length < 2) {
	        		                		writeNAK(CONFIG);
	        		                		break;
	        		                	}
	        		                	// Head, token, len, model and type take indexes 0 to 4,
	        		                	// and the payload starts at 5; e.g. len 5 gives an 8-byte
	        		                	// packet with 3 payload bytes.
	        		                	byte[] packet = new byte[length + 3];
	        		                	for (int i = 0; i < length - 2; i++) {
	        		                		byte tmp = (byte) mmInStream.read();
	        		                		packet[i+5] = tmp;
	        		                	}
	        		                	packet[0] = head;
	        		                	packet[1] = token;
	        		                	packet[2] = len;
	        		                	packet[3] = model;
	        		                	packet[4] = type;
	        		                	logPacket("SETUP ->", packet);
	        		                	
	        		                	// Check packet
	        		                	crc = Utility.calcCRC8(packet, packet.length);
	        		                	// Either way the reply uses the setup token (CONFIG), and
	        		                	// nothing from the frame is stored.
	        		                	if (crc != (byte) mmInStream.read()) {
	        		                		writeNAK(CONFIG);
	        		                	} else {
	        		                		writeACK(CONFIG);
	        		                	}
	                				 }
	                				 break;
	                				 
	                			case TOKEN_DATA:
	                				 {
	                    				// Read sequence, payload and CRC
	                    				len = (byte) mmInStream.read();
	                    				// For data frames len counts the sequence byte plus
	                    				// payload. The sequence sits at index 3 and the payload
	                    				// starts at 4; e.g. len 3 gives a 6-byte packet with 2
	                    				// payload bytes.
	                    				int length = len & 0xFF;
	                    				// A zero len is skipped with no reply.
	                    				if (length < 1) {
	                    					break;
	                    				}
		                	    		byte[] packet = new byte[length + 3];
	        		                	for (int i = 0; i < length; i++) {
	        		                		byte tmp = (byte) mmInStream.read();
	        		                		packet[i+3] = tmp;
	        		                	}
		                				packet[0] = head;
		                				packet[1] = token;
		                				packet[2] = len;
		                				logPacket("DATA ->", packet);
	        		                	// Check packet: a frame that fails leaves the buffer as it
	        		                	// was, and the instrument sends it again.
	        		                	crc = Utility.calcCRC8(packet, packet.length);
	        		                	if (crc != (byte) mmInStream.read()) {
	        		                		// The NAK echoes the frame's sequence byte.
	        		                		writeNAK(packet[3]);
	        		                		break;
	        		                	}
	                    					                				
	        		                	// Sequence 0 starts a transfer: a fresh 9216 + 580 =
	        		                	// 9796-byte buffer is allocated and
	        		                	// onECGStartReceivingData is posted.
	        		                	if (packet[3] == (byte) 0x00) {
	        		                		mHandler.obtainMessage(MSG_ONSTARTRECEIVINGDATA).sendToTarget();
	        		                		data = new byte[9216 + 580];
	        		                	}
	        		                	
	        		                	// A frame with payload is data and gets no reply here; a
	        		                	// frame holding only the sequence byte marks the end.
	        		                	if (length > 1) { // receiving data
	        		                		// Progress uses dataIndex before this frame is copied,
	        		                		// so the first frame reports 0; e.g. dataIndex 4898
	        		                		// gives 4898 / 9796 * 100 = 50.
	        		                		mHandler.obtainMessage(MSG_ONRECEIVINGDATA, (int) ((dataIndex / ((9216 + 580) * 1.0f)) * 100)).sendToTarget();
	        		                		// A payload that would run past the buffer is dropped
	        		                		// whole, and so is any payload that arrives before a
	        		                		// sequence-0 frame, because data is then empty.
	        		                		if (dataIndex + length - 1 <= data.length) {
	                    						System.arraycopy(packet, 4, data, dataIndex, length - 1);
	                    						dataIndex += length - 1;
	        		                		}
	                    				} else { // end of message
	                    					// The end frame is the only data frame acknowledged;
	                    					// setting end stops the loop so the buffer is posted
	                    					// as a result.
	                    					writeACK(packet[3]);
	                    					dataIndex = 0;
	                    					end = true;
	                    				}
	                    				
	                				 }
	                				 break;
	                		}
	                	}
                	}
                	// Runs after every pass, including passes that only skipped a byte.
                	mmOutStream.flush();
                } catch (IOException e) {
                    // Also reached when cancel() closes the socket; end stays false, so no result
                    // is posted below.
                    break;
                }
            }
            // The disconnect message also carries data, but mHandler ignores obj for that code.
            mHandler.obtainMessage(end ? MSG_ONECGRESULT : MSG_ONDISCONNECT, data).sendToTarget();
        }
     
        /**
         * Errors are logged only in debug mode and otherwise dropped, so callers don't learn that
         * a reply failed.
         */
        public void write(byte[] bytes) {
            try {
                mmOutStream.write(bytes, 0, bytes.length);
            } catch (IOException e) {
            	if (debug) {
            		Log.e("ECG", e.getMessage());
            	}
            }
        }
        
        /**
         * Formats every byte as 0xNN followed by a space; e.g. {0xA5, 0x55} gives "0xA5 0x55 ".
         */
        public void logPacket(String desc, byte[] packet) {
        	String s = "Log Packet [" + desc + "] = ";
        	for (int i = 0; i < packet.length; i++) {
				s += String.format("0x%02X", packet[i]);
				s += " ";
			}
        	if (debug) {
        		Log.i("ECG", s);
        	}
        }
        
        /**
         * A setup reply has 5 bytes: HEAD, TOKEN_SETUP, len 1, status, and a CRC8 over the first
         * 4. A data reply has 6 bytes: HEAD, TOKEN_DATA, len 2, sequence, status, and a CRC8 over
         * the first 5.
         */
        public void writeACK(int seq) {
        	byte[] packet;
        	if (seq == CONFIG) {
        		packet = new byte[5];
        		packet[0] = HEAD;
        		packet[1] = TOKEN_SETUP;
        		packet[2] = 1;
        		packet[3] = HOST_ACK;
        		packet[4] = Utility.calcCRC8(packet, 4);
        		logPacket("<- ACK (CONFIG)", packet);
        	} else {
        		packet = new byte[6];
            	packet[0] = HEAD;
            	packet[1] = TOKEN_DATA;
            	packet[2] = 2;
            	packet[3] = (byte) seq;
            	packet[4] = HOST_ACK;
            	packet[5] = Utility.calcCRC8(packet, 5);
        		logPacket("<- ACK (DATA)", packet);
        	}
        	write(packet);
        }
        
        /**
         * Same layout as writeACK, with HOST_NAK as the status byte.
         */
        public void writeNAK(int seq) {
        	byte[] packet;
        	if (seq == CONFIG) {
        		packet = new byte[5];
        		packet[0] = HEAD;
        		packet[1] = TOKEN_SETUP;
        		packet[2] = 1;
        		packet[3] = HOST_NAK;
        		packet[4] = Utility.calcCRC8(packet, 4);
        		logPacket("<- NAK (CONFIG)", packet);
        	} else {
        		packet = new byte[6];
            	packet[0] = HEAD;
            	packet[1] = TOKEN_DATA;
            	packet[2] = 2;
            	packet[3] = (byte) seq;
            	packet[4] = HOST_NAK;
            	packet[5] = Utility.calcCRC8(packet, 5);
            	logPacket("<- NAK (DATA)", packet);
        	}
        	write(packet);
        }
        
        /**
         * Same layout as writeACK, with HOST_REJ as the status byte.
         */
        public void writeREJ(int seq) {
        	byte[] packet;
        	if (seq == CONFIG) {
        		packet = new byte[5];
        		packet[0] = HEAD;
        		packet[1] = TOKEN_SETUP;
        		packet[2] = 1;
        		packet[3] = HOST_REJ;
        		packet[4] = Utility.calcCRC8(packet, 4);
        		logPacket("<- REJ (CONFIG)", packet);
        	} else {
        		packet = new byte[6];
            	packet[0] = HEAD;
            	packet[1] = TOKEN_DATA;
            	packet[2] = 2;
            	packet[3] = (byte) seq;
            	packet[4] = HOST_REJ;
            	packet[5] = Utility.calcCRC8(packet, 5);
            	logPacket("<- REJ (DATA)", packet);
        	}
        	write(packet);
        }
    }
	
	/**
	 * These run on the Handler's thread, except onError from connect().
	 */
	@Override
	public void onConnecting() {
		listener.onConnecting();
	}

	@Override
	public void onConnect() {
		listener.onConnect();
	}

	@Override
	public void onECGStartReceivingData() {
		listener.onECGStartReceivingData();
	}

	@Override
	public void onECGReceivingData(int percentage) {
		listener.onECGReceivingData(percentage);
	}

	/**
	 * Reached from parseResult once a completed buffer has been decoded.
	 */
	@Override
	public void onECGResult(String dateMis, int pulse, List<Integer> ecgData) {
		listener.onECGResult(dateMis, pulse, ecgData);
	}

	@Override
	public void onDisconnect() {
		listener.onDisconnect();
	}

	@Override
	public void onError(int errCode) {
		listener.onError(errCode);
	}
	
	/**
	 * Created by a field initializer, so it binds to the Looper of the thread that constructs the
	 * manager. That thread must have a Looper, and it runs every callback below.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            // Unknown codes are ignored.
            switch (msg.what) {
            case MSG_ONCONNECTING:
            	onConnecting();
            	break;
            case MSG_ONCONNECT:
            	onConnect();
            	break;
            case MSG_ONSTARTRECEIVINGDATA:
            	onECGStartReceivingData();
            	break;
            case MSG_ONRECEIVINGDATA:
            	// obj is the boxed percentage from ConnectedThread.
            	onECGReceivingData((Integer) msg.obj);
            	break;
            case MSG_ONECGRESULT:
            	// parseResult may produce no callback when the buffer is too short.
            	parseResult((byte[]) msg.obj);
            	break;
            case MSG_ONDISCONNECT:
            	// obj, which holds the partial buffer when ConnectedThread posts this message, is
            	// ignored.
            	onDisconnect();
            	break;
            case MSG_ONERROR:
            	onError((Integer) msg.obj);
            	break;
            }
		}
	};
}
