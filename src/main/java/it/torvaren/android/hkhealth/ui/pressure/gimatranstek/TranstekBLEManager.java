/*
 * Runs a Bluetooth LE session with a blood pressure meter. It scans for a device whose advertised
 * name starts with "0805A" or "1805A", connects over GATT, finds the main service, subscribes to
 * its result and pairing indications, and answers the device by writing hex commands to the write
 * characteristic. Pairing begins from startPair with an empty password and completes after the
 * device sends a password, a challenge and two "83" indications. Measuring begins from
 * startMeasure with a stored password, answers the challenge and then syncs the clock. Scan and
 * GATT callbacks post short string tags through sendMsg to PressureHandler, which decodes results
 * and calls the pairing or measuring listener on its own thread; queued writes go out one per
 * completed write.
 */
package it.torvaren.android.hkhealth.ui.pressure.gimatranstek;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.torvaren.android.hkhealth.core.BaseFragment;
import it.torvaren.android.hkhealth.core.BaseMainActivity;
import it.torvaren.android.hkhealth.core.util.Utility;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * Holds one GATT connection at a time, plus the protocol state that the GATT callbacks share
 * across indications.
 */
@SuppressLint("NewApi")
public class TranstekBLEManager {

	private BaseMainActivity main;
	private BluetoothAdapter btAdapter;
	private BluetoothManager btManager;
	private boolean scanning;
	/**
	 * Keyed by device address and filled by every scan result, matching or not, so connect(String)
	 * can find any device seen so far.
	 */
	private HashMap<String, BluetoothDevice> btDeviceList;
	private BluetoothGatt btGatt;
	private static final int REQUEST_ENABLE_BT = 0;
	private static final String TAG_DEBUG = "TRANSTEK_DBG: ";
	/**
	 * Standard Client Characteristic Configuration descriptor, written to turn indications on or
	 * off.
	 */
	private static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	/**
	 * Commands, challenge replies and the time command are all written to this characteristic.
	 */
	private static String writeUuid = "00008a81-0000-1000-8000-00805f9b34fb";
	/**
	 * Result indications arrive on this characteristic.
	 */
	private static String resultUuid = "00008a91-0000-1000-8000-00805f9b34fb";
	/**
	 * Password, challenge and "83" indications arrive on this characteristic.
	 */
	private static String pairingUuid = "00008a82-0000-1000-8000-00805f9b34fb";
	private BluetoothGattService mainService;
	private BluetoothGattCharacteristic writeCharacteristic;
	private Handler msgHandler;
	private TranstekPressurePairingHandler pHandler;
	private TranstekPressureMeasuringHandler mHandler;
	/**
	 * Tags posted through sendMsg and matched by PressureHandler; PASSWORD, PAIRED and RESULT
	 * carry a payload after a colon.
	 */
	private static final String PASSWORD = "PASSWORD";
	private static final String PAIRED = "PAIRED";
	private static final String RESULT = "RESULT";
	private static final String CONNECTED = "CONNECTED";
	private static final String MEASURING = "MEASURING";
	private static final String PLEASESCAN = "PLEASESCAN";
	private static final String DISCONNECTED = "DISCONNECTED";
	private static final String STOPSCAN = "STOPSCAN";
	private static final String SCANNING = "SCANNING";
	private boolean pairingIndicationPending;
	public static final String TRANSTEK_PAIRED_KEY = "TRANSTEK_PAIRED_KEY";
	/**
	 * Eight hex digits once known; empty means no password, which makes a "0"-prefixed device get
	 * PLEASESCAN instead of a connection.
	 */
	private String password = "";
	/**
	 * True between receiving the password and answering the first challenge, so that challenge
	 * takes the pairing branch.
	 */
	private boolean pairing = false;
	/**
	 * Counts "83" indications since the password arrived; the second one sends the final pairing
	 * writes.
	 */
	private int contop = 0;
	private int mGMTOffset;
	/**
	 * Set after the measuring challenge reply so the completion of that write sends the time
	 * command.
	 */
	private boolean xor;
	/**
	 * Seconds since 2010-01-01 00:00:00 local time at the measuring time sync; 0 until one
	 * happens.
	 */
	private long startMeasureTime;
	/**
	 * Device timestamp, in the same seconds, of the last parsed result.
	 */
	private long endMeasureTime;
	// writes that wait for the previous write to complete
	private final ConcurrentLinkedQueue<String> pendingWrites = new ConcurrentLinkedQueue<String>();

