/*
 * Runs a Bluetooth pulse oximeter session. connect finds a bonded device by name and hands it to
 * BluetoothCommService, which posts state, error and read messages to BCSHandler. BCSHandler
 * routes them back to this manager, and read bytes go to OXY10ParseMessage, which calls this
 * manager through OXY10MessageListener. After connecting, the manager asks for version info, and
 * the version reply triggers the setup commands. Parameter packets have their voltage mapped to a
 * battery level before being passed on to the OXY10Listener.
 */
package it.torvaren.android.hkhealth.core.util.oxy10;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.torvaren.android.hkhealth.core.util.Utility;
import it.torvaren.android.lib.bt.commservice.BluetoothCommService;

import java.lang.ref.WeakReference;
import java.util.Set;

public class OXY10Manager implements OXY10MessageListener {

    // riferimento al BluetoothAdapter
    private static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    private BluetoothCommService mConnService = null;

    private OXY10Listener listener;
    private BCSHandler mHandler;
    private String macAddress;

    private OXY10ParseMessage parser;

    public OXY10Manager(Context context, OXY10Listener listener, boolean debug) {
        this.listener = listener;
        // creo l'handler per la classe BluetoothCommService
        this.mHandler = new BCSHandler(this);
        // inizializzo il BluetoothCommService
        this.mConnService = new BluetoothCommService(context, mHandler, debug);

        // The parser reports every decoded frame back to this manager.
        this.parser = new OXY10ParseMessage(this);
    }

    /**
     * Each call scans the bonded devices again and keeps the address of the last one named
     * "PC-60NW". The field is never cleared, so an address found by an earlier call stays in use
     * if the device is no longer found.
     */
    public void connect() {
        // rileggo l'indirizzo MAC ad ogni connessione
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        // If there are paired devices
        for (BluetoothDevice device : pairedDevices) {
            // log del nome e dell'indirizzo del device associato
            Utility.writeLog(Log.INFO, "Device name/address: " + device.getName() + "/" + device.getAddress());
            if ("PC-60NW".equals(device.getName())) {
                this.macAddress = device.getAddress();
            }
        }
        // controllo che sia presente il MAC indirizzo del device
        if (this.macAddress == null) {
            // Error code 1 reaches the listener when no matching bonded device has been seen.
            this.listener.onError(1);
        } else {
            // Get the BluetoothDevice object
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(this.macAddress);
            // Attempt to connect to the device
            mConnService.connect(device);
        }
    }

    public void disconnect() {
        this.mConnService.stop();
    }

    /**
     * Malformed frames, checksum errors and unknown frames are only logged, never forwarded to the
     * listener.
     */
    @Override
    public void onWrongChecksum() {
        Utility.writeLog(Log.INFO, "onWrongChecksum");
    }

    @Override
    public void onWrongMessage() {
        Utility.writeLog(Log.INFO, "onWrongMessage");
    }

    @Override
    public void onUnknownMessage() {
        Utility.writeLog(Log.INFO, "onUnknownMessage");
    }

    @Override
    public void onVersionInfo(String softwareVersion, String hardwareVersion, String productID) {
        Utility.writeLog(Log.INFO, "onVersionInfo: " + softwareVersion + " - " + hardwareVersion + " - " + productID);
        // attivo l'invio dei parametri, disattivo l'invio della forma d'onda e imposto l'heartbeat
        this.mConnService.write(OXY10SendMessage.enableActiveSendingParameter());
        this.mConnService.write(OXY10SendMessage.disableActiveSendingWaveform());
        this.mConnService.write(OXY10SendMessage.setHeartbeatPacketSendingRate());
    }

    @Override
    public void onSendingParameterRate(int sendingRate) {
        Utility.writeLog(Log.INFO, "onSendingParameterRate: " + sendingRate);
    }

    @Override
    public void onSendingWaveformRate(int sendingRate) {
        Utility.writeLog(Log.INFO, "onSendingWaveformRate: " + sendingRate);
    }

    @Override
    public void onHeartbeatPacketSendingRate(int sendingRate) {
        Utility.writeLog(Log.INFO, "onHeartbeatPacketSendingRate: " + sendingRate);
    }

    @Override
    public void onParameterPacket(int spo2, int pulseRate, float pi, boolean fingerOut, boolean pulseSearch, boolean probeFault, int voltage) {
        Utility.writeLog(Log.INFO, "onParameterPacket spo2:" + spo2);
        Utility.writeLog(Log.INFO, "onParameterPacket pulseRate:" + pulseRate);
        Utility.writeLog(Log.INFO, "onParameterPacket pi:" + pi);
        Utility.writeLog(Log.INFO, "onParameterPacket fingerOut:" + fingerOut);
        Utility.writeLog(Log.INFO, "onParameterPacket pulseSearch:" + pulseSearch);
        Utility.writeLog(Log.INFO, "onParameterPacket probeFault:" + probeFault);
        Utility.writeLog(Log.INFO, "onParameterPacket voltage:" + voltage);
        // The raw 5-bit voltage (0 to 31) maps as follows: above 28 gives 100, 26 to 28 gives 66,
        // 23 to 25 gives 33, and anything else gives 10. For example, 27 gives 66.
        int batteryLevel = 10;
        if (voltage > 28) {
            batteryLevel = 100;
        } else if (voltage > 25) {
            batteryLevel = 66;
        } else if (voltage > 22) {
            batteryLevel = 33;
        }
        this.listener.onParameterPacket(spo2,pulseRate,pi,fingerOut,pulseSearch,probeFault,batteryLevel);
    }

    public void onError(int errCode) {
        this.listener.onError(errCode);
    }

    public void onConnecting() {
        this.listener.onConnecting();
    }

    public void onConnect() {
        this.listener.connected();
        // Asking for the version starts the exchange that ends in onVersionInfo sending the setup
        // commands.
        mConnService.write(OXY10SendMessage.getVersionInfo());
    }

    public void onDisconnect() {
        this.listener.disconnected();
    }

    // handler dedicato alla ricezione del messaggi dal BluetoothCommService
    private static class BCSHandler extends Handler {
        private final WeakReference<OXY10Manager> mService;

        public BCSHandler(OXY10Manager service) {
            mService = new WeakReference<OXY10Manager>(service);
        }
        @Override
        public void handleMessage(Message msg) {
            OXY10Manager service = mService.get();
            // Messages that arrive after the manager has been collected are dropped.
            if (service != null) {
                switch(msg.what) {
                    // What 5 carries is the error code in the data Bundle, 1 carries the new state
                    // in arg1 (3 connected, 2 connecting, 0 disconnected), and 2 carries the read
                    // bytes in obj with their count in arg1.
                    case 5:
                        service.onError(msg.getData().getInt("err_code"));
                        break;
                    case 1:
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
                            default:
                                break;
                        }
                        break;
                    case 2:
                        byte[] readBuf = (byte[])msg.obj;
                        // Only the first arg1 bytes of the buffer are valid, which is why the
                        // count is passed with the array.
                        service.parser.parseMessage(readBuf, msg.arg1);
                        break;
                }
            }
        }
    }
}
