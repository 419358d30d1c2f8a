/*
 * Builds the same measuring page on the com.lifesense.ble SDK instead of TranstekBLEManager.
 * onActivityCreated initialises an LsBleManager and builds a ReceiveDataCallback. Each onResume
 * clears the reading list, stops the receive service, adds the paired devices read through
 * PairedDeviceInfo, and starts the service again with that callback; onPause stops it. Connection
 * changes in the callback go through a Handler to setStatus. Each blood pressure reading is
 * rounded, made into a Pressure record, sent with checkSendData and shown in a new dialog on the
 * UI thread.
 */
package it.torvaren.android.hkhealth.ui.pressure.gimatranstek;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lifesense.ble.DeviceConnectState;
import com.lifesense.ble.LsBleManager;
import com.lifesense.ble.ReceiveDataCallback;
import com.lifesense.ble.bean.BloodPressureData;
import com.lifesense.ble.bean.LsDeviceInfo;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.RegisterMeasureBaseFragment;
import it.torvaren.android.hkhealth.core.db.Pressure;
import it.torvaren.android.hkhealth.core.db.PressureDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.interfaces.IBluetoothActionListener;
import it.torvaren.android.hkhealth.core.model.ws.PressureMeasure;
import it.torvaren.android.hkhealth.core.util.Utility;
import it.torvaren.android.hkhealth.ui.pressure.PressureFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Versione che usa l'SDK Lifesense
 */