	/**
	 * Receives the password, as eight hex digits, once pairing completes.
	 */
	public interface TranstekPressurePairingHandler {
		public void paired(String password);
	}

	/**
	 * Methods run on the thread that built the manager, because PressureHandler is created there.
	 */
	public interface TranstekPressureMeasuringHandler {
		public void connected();

		public void disconnected();

		/**
		 * Reports a reading taken after the current session's clock sync.
		 */
		public void result(int sistolica, int diastolica, int frecuencia, int ritmo,
				int usero, Date date);
		
		public void history(int sistolica, int diastolica, int frecuencia, int ritmo,
				int usero, Date date);

		public void measuring();

		public void scanning();

		public void pleasescan();

		public void stopScan();
	}
	
	/**
	 * The Handler created here binds to the calling thread's looper, so building the manager on
	 * the UI thread puts every listener call on the UI thread. A disabled adapter triggers a
	 * system enable request through the fragment with request code 0.
	 */
	public TranstekBLEManager(BaseMainActivity main, BaseFragment base) {
		this.main = main;
		scanning = false;
		btDeviceList = new HashMap<String, BluetoothDevice>();
		msgHandler = new PressureHandler();
		pHandler = null;
		mHandler = null;
		btManager = (BluetoothManager) main
				.getSystemService(Context.BLUETOOTH_SERVICE);
		btAdapter = btManager.getAdapter();
		if (btAdapter != null && !btAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			base.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}

		Calendar mCalendar = new GregorianCalendar();
		TimeZone mTimeZone = mCalendar.getTimeZone();

		// Raw offset is in milliseconds and excludes daylight saving, so UTC+1 gives 3600000 /
		// 1000 = 3600.
		mGMTOffset = mTimeZone.getRawOffset() / 1000;
	}

	/**
	 * Clearing the password means a "0"-prefixed device is refused with PLEASESCAN and only a
	 * "1"-prefixed device is connected for pairing.
	 */
	public void startPair(TranstekPressurePairingHandler h) {
		pHandler = h;
		password = "";
		startScan();
	}

	/**
	 * The password must be set before scanning, because the measuring challenge branch is taken
	 * only when it is non-empty.
	 */
	public void startMeasure(String password, TranstekPressureMeasuringHandler h) {
		this.password = password;
		Utility.writeLog(Log.DEBUG, TAG_DEBUG + "SET PASSWORD ON MANAGER");
		mHandler = h;
		startScan();
	}

	public void setPassword(String password) {
		this.password = password;
		Utility.writeLog(Log.DEBUG, TAG_DEBUG + "SET PASSWORD ON MANAGER");
	}

	/**
	 * The scanning flag makes repeated calls a no-op, so SCANNING is posted only when a scan
	 * actually starts.
	 */
	public synchronized void startScan() {
		if (!scanning) {
			scanning = true;
			btAdapter.startLeScan(mLeScanCallback);
			sendMsg(SCANNING);
		}
	}

	public synchronized void stopScan() {
		if (scanning) {
			scanning = false;
			btAdapter.stopLeScan(mLeScanCallback);
			sendMsg(STOPSCAN);
		}
	}

	/**
	 * Results arrive on a Bluetooth thread; the body runs on the UI thread. connect closes any
	 * earlier GATT, so a second matching result handled before the scan stopped replaces the first
	 * connection.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			main.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Utility.writeLog(Log.DEBUG, TAG_DEBUG + "DEVICE DETECTED: "
							+ device.getName());
					btDeviceList.put(device.getAddress(), device);

					if (device.getName() != null
							&& (device.getName().startsWith("0805A") || device.getName().startsWith("1805A"))) {	
						// The raw device name is posted too; PressureHandler only logs it.
						sendMsg(device.getName());
						stopScan();
						sendMsg(STOPSCAN);
						// a name starting with "0" is an already paired device
						if (device.getName().substring(0,1).equals("0")) {
							Utility.writeLog(Log.DEBUG, TAG_DEBUG + "PASSWORD FOUND");
							// A paired device cannot be measured without a password, so the
							// listener is asked to rescan.
							if(password.equals("")){
								sendMsg(PLEASESCAN);
								return;
							}
							connect(device);
						}
						// A "1"-prefixed device is connected whether or not a password is set;
						// what happens next depends on the indications it sends.
						if(device.getName().substring(0,1).equals("1")){
							Utility.writeLog(Log.WARN, TAG_DEBUG + "DEVICE NOT PAIRED");
							sendMsg("DEVICE NOT PAIRED");
							connect(device);
						}
					} else {
						sendMsg("DEVICE NOT FOUND");
					}
				}
			});

		}
	};

	/**
	 * Closes any previous client first, so only one GATT connection is held. autoConnect is false,
	 * so this is a direct connection attempt.
	 */
	public void connect(BluetoothDevice btDevice) {
		if (btGatt != null) {
			btGatt.disconnect();
			btGatt.close();
			btGatt = null;
		}
		btGatt = btDevice.connectGatt(main, false, btleGattCallback);
		stopScan();
	}

