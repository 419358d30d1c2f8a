/*
 * Connects over Bluetooth to a bonded device named PC_300SNT, sends command frames built by
 * PC300SendMessage and turns incoming frames into calls on the app's listeners.
 * BluetoothCommService reports events as Handler messages to BCSHandler. A connected state
 * triggers a product ID request, and read bytes go to PC300ParseMessage, which calls back into
 * this class through IPC300MessageListener. Those callbacks log and forward to the general
 * listener and to the one measurement listener that was supplied. The product ID reply starts
 * KeepAliveRunnable, which requests version and battery level every two seconds until its suspend
 * flag is raised, as on disconnect.
 */
package it.torvaren.android.hkhealth.core.util.pc300;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import it.torvaren.android.hkhealth.core.util.Utility;
import it.torvaren.android.hkhealth.core.util.pc300.interfaces.IPC300ECGListener;
import it.torvaren.android.hkhealth.core.util.pc300.interfaces.IPC300GeneralListener;
import it.torvaren.android.hkhealth.core.util.pc300.interfaces.IPC300GlucoseListener;
import it.torvaren.android.hkhealth.core.util.pc300.interfaces.IPC300PressureListener;
import it.torvaren.android.lib.bt.commservice.BluetoothCommService;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PC300Manager implements IPC300MessageListener {
    private BluetoothCommService mConnService = null;

    /**
     * Static, so it is shared by all instances and fetched once when the class loads.
     */
    private static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Created before mConnService because the service is handed this handler to post its state,
     * read and error messages.
     */
    private BCSHandler mHandler;

    private PC300ParseMessage parser;

    /**
     * Set by connect() from the bonded device list and never cleared, so a later connect() reuses
     * the last address found.
     */
    private String macAddress;

    private boolean debug;

    private IPC300GeneralListener generalListener;

    private IPC300PressureListener pressureListener;
    private IPC300GlucoseListener glucoseListener;
    private IPC300ECGListener ecgListener;

    //Heart beat runnable
    private Thread keepAliveThread;
    /**
     * Null until the first product ID reply arrives; every command method checks it, so commands
     * can also be sent before the keep-alive has started.
     */
    private KeepAliveRunnable kar;

    /**
     * Only the listener kind passed to the chosen constructor is set; the other two stay null, and
     * frames of the other kinds reach no listener.
     */
    public PC300Manager(Context context, IPC300GeneralListener gl,
                        IPC300PressureListener pl, boolean debug) throws NullPointerException {
        // A null general or pressure listener fails at once, before any Bluetooth object is
        // created.
        if (gl == null || pl == null) throw new NullPointerException();
        generalListener = gl;
        pressureListener = pl;
        this.debug = debug;
        init(context);
    }

    public PC300Manager(Context context, IPC300GeneralListener gl,
                        IPC300GlucoseListener bgl, boolean debug) throws NullPointerException {
        if (gl == null || bgl == null) throw new NullPointerException();
        generalListener = gl;
        glucoseListener = bgl;
        this.debug = debug;
        init(context);
    }

    public PC300Manager(Context context, IPC300GeneralListener gl,
                        IPC300ECGListener ecgl, boolean debug) throws NullPointerException {
        if (gl == null || ecgl == null) throw new NullPointerException();
        generalListener = gl;
        ecgListener = ecgl;
        this.debug = debug;
        init(context);
    }

    private void init(Context context) {
        // The handler binds to the Looper of the thread running the constructor, so Bluetooth
        // events and parser callbacks run on that thread.
        mHandler = new BCSHandler(this);
        // Initialize the BluetoothCommService to perform bluetooth connections
        mConnService = new BluetoothCommService(context, mHandler, debug);

        // The parser reports every decoded frame back to this instance.
        parser = new PC300ParseMessage(this);
    }

    /**
     * Connect to PC_300SNT
     */
    public void connect() {
        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        //Retrieve PC_300SNT MAC address
        for (Iterator<BluetoothDevice> iterator = pairedDevices.iterator(); iterator.hasNext(); ) {
            // Every bonded device is logged; if several are named PC_300SNT, the one iterated last
            // wins.
            BluetoothDevice bluetoothDevice = iterator.next();
            Utility.writeLog(Log.INFO, "Device name/address: " + bluetoothDevice.getName() + "/" + bluetoothDevice.getAddress());
            if ("PC_300SNT".equals(bluetoothDevice.getName())) {
                macAddress = bluetoothDevice.getAddress();
            }
        }

        // With no match now or earlier, error 17 goes straight to the general listener and no
        // connection is attempted.
        if (macAddress == null) {
            // MAC address not found
            generalListener.onError(17);
        } else {
            // Get the BluetoothDevice object
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(macAddress);

            // The outcome comes back asynchronously through BCSHandler, which calls onConnect or
            // onError.
            mConnService.connect(device);
        }
    }

    /**
     * Disconnect from PC_300SNT
     */
    public void disconnect() {
        // Only the service is stopped here; the keep-alive flag is raised in onDisconnect, when a
        // state message with arg1 0 arrives.
        mConnService.stop();
    }

    /**
     * Start pressure measurement
     */
    public void startPressureMeasure() {
        // The keep-alive suspend flag is raised around the write and cleared after it, and
        // clearing also schedules a delayed clear (see setSuspend). The same wrapping is used by
        // the five command methods below and by requestTimeSync.
        if (kar != null)
            kar.setSuspend(true);
        mConnService.write(PC300SendMessage.startBloodPressureMeasurement());
        if (kar != null)
            kar.setSuspend(false);
    }

    /**
     * Stop pressure measurement after start
     */
    public void stopPressureMeasure() {
        if (kar != null)
            kar.setSuspend(true);
        mConnService.write(PC300SendMessage.stopBloodPressureMeasurement());
        if (kar != null)
            kar.setSuspend(false);
    }

    /**
     * Get ECG version info
     */
    public void getECGVersion() {
        if (kar != null)
            kar.setSuspend(true);
        mConnService.write(PC300SendMessage.getECGVersion());
        if (kar != null)
            kar.setSuspend(false);
    }

    /**
     * Get ECG working state
     */
    public void getECGWorkingState() {
        if (kar != null)
            kar.setSuspend(true);
        mConnService.write(PC300SendMessage.getECGWorkingState());
        if (kar != null)
            kar.setSuspend(false);
    }

    /**
     * Start ECG measurement
     */
    public void startECGMeasurement() {
        if (kar != null)
            kar.setSuspend(true);
        mConnService.write(PC300SendMessage.startECGMeasurement());
        if (kar != null)
            kar.setSuspend(false);
    }

    /**
     * Stop ECG measurement
     */
    public void stopECGMeasurement() {
        if (kar != null)
            kar.setSuspend(true);
        mConnService.write(PC300SendMessage.stopECGMeasurement());
        if (kar != null)
            kar.setSuspend(false);
    }

    @Override
    public void onWrongMessage(String description) {
        // Rejected frames (this and the next two callbacks) are only logged; no app listener hears
        // about them.
        Utility.writeLog(Log.INFO, "onWrongMessage: " + description);
    }

    @Override
    public void onUnknownMessage() {
        Utility.writeLog(Log.INFO, "onUnknownMessage");
    }

    @Override
    public void onWrongChecksum() {
        Utility.writeLog(Log.INFO, "onWrongChecksum");
    }

    @Override
    public void productID(String description) {
        Utility.writeLog(Log.INFO, "productID: " + description);
        //Starting heart beat runnable
        kar = new KeepAliveRunnable();
        kar.setSuspend(false);
        keepAliveThread = new Thread(kar);
        keepAliveThread.start();

        // The app is told it is connected only here, after the device answered the product ID
        // request, not when the Bluetooth link came up.
        generalListener.connected();
    }

    @Override
    public void versionBatteryLevel(String softwareVersion, String hwVersion, int batteryLevel) {
        Utility.writeLog(Log.INFO, "versionBatteryLevel: " + softwareVersion + "/" + hwVersion + "/" + batteryLevel);
        // Only the battery level is forwarded; the version strings are just logged.
        generalListener.batteryLevel(batteryLevel);
    }

    @Override
    public void requestTimeSync() {
        Utility.writeLog(Log.INFO, "requestTimeSync");
        if (kar != null)
            kar.setSuspend(true);
        // The reply carries the phone's local date and time at the moment this line runs.
        mConnService.write(PC300SendMessage.timeSyncResponse());

        if (kar != null)
            kar.setSuspend(false);
    }

    @Override
    public void onStandby() {
        Utility.writeLog(Log.INFO, "onStandby");
        // The link is stopped before the app is told about standby.
        mConnService.stop();
        generalListener.onStandby();
    }

    @Override
    public void onBloodPressureStartingMeasurement() {
        Utility.writeLog(Log.INFO, "onBloodPressureStartingMeasurement");
        // pressureListener is null unless the pressure constructor was used, so the frame is then
        // dropped; the glucose and ECG callbacks below guard their listeners the same way.
        if (pressureListener != null)
            pressureListener.onStartingBloodPressureMeasurement();
    }

    @Override
    public void onBloodPressureStoppingMeasurement() {
        Utility.writeLog(Log.INFO, "onBloodPressureStoppingMeasurement");
        if (pressureListener != null)
            pressureListener.onStoppingBloodPressureMeasurement();
    }

    @Override
    public void onPressurePulseBeat(boolean pulse, int pressure) {
        Utility.writeLog(Log.INFO, "onPressurePulseBeat: " + pressure + "/" + pulse);
        if (pressureListener != null)
            pressureListener.onPressurePulseBeat(pulse, pressure);
    }

    @Override
    public void onBloodPressureMeasurementSuccess(int sis, int map, int dia, int pulseRate, boolean arhythmiaDetected) {
        Utility.writeLog(Log.INFO, "onBloodPressureMeasurementSuccess: " +
                sis + "/" + map + "/" + dia + "/" + pulseRate + "/" + arhythmiaDetected);
        if (pressureListener != null)
            pressureListener.onBloodPressureMeasurementSuccess(sis, map, dia, pulseRate, arhythmiaDetected);
    }

    @Override
    public void onBloodPressureMeasurementFail(int errorCode) {
        Utility.writeLog(Log.INFO, "onBloodPressureMeasurementFail: " + errorCode);
        if (pressureListener != null)
            pressureListener.onBloodPressureMeasurementFail(errorCode);
    }

    @Override
    public void onBloodGlucoseResult(int bgValue, PC300BloodGlucoseStatus status) {
        if (glucoseListener != null)
            glucoseListener.onBloodGlucoseResult(bgValue, bgValue * 18, status);
    }

    @Override
    public void onECGversionInfo(String softwareVersion, String hwVersion) {
        Utility.writeLog(Log.INFO, "onECGversionInfo");
        if (ecgListener != null)
            ecgListener.onECGversionInfo(softwareVersion, hwVersion);
    }

    @Override
    public void onECGworkingState(boolean isMeasuring, boolean supportECGmeasurement) {
        Utility.writeLog(Log.INFO, "onECGworkingState");
        if (ecgListener != null)
            ecgListener.onECGworkingState(isMeasuring, supportECGmeasurement);
    }

    @Override
    public void onECGStartingMeasurement() {
        Utility.writeLog(Log.INFO, "onECGStartingMeasurement");
        if (ecgListener != null)
            ecgListener.onECGStartingMeasurement();
    }

    @Override
    public void onECGStoppingMeasurement() {
        Utility.writeLog(Log.INFO, "onECGStoppingMeasurement");
        if (ecgListener != null)
            ecgListener.onECGStoppingMeasurement();
    }

    @Override
    public void onECGWaveformAcquire(int frameNumber, boolean leadOff) {
        Utility.writeLog(Log.INFO, "onECGWaveformAcquire");
        if (ecgListener != null)
            ecgListener.onECGWaveformAcquire(frameNumber, leadOff);
    }

    @Override
    public void onECGResult(int resultCode, int pulseRate, List<Integer> ecgData) {
        Utility.writeLog(Log.INFO, "onECGResult");
        if (ecgListener != null)
            ecgListener.onECGResult(resultCode, pulseRate, ecgData);
    }

    /**
     * Error notify
     */
    public void onError(int errCode) {
        Utility.writeLog(Log.INFO, "onError: " + errCode);
        // Reached only for error messages from the comm service; the not-found error in connect()
        // goes to the general listener directly and skips this log.
        generalListener.onError(errCode);
    }

    /**
     * Connecting
     */
    public void onConnecting() {
        generalListener.onConnecting();
    }

    /**
     * Connect
     */
    public void onConnect() {
        // The product ID reply drives productID(), which starts the keep-alive and reports
        // connected.
        mConnService.write(PC300SendMessage.getProductID());
    }

    /**
     * Disconnect
     */
    public void onDisconnect() {
        // Raising the flag also removes any pending delayed clear, so the keep-alive loop ends
        // after its current sleep and write; kar itself is kept.
        if (kar != null) kar.setSuspend(true);
        generalListener.disconnected();
    }

    /**
     * Class to handle Bluetooth Connection media messages from the Service
     */
    private static class BCSHandler extends Handler {
        /**
         * A weak reference lets the manager be garbage-collected while messages are still queued;
         * messages arriving after that are dropped.
         */
        private final WeakReference<PC300Manager> mService;

        public BCSHandler(PC300Manager service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            PC300Manager service = mService.get();
            if (service != null) {
                switch (msg.what) {
                    // arg1 carries the new connection state: 3 leads to onConnect, 2 to
                    // onConnecting and 0 to onDisconnect, and any other value is only logged.
                    case 1:
                        // State change
                        Utility.writeLog(Log.INFO, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                        switch (msg.arg1) {
                            case 3:
                                service.onConnect();
                                break;
                            case 2:
                                service.onConnecting();
                                break;
                            case 0:
                                service.onDisconnect();
                                break;
                        }
                        break;
                    case 2:
                        // Read
                        byte[] readBuf = (byte[]) msg.obj;
                        Utility.writeLog(Log.INFO, "MESSAGE_READ: " + Utility.bytesToHex(readBuf, msg.arg1));
                        service.parser.parseMessage(readBuf, msg.arg1);
                        break;
                    case 5:
                        // Error
                        int errCode = msg.getData().getInt("err_code");
                        service.onError(errCode);
                        break;
                }
            }
        }
    }

    /**
     * Runs on its own Thread. The volatile flag is written from the handler thread (commands,
     * disconnect, delayed clear) and read by the loop.
     */
    private class KeepAliveRunnable implements Runnable {
        private volatile boolean suspend;

        /**
         * Built inside productID(), which runs on BCSHandler's thread via the parser, so the
         * delayed clear r also runs there.
         */
        Handler h = new Handler();
        private Runnable r = new Runnable() {

            @Override
            public void run() {
                suspend = false;
            }
        };

        public void setSuspend(boolean suspend) {
            this.suspend = suspend;
            Utility.writeLog(Log.INFO, "setSuspend: " + suspend);
            // Clearing the flag also posts r, which clears it again 500 ms later; raising it drops
            // a pending r, so a raise on disconnect stays.
            if (!suspend) {
                h.postDelayed(r, 500);
            } else {
                h.removeCallbacks(r);
            }
        }

        @Override
        public void run() {
            Utility.writeLog(Log.INFO, "BEGIN KeepAliveRunnable");
            // The flag is tested once per pass, before the 2-second sleep and the write. A raise
            // during the sleep still lets one more request go out, and once the loop exits the
            // thread ends and nothing here restarts it.
            while (!suspend) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // An interrupt is logged and reported to Mint but does not stop the loop; the
                    // request is still sent.
                    e.printStackTrace();
                    Mint.logEvent(getClass().getSimpleName() + " run " + e.getMessage(), MintLogLevel.Error);
                }
                mConnService.write(PC300SendMessage.getVersionBatteryLevel());

            }
        }

    }

}