public class TranstekFragment_SDK extends RegisterMeasureBaseFragment<Pressure, PressureDataSource, PressureMeasure> implements
        View.OnClickListener, IBluetoothActionListener {

    // GRAPHICS VARIABLES
    private Button bEnable, bDiscovery, bStart, bStop, bBack;

    private TextView tvInfo, tvBatteryLevel, tvPressureValue;

    private LinearLayout llBattery, llPressure;

    private ProgressBar pbMeasure;

    // INTERNAL DATA VARIABLES
    private boolean getMeasure = false;

    // USER DATA VARIABLE
    private Pressure record;

    // RESOURCES VARIABLES
    public static final int iconRes = R.drawable.ic_pressure;
    public static final int titleRes = R.string.pressione;

    // USER PROFILE VARIABLES
    public static final EPageName pageName = EPageName.PRESS_GIMA_TRANSTEK_LS805B;

    public static final Class<?> linkedFragmentClass = null;

    // STATUS VARIABLES
    private static final int btDisabled = 0;
    private static final int btReady = 1;
    private static final int deviceConnected = 2;
    /**
     * These codes are setStatus arguments and also the what values of Handler messages, so they
     * must stay distinct.
     */
    private static final int deviceDisconnected = 3;

    //SDK VARIABLES
    public static List<BloodPressureData> bpDataList;
    /**
     * Built by getReceiver in onActivityCreated; onResume passes it to startDataReceiveService, so
     * it must be set first.
     */
    private ReceiveDataCallback receiveDataCallBack;
    private LsBleManager mLsBleManager;

    //*********************************************************************************
    //	LIFECYCLE FRAGMENT METHODS *******************************************************
    //*********************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_instr_press_transtekls805b, container, false);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


        tvInfo = (TextView) findViewById(R.id.TV_instr_press_transtekls805b);

        llBattery = (LinearLayout) findViewById(R.id.LL_instr_press_transtekls805b_batt);
        tvBatteryLevel = (TextView) findViewById(R.id.TV_instr_press_transtekls805b_batt);

        llPressure = (LinearLayout) findViewById(R.id.LL_instr_press_transtekls805b_press);
        tvPressureValue = (TextView) findViewById(R.id.TV_instr_press_transtekls805b_value);

        pbMeasure  = (ProgressBar) findViewById(R.id.PB_instr_press_transtekls805b);

        bEnable = (Button) findViewById(R.id.B_instr_press_transtekls805b_enable);
        bEnable.setOnClickListener(this);

        bDiscovery = (Button) findViewById(R.id.B_instr_press_transtekls805b_discover);
		bDiscovery.setOnClickListener(this);

        bStart = (Button) findViewById(R.id.B_instr_press_transtekls805b_start);
        bStart.setOnClickListener(this);

        bStop = (Button) findViewById(R.id.B_instr_press_transtekls805b_stop);
        bStop.setOnClickListener(this);

        bBack = (Button) findViewById(R.id.B_instr_press_transtekls805b_back);
        bBack.setOnClickListener(this);

        // DATA DAO INSTANCE
        datasource = new PressureDataSource(mainActivity);

        //SDK
        mLsBleManager = LsBleManager.newInstance();
        // The SDK is given the application context, not the activity.
        mLsBleManager.initialize(mainActivity.getApplicationContext());

        //DATA
        bpDataList = new ArrayList<BloodPressureData>();

        //CALLBACKS
        getReceiver();

	}

    @Override
    public void onResume() {
        super.onResume();

        // Clearing here means the list only holds readings received since the page last came to
        // the foreground.
        bpDataList.clear();
        // The service is stopped before the paired devices are added and started again after, so
        // each resume runs it with the current paired list.
        mLsBleManager.stopDataReceiveService();

        getPairedDeviceInfoFromFile();

        mLsBleManager.startDataReceiveService(receiveDataCallBack);

        // Unlike TranstekFragment, this checkStatus sets either the ready or the disabled layout.
        checkStatus();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Readings are received only while the page is in the foreground. onResume starts the
        // service again.
        mLsBleManager.stopDataReceiveService();

    }

    //*********************************************************************************
    //	BUTTONS ACTIONS METHODS **********************************************************
    //*********************************************************************************

    @Override
    public void onClick(View v) {

        // Disabling the button blocks repeat taps until onBluetoothEnabled sets the ready layout,
        // or a later checkStatus sets the disabled layout again.
        if(v.getId() == R.id.B_instr_press_transtekls805b_enable) {
            enableBluetooth(this);
            bEnable.setEnabled(false);
        }

        if(v.getId() == R.id.B_instr_press_transtekls805b_back) {
            mainActivity.displayView(EPageName.PRESSURE);
        }

    }

    //*********************************************************************************
    //	ABSTRACT METHODS IN RegisterMeasureBaseFragment **********************************
    //*********************************************************************************

    @Override
    protected EParameterClass getInstrumentType() { return EParameterClass.PRESSURE; }

    /**
     * TranstekFragment returns a different tag for the same page name.
     */
    @Override
    protected String getInstrTag() { return "ls805-b"; }

    /**
     * Null until the first reading; showResult assigns it before it calls checkSendData.
     */
    @Override
    protected Pressure getSpecificRecord() { return record; }

    @Override
    protected PressureMeasure getSpecificMeasureRecord(Pressure record) { return new PressureMeasure(record); }

    @Override
    protected String getService() { return "/RegPressione"; }

    @Override
    protected boolean isDevicePage() { return true; }

    /**
     * Left empty; each reading builds a new Pressure record.
     */
    @Override
    protected void resetForm() {
    }

    @Override
    protected EPageName getListPageName() { return EPageName.PRESS_LIST; }


    //*********************************************************************************
    // OTHER FUNCTIONAL METHODS **********************************************************
    //*********************************************************************************
    private void showPressure(int pressure) {
        // %3d pads to three characters, so 95 shows as " 95"; the bar gets a third of the value,
        // so 120 becomes 40.
        tvPressureValue.setText(String.format("%3d", pressure));
        pbMeasure.setProgress(pressure/3);
    }

    private void showResult(int[] result) {

        getMeasure = true;

        // A new record for each reading, so a record that was already sent is not changed.
        record = new Pressure();

        String dateMis = Utility.getStringFromCalendar(Calendar.getInstance(), "dd/MM/yyyy HH:mm");

        record.setDateMis(dateMis);

        // Index 0 is systolic, 1 is diastolic and 2 is pulse rate, as filled in
        // onReceiveBloodPressureData.
        record.setValueSist(String.valueOf(result[0]));
        record.setValueDiast(String.valueOf(result[1]));
        record.setValueFreq(String.valueOf(result[2]));

        // DAO
        datasource= new PressureDataSource(mainActivity);

        // SEND DATA TO THE SERVER
        checkSendData();

        //MEASURE DIALOG AND RESULT SHOW
        if (isAdded()) {
            // Unlike TranstekFragment, a new Dialog is made for each reading and this class sets
            // no dismiss listener on it.
            Dialog d = new Dialog(mainActivity);

            float ts = Utility.getScaledFontSize(mainActivity, R.dimen.fontsize_dialog_measure);
            PressureFragment.getMeasureDialog(d, ts, record);
            d.show();
        }

    }



    //*********************************************************************************
    // STATUS METHODS **********************************************************
    //*********************************************************************************
    private void checkStatus() {

        // Either branch replaces the whole layout, so the back button keeps whatever visibility
        // the previous state gave it.
        if(!isBluetoothEnabled()) {
            setStatus(btDisabled);
        } else setStatus(btReady);

    }

    /**
     * The connected and disconnected cases only change the back button and leave the rest of the
     * layout as it was.
     */
    private void setStatus(int status) {

        switch (status) {
            case  btDisabled:
                tvInfo.setText(R.string.enable_bluetooth_text);
                speakText(R.string.enable_bluetooth_text);
                bEnable.setVisibility(View.VISIBLE);
                bEnable.setEnabled(true);
                bDiscovery.setVisibility(View.GONE);
                bStart.setVisibility(View.GONE);
                bStop.setVisibility(View.GONE);
                llBattery.setVisibility(View.GONE);
                llPressure.setVisibility(View.GONE);
                bBack.setVisibility(View.VISIBLE);
                stopProgress();
                break;
            case  btReady:
                tvInfo.setText(R.string.start_device_measure);
                speakText(R.string.start_device_measure);
                bEnable.setVisibility(View.GONE);
                bEnable.setEnabled(false);
                bDiscovery.setVisibility(View.GONE);
                bStart.setVisibility(View.GONE);
                bStop.setVisibility(View.GONE);
                llBattery.setVisibility(View.GONE);
                llPressure.setVisibility(View.GONE);
                stopProgress();
                break;
            case deviceConnected:
                bBack.setVisibility(View.GONE);
                break;
            case deviceDisconnected:
                bBack.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }


    //*********************************************************************************
    // SDK METHODS **********************************************************
    //*********************************************************************************
    private void getPairedDeviceInfoFromFile(){

        // Paired devices are read from a file on each resume, so a device paired elsewhere in the
        // app is added at the next resume.
        PairedDeviceInfo pairedDeviceInfo = PairedDeviceInfo.readPairedDeviceInfoFromFile(mainActivity.getApplicationContext());

        if (null != pairedDeviceInfo) {
            // Add the paired devices to the measure device list
            HashMap<String, LsDeviceInfo> pairedDeviceMap = pairedDeviceInfo.getPairedDeviceMap();
            // A null or empty map shows the same toast as a missing file and adds no device.
            if (pairedDeviceMap == null || pairedDeviceMap.isEmpty()) {
                Toast.makeText(mainActivity, "Nessun device associato", Toast.LENGTH_LONG).show();
                return;
            }
            // Only entries with a non-null value and broadcast ID are added; any other entry is
            // skipped without a message.
            Iterator iter = pairedDeviceMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                LsDeviceInfo lsDeviceInfo = (LsDeviceInfo) entry.getValue();
                if (lsDeviceInfo != null && lsDeviceInfo.getBroadcastID() != null) {
                    mLsBleManager.addMeasureDevice(lsDeviceInfo);
                }
            }
        } else Toast.makeText(mainActivity, "Nessun device associato", Toast.LENGTH_LONG).show();

    }

    // Moves the connection state changes of the SDK callback onto the UI thread
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        // The SDK reports connection changes in its callback. This handler moves them onto the
        // thread that created the fragment, where the toasts can be shown and the views changed.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.what carries the status code sent by onConnectStateChange; any other value is
            // ignored.
            switch (msg.what) {
                case deviceConnected:
                    Toast.makeText(mainActivity, "Dispositivo connesso", Toast.LENGTH_LONG).show();
                    setStatus(deviceConnected);
                    break;
                case deviceDisconnected:
                    Toast.makeText(mainActivity, "Disconnessione in corso", Toast.LENGTH_LONG).show();
                    setStatus(deviceDisconnected);
                    break;
                default:
                    break;
            }
        }
    };

    private void getReceiver(){

        // Stored in a field so that onResume can hand the same callback to every restart of the
        // receive service.
        receiveDataCallBack = new ReceiveDataCallback() {
            @Override
            public void onConnectStateChange(DeviceConnectState connectState) {
                //get device connection status
                if(connectState==DeviceConnectState.CONNECTED_SUCCESS){
                    // Only the success and failure states are forwarded; any other connection
                    // state is dropped.
                    handler.sendEmptyMessage(deviceConnected);
                }
                if(connectState==DeviceConnectState.CONNECTED_FAILED){
                    handler.sendEmptyMessage(deviceDisconnected);
                }
            }
            @Override
            public void onReceiveBloodPressureData(BloodPressureData bpData) {
                //get blood pressure data object
                if (bpData!=null){
                    // Every reading is kept in the list and also shown at once, on the UI thread.
                    // Each one produces its own record and dialog.
                    bpDataList.add(bpData);

                    // Each value is rounded to the nearest whole number, so 119.6 becomes 120 and
                    // 80.4 becomes 80. The array is final so that the Runnable can read it.
                    final int[] result = new int[3];
                    result[0] = (int) Math.round(bpData.getSystolic());
                    result[1] = (int) Math.round(bpData.getDiastolic());
                    result[2] = (int) Math.round(bpData.getPulseRate());
                    // showResult changes views and shows a dialog, so the call is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResult(result);
                        }
                    });

                }

            }
        };

    }

    //*********************************************************************************
    // INTERFACE METHODS for IBluetoothActionListener **********************************
    //*********************************************************************************
    @Override
    public void onBluetoothEnabled() {
        // Switches to the ready layout once the adapter has been turned on.
        setStatus(btReady);
    }

    @Override
    public void onDiscoveryStarted() { }

    @Override
    public void onDiscoveryFinished() { }

    @Override
    public void onDeviceFound(BluetoothDevice device) { }

    @Override
    public void onDeviceDisconnected() { }

}