	/**
	 * The address must be one reported by an earlier scan of this manager, because the device
	 * comes from btDeviceList.
	 */
	public void connect(String address) {
		BluetoothDevice btDevice = btDeviceList.get(address);
		connect(btDevice);
		sendMsg("CONNECT");
		
	}

	public boolean isScanning() {
		return this.scanning;
	}

	/**
	 * Needs a prior connect; results arrive in onServicesDiscovered.
	 */
	public void discoverServices() {
		btGatt.discoverServices();
	}

 /**
  * getServices is empty until discovery has completed, so this logs nothing before then.
  */
 public void listCharacteristics() {
     List<BluetoothGattService> services = btGatt.getServices();
     for (BluetoothGattService service : services) {
         List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
         for (BluetoothGattCharacteristic characteristic : characteristics) {
             String msg = characteristic.getUuid().toString();
             Utility.writeLog(Log.DEBUG, TAG_DEBUG + "Characteristic: " + msg);
         }
     }
 }
 
	/**
	 * Setting btGatt to null makes writeCharacteristic and setCharacteristicNotification return
	 * early until the next connect.
	 */
	public void disconnect() {
		if (btGatt != null) {
			btGatt.disconnect();
			btGatt.close();
			btGatt = null;
		}
	}

	/**
	 * Enabling sets the local flag and writes the CCC descriptor; that write completes later in
	 * onDescriptorWrite. Calls in this class pass "indication", which takes the indication value.
	 * Disabling for "indication" only clears the local flag; any other way also writes the disable
	 * value. The characteristic must carry the 2902 descriptor.
	 */
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled,
			String way) {
		if (btAdapter == null || btGatt == null) {
			Utility.writeLog(Log.DEBUG, TAG_DEBUG + "Bluetooth not initialized");
			return;
		}
		byte[] val;
		if(enabled){
			if(way=="notification")
				val = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
			else
				val = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
			btGatt.setCharacteristicNotification(characteristic, enabled);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
			descriptor.setValue(val);
			btGatt.writeDescriptor(descriptor);		
		}
		else{
			if(way=="indication")
				btGatt.setCharacteristicNotification(characteristic, enabled);
			else{
				val = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
				btGatt.setCharacteristicNotification(characteristic, enabled);
				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
				descriptor.setValue(val);
				btGatt.writeDescriptor(descriptor);
			}
			btGatt.setCharacteristicNotification(characteristic, enabled);
		}
	  }

	/**
	 * Masking with 0xff stops sign extension, so (byte) 0xA0 gives "a0" rather than "ffffffa0".
	 * Output is lowercase, which the "a0", "a1" and "83" prefix checks depend on.
	 */
	public String byteArrayToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Callbacks run on a Bluetooth binder thread, not the UI thread, and share password, pairing,
	 * contop, xor and pendingWrites.
	 */
	private final BluetoothGattCallback btleGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			final String msg = "Connection state changed: " + status + " > "
					+ newState;
			Utility.writeLog(Log.DEBUG, TAG_DEBUG + msg);
			if (newState == BluetoothGatt.STATE_CONNECTED) {
				Utility.writeLog(Log.DEBUG, TAG_DEBUG
						+ "CONNECTED TO GATT SERVER - attempt to start service discovery");
				// CONNECTED is posted before discovery starts, so the listener hears of the
				// connection first.
				sendMsg(CONNECTED);
				btGatt.discoverServices();
			} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
				Utility.writeLog(Log.DEBUG, TAG_DEBUG
						+ "DISCONNECTED FROM GATT SERVER");
				// The client is not closed here; it stays in btGatt until connect, disconnect or
				// reset.
				sendMsg(DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

			final String msg = "Service discovered: " + status;
			Utility.writeLog(Log.DEBUG, TAG_DEBUG + msg);
			// Cleared first so that a failed discovery leaves nothing subscribed.
			mainService = null;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Utility.writeLog(Log.DEBUG, TAG_DEBUG
						+ "onServicesDiscovered received: " + status);
				sendMsg("SERVICE DISCOVERED");
				List<BluetoothGattService> serviceList = btGatt.getServices();
				for (int i = 0; i < serviceList.size(); i++) {
					Utility.writeLog(Log.DEBUG, TAG_DEBUG + "SERVICE:"
							+ serviceList.get(i).getUuid().toString());
					// A full UUID string such as "00007889-..." holds the 16-bit value at index 4,
					// so "> 0" finds it. If both services appear, the later one in the list wins.
					if (serviceList.get(i).getUuid().toString().indexOf("7889") > 0) {
						sendMsg("SERVICE FOUND 7889");
						mainService = serviceList.get(i);
					}

					if (serviceList.get(i).getUuid().toString().indexOf("7809") > 0) {
						sendMsg("SERVICE FOUND 7809");
						mainService = serviceList.get(i);

					}
				}

				if (mainService != null) {
					BluetoothGattCharacteristic c = mainService
							.getCharacteristic(UUID.fromString(resultUuid));
					// Only the result indication is enabled here. The pairing characteristic is
					// subscribed from onDescriptorWrite once this descriptor write completes,
					// because a GATT client runs one operation at a time. pairingIndicationPending
					// marks that pending second step.
					setCharacteristicNotification(c, true, "indication");
					writeCharacteristic = mainService
							.getCharacteristic(UUID.fromString(writeUuid));
					pairingIndicationPending = true;
				}
			}

		}

		@Override
		@SuppressLint("SimpleDateFormat")
		public void onCharacteristicChanged(BluetoothGatt gatt,
				final BluetoothGattCharacteristic characteristic) {

			
			final String msg = "Characteristic changed: "
					+ characteristic.getUuid().toString();
			Utility.writeLog(Log.DEBUG, TAG_DEBUG + msg);

			String uuid = characteristic.getUuid().toString();
			byte[] data = characteristic.getValue();
			if (data == null) {
				return;
			}
            String hexa=byteArrayToHex(data);

			// The UUID string has "8a91" at index 4. Results are not parsed here; the hex is
			// passed to PressureHandler.
			if (uuid.indexOf("8a91") > 0) {
				Utility.writeLog(Log.DEBUG, TAG_DEBUG + "ref: "
						+ byteArrayToHex(data) + "\n");
				sendMsg(RESULT+":"+(byteArrayToHex(data)));
			}

			else if (uuid.indexOf("8a82") > 0 && hexa.length() >= 2) {
				// Bytes 1 to 4 become the password, so "a012345678" stores "12345678". contop is
				// reset so the "83" count starts fresh.
				if (hexa.length() >= 10 && hexa.substring(0,2).equals("a0")) {
					password = hexa.substring(2, 10);
					Utility.writeLog(Log.DEBUG, TAG_DEBUG + "PASSWORD RECEIVED\n");
					sendMsg(PASSWORD+":"+password);
					
					pairing = true;
					contop = 0;

					writeCharacteristic(writeCharacteristic, "21407BE10A");
	
					}

				else if (pairing && hexa.length() >= 10 && hexa.substring(0,
							2).equals("a1")) {
						String nume = hexa.substring(2, 10);
						
						// the device expects the received number xor-ed with the password
						BigInteger nume_big = new BigInteger(nume, 16);
						// The password is the one stored from the "a0" indication in this session,
						// since pairing is set only there.
						BigInteger password_big = new BigInteger(password, 16);
						BigInteger res = nume_big.xor(password_big);
						
						// The reply is "20" plus the xor as eight hex digits. Challenge "12345678"
						// with password "0000ffff" gives "201234a987".
						String xoro_string = String.format("%08x", res);

						String comando = "20" + xoro_string;
						Utility.writeLog(Log.DEBUG, TAG_DEBUG + "write on:  "+writeCharacteristic.getUuid().toString());
						writeCharacteristic(writeCharacteristic, comando);


						Utility.writeLog(Log.DEBUG, TAG_DEBUG + "scrivo  xor "+ comando);
						Utility.writeLog(
								Log.DEBUG,
								TAG_DEBUG + " xor :  "
										+ comando
										+ "\n");
						// Cleared so any later "a1" with a password takes the measuring branch
						// below.
						pairing = false;
					}

					else if (hexa.substring(0,
							2).equals("83")) {
						contop += 1;
						if (contop == 2) {

							Utility.writeLog(Log.DEBUG, TAG_DEBUG + "Ricevuto secondo utente");
							// Written in this order: the user record, the time command, then "22",
							// each once the previous write has completed (onCharacteristicWrite).
							// PAIRED is posted with the password once the first write is issued.
							pendingWrites.add("0301736b7920202020202020202020202020");
							
							// Seconds since 2010-01-01 00:00:00 local time, as eight hex digits in
							// little-endian order after "02". Seconds 0x1a2b3c4d give "1a2b3c4d",
							// then "024d3c2b1a".
							String startdate = "2010-01-01 00:00:00";

							SimpleDateFormat dateFormat = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							dateFormat.setTimeZone(TimeZone.getDefault());
							Date currentDate = new Date();
							Date oldDate = null;
							try {
								oldDate = dateFormat.parse(startdate);
							} catch (Exception e) {
								e.printStackTrace();
							}
							long diff = currentDate.getTime()
									- oldDate.getTime();
							long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
							StringBuilder sb = new StringBuilder();
							sb.append(Long.toHexString(seconds));
							while (sb.length() < 8)
								sb.insert(0, '0');
							String hexat = sb.toString();
							String comando = "02"+ reverseHex(hexat);
							
							pendingWrites.add(comando);
							pendingWrites.add("22");
							// poll removes the user record for this write; the other two stay
							// queued.
							writeCharacteristic(
									writeCharacteristic, pendingWrites.poll());
							
							Utility.writeLog(Log.DEBUG, TAG_DEBUG + "Pairing completato");
							
							// PressureHandler strips "PAIRED:" and hands the rest to the pairing
							// listener.
							sendMsg(PAIRED+":"+password);
	
						}
					} else if (hexa.length() >= 10 && password.length() > 0
							&& hexa.substring(0, 2).equals("a1")) {
						sendMsg(MEASURING);
						String nume = hexa.substring(2, 10);
						BigInteger nume_big = new BigInteger(nume, 16);
						BigInteger password_big = new BigInteger(
								password, 16);
						BigInteger res = nume_big.xor(password_big);
						String xoro_string = String.format("%08x", res);

						String comando = "20" + xoro_string;
						writeCharacteristic(writeCharacteristic, comando);
						// Set after issuing the write; the write's completion callback reads it.
						xor = true;
					}
			}

				}

		// Runs for every completed write, whatever its status. When xor is set, it sends the time
		// command and records startMeasureTime; then it sends the next queued write, if any.
		@SuppressLint("SimpleDateFormat")
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (xor) {
				String startdate = "2010-01-01 00:00:00";

				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				dateFormat.setTimeZone(TimeZone.getDefault());
				Date currentDate = new Date();
				Date oldDate = null;
				try {
					oldDate = dateFormat.parse(startdate);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Utility.writeLog(Log.DEBUG, TAG_DEBUG + "CURRENT DATE: " + currentDate);
				Utility.writeLog(Log.DEBUG, TAG_DEBUG + "OLD DATE: " + oldDate);
				
				long diff = currentDate.getTime() - oldDate.getTime();
				long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
				// Later compared with each result's device timestamp, and used by getStartDate.
				startMeasureTime = TimeUnit.MILLISECONDS.toSeconds(diff);
				
				StringBuilder sb = new StringBuilder();
				sb.append(Long.toHexString(seconds));
				while (sb.length() < 8)
					sb.insert(0, '0');
				String hexat = sb.toString();
				
				try {
					// Blocks the GATT callback thread for 100 ms before the time command is
					// written.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				String command = "02"+ reverseHex(hexat);
		
				writeCharacteristic(
						writeCharacteristic, command);
				sendMsg("XOR");
				xor = false;

			}
			// One queued write per completion: in pairing, the first completion sends the time
			// command, the second sends "22" and the third finds the queue empty.
			String next = pendingWrites.poll();
			if (next != null)
				writeCharacteristic(writeCharacteristic, next);
		}
		
		// A failed descriptor write is ignored and leaves pairingIndicationPending set, so the
		// next successful descriptor write does the pairing subscription instead.
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if(status==BluetoothGatt.GATT_SUCCESS) {
				String uuid = descriptor.getUuid().toString();
				Utility.writeLog(Log.DEBUG, TAG_DEBUG + "DESCRIPTOR CHANGED: "
						+ uuid);
				// Runs once per discovery. Clearing pairingIndicationPending stops the pairing
				// descriptor's own completion from subscribing again.
				if (pairingIndicationPending) {
					BluetoothGattCharacteristic c = mainService
							.getCharacteristic(UUID.fromString(pairingUuid));
					setCharacteristicNotification(c, true, "indication");
					pairingIndicationPending = false;
					// MEASURING reaches the listener once both subscriptions have been requested.
					sendMsg(MEASURING);
				}
			}
		}

	};

	/**
	 * Closes the client and fetches the manager and adapter again. Scan state, password and
	 * listeners are kept. Blocks the caller for 200 ms.
	 */
	public void reset() {
		if (btGatt != null) {
			btGatt.disconnect();
			btGatt.close();
			btGatt = null;
		}
		if (btAdapter != null)
			btAdapter = null;
		if (btManager != null) {
			btManager = null;
			btManager = (BluetoothManager) main
					.getSystemService(Context.BLUETOOTH_SERVICE);
			btAdapter = btManager.getAdapter();
		}
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The boolean from writeCharacteristic is only logged; false means the write was not started,
	 * for example while another GATT operation is in progress.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic,
			String text) {
		if (btAdapter == null || btGatt == null) {
			Utility.writeLog(Log.DEBUG, TAG_DEBUG + "Bluetooth not initialized");
			return;
		}

		byte[] data = hexStringToByteArray(text);
		characteristic.setValue(data);
		boolean status = btGatt.writeCharacteristic(characteristic);
		Utility.writeLog(Log.DEBUG, TAG_DEBUG + "Write Characteristic Status: " + status);

	}

	/**
	 * Two hex digits per byte, either case, so "22" gives {0x22}. An odd trailing digit is
	 * dropped: "02abc" gives {0x02, 0xab}.
	 */
	private byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i + 1 < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	// reverses the byte order of a hex string (little endian)
	private String reverseHex(String num) {

		// Each pair is reversed, then the whole string, which restores the digit order inside
		// pairs: "1a2b3c4d" gives "a1b2c3d4", then "4d3c2b1a". An odd trailing digit is dropped.
		StringBuilder out = new StringBuilder();
		for (int i = 0; i <= num.length() - 2; i += 2) {
			StringBuilder hex = new StringBuilder(num.substring(i, i + 2));
			out.append(hex.reverse());
		}
		return out.reverse().toString();

	}

	/**
	 * Tags are checked in two groups: the first ifs are independent, then one else-if chain picks
	 * at most one of the rest.
	 */
	@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
	private class PressureHandler extends Handler {

		@Override
		public void handleMessage(android.os.Message msg) {

			String aResponse = msg.getData().getString("MSG");
			// For PASSWORD and PAIRED only the tag is logged, so the password after the colon does
			// not reach the log.
			Utility.writeLog(Log.DEBUG, TAG_DEBUG + "PressureTranstekHandler MSG: "
					+ (aResponse.startsWith(PASSWORD) ? PASSWORD
							: aResponse.startsWith(PAIRED) ? PAIRED : aResponse));

			if ((aResponse.indexOf(PASSWORD) >= 0)) {
				
			}
			
			// The substring after "PAIRED:" is the password.
			if (aResponse.startsWith(PAIRED)) {
				if (pHandler != null)
					pHandler.paired(aResponse.substring(PAIRED.length()+1));
				stopScan();
			}
			
			if (aResponse.equals(CONNECTED)) {
				if (mHandler != null)
					mHandler.connected();
			}
			
			if (aResponse.equals(MEASURING)) {
				if (mHandler != null)
					mHandler.measuring();
			}
			
			if(aResponse.equals(STOPSCAN)){
				if (mHandler != null)
					mHandler.stopScan();
			}
			else if(aResponse.equals(PLEASESCAN)){
				if (mHandler != null)
					mHandler.pleasescan();
			}
			else if(aResponse.equals(SCANNING)){
				if (mHandler != null)
					mHandler.scanning();
			}
			
			else if (aResponse.equals(DISCONNECTED)) {
				if (mHandler != null)
					mHandler.disconnected();
			}
			
			else if (aResponse.indexOf(RESULT) >=0) {
				// The hex of the indication must have at least 30 digits (15 bytes), and digits 26
				// to 29 must be decimal, or the result is dropped.
				String strdata = aResponse.substring(RESULT.length()+1);
				if (strdata.length() < 30
						|| !strdata.substring(26, 30).matches("[0-9]+")) {
					return;
				}
				// Little-endian 16-bit value from bytes 1 and 2: "7800" gives 0x78 + 0x00 * 256 =
				// 120.
				int sistolica = Integer.parseInt(
						strdata.substring(2, 4), 16)
						+ Integer.parseInt(
								strdata.substring(4, 6), 16)
				* 256;

				int diastolica = Integer.parseInt(
						strdata.substring(6, 8), 16)
						+ Integer.parseInt(
								strdata.substring(8, 10), 16)
								* 256;

				// Bytes 7 to 10 form a little-endian timestamp in seconds since the 2010 start.
				int du1 = Integer.parseInt(
						strdata.substring(14, 16), 16);
				int du2 = Integer.parseInt(
						strdata.substring(16, 18), 16)
						* 256;
				int du3 = Integer.parseInt(
						strdata.substring(18, 20), 16)
						* (int) Math.pow(256, 2);
				int du4 = Integer.parseInt(
						strdata.substring(20, 22), 16)
						* (int) Math.pow(256, 3);

				long seconds = du1 + du2 + du3 + du4;
				endMeasureTime = du1 + du2 + du3 + du4;

				int frecuencia = Integer.parseInt(
						strdata.substring(22, 24), 16)
						+ Integer.parseInt(
								strdata.substring(24, 26), 16)
								* 256;
				// These digits are read as decimal, not hex, plus one: "00" gives 1.
				int usero = Integer.parseInt(
						strdata.substring(26, 28)) + 1;
				// Shift binds tighter than &, so this is bit 2 of the decimal value: "04" gives 1,
				// "00" gives 0.
				int ritmo = Integer.parseInt(
						strdata.substring(28, 30)) >> 2 & 1;

				String startdate = "2010-01-01 00:00:00";

				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				df.setTimeZone(TimeZone.getDefault());
				Date calcdate = null;
				try {
					Date oldDate = df.parse(startdate);
					long oldTimeInMs = oldDate.getTime();
					calcdate = new Date(oldTimeInMs + (seconds * 1000));
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (mHandler != null) {
					// measurements taken before the current session are history
					if(endMeasureTime>startMeasureTime){
						mHandler.result(sistolica, diastolica,
							frecuencia, ritmo, usero, calcdate);
						Utility.writeLog(Log.DEBUG, TAG_DEBUG + "Ricevuto risultato Misurazione ATTUALE");
					}
					else{
						mHandler.history(sistolica, diastolica,
								frecuencia, ritmo, usero, calcdate);
						Utility.writeLog(Log.DEBUG, TAG_DEBUG + "Ricevuto risultato Misurazione OFFLINE");
					}
				}
			}
			
		}
	}
	
	/**
	 * Wraps the text in a Bundle under "MSG" and queues it, so listeners are called on the
	 * handler's thread in posting order. An empty string is dropped.
	 */
	private void sendMsg(String msg){
		if(msg.equals(null) || msg.equals(""))
			return;
		else{
			android.os.Message msgObj = msgHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("MSG",msg);
			msgObj.setData(b);
			msgHandler.sendMessage(msgObj);
		}
	}

	@SuppressLint("SimpleDateFormat")
	public Date getStartDate(){
		String startdate = "2010-01-01 00:00:00";

		SimpleDateFormat df = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getDefault());
		Date calcdate = null;
		try {
			Date oldDate = df.parse(startdate);
			long oldTimeInMs = oldDate.getTime();
			calcdate = new Date(oldTimeInMs + (startMeasureTime * 1000));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return calcdate;
	}
	
}
