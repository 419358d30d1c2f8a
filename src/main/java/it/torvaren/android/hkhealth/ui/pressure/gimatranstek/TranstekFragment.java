/*
 * Builds the measuring screen for a blood pressure monitor and drives it from two helpers:
 * SimpleBluetoothManager reports the adapter turning on or off, and TranstekBLEManager reports
 * connection, measurement and stored-reading events. The look of the page comes only from
 * setStatus, a switch over int codes that shows or hides buttons and panels and speaks the prompt,
 * while checkStatus can only force the disabled layout. One Dialog is built in onActivityCreated
 * and reused for every result. Each connect or disconnect event asks the manager for a new measure
 * with the saved password, so the page keeps waiting for the next reading.
 */
package it.torvaren.android.hkhealth.ui.pressure.gimatranstek;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.RegisterMeasureBaseFragment;
import it.torvaren.android.hkhealth.core.SimpleBluetoothHandler;
import it.torvaren.android.hkhealth.core.SimpleBluetoothManager;
import it.torvaren.android.hkhealth.core.db.Pressure;
import it.torvaren.android.hkhealth.core.db.PressureDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.interfaces.IBluetoothActionListener;
import it.torvaren.android.hkhealth.core.model.ws.PressureMeasure;
import it.torvaren.android.hkhealth.core.util.Utility;
import it.torvaren.android.hkhealth.ui.pressure.PressureFragment;

import java.util.Calendar;
import java.util.Date;

/**
 * Measuring page for the Gima Transtek LS805B blood pressure monitor.
 * <p/>
 * The BLE connection is handled by TranstekBLEManager: scanning is started in onResume and stopped in
 * onPause and onDestroy, and the measure is requested with the password stored in the shared preferences.
 * <p/>
 * When the result arrives (TranstekPressureMeasuringHandler.result) the systolic, diastolic and frequency
 * values are stored in a Pressure record, sent through checkSendData() and shown in a dialog;
 * dismissing the dialog opens the pressure list page.
 */
public class TranstekFragment extends RegisterMeasureBaseFragment<Pressure, PressureDataSource, PressureMeasure> implements
        View.OnClickListener, IBluetoothActionListener, TranstekBLEManager.TranstekPressureMeasuringHandler, SimpleBluetoothHandler, DialogInterface.OnDismissListener {

    // GRAPHICS VARIABLES
    private Button bEnable, bDiscovery, bStart, bStop, bBack;

    private TextView tvInfo, tvBatteryLevel, tvPressureValue;

    private LinearLayout llBattery, llPressure;

    private ProgressBar pbMeasure;

    // INTERNAL DATA VARIABLES
    private Dialog d;

    /**
     * Set to true by showResult once a result has been shown; nothing in this class sets it back
     * to false.
     */
    private boolean getMeasure = false;

    // INSTRUMENTATION MANAGEMENT VARIABLES
    private SimpleBluetoothManager sbtm;

    /**
     * Created in onActivityCreated with this fragment as its handler, so the
     * TranstekPressureMeasuringHandler callbacks below arrive here; onResume, onPause and
     * onDestroy all assume it already exists.
     */
    private TranstekBLEManager tBLEManager;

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
    /**
     * Codes passed to setStatus; only their distinct values matter, since each one selects a
     * single switch case.
     */
    private static final int btReady = 1;
    private static final int deviceConnected = 2;
    private static final int deviceMeasuring = 3;
    private static final int deviceHistoryReceiving = 4;
    private static final int deviceDisconnected = 5;

    // METHODS **********************************************
    //	LIFECYCLE FRAGMENT METHODS **********************************************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; the views are looked up later, in onActivityCreated.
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

        // BLUETOOTH MANAGER
        sbtm = new SimpleBluetoothManager(this, mainActivity);

        // MAIN DEVICE BLE MANAGER
        tBLEManager = new TranstekBLEManager(mainActivity, this);
        // The first measure request is made here, before onResume starts scanning, with the value
        // returned by getPassword.
        tBLEManager.startMeasure(this.getPassword(), this);

        // MEASURE DIALOG
        d = new Dialog(mainActivity);
        // Because the fragment is its own dismiss listener, onDestroy must clear this listener
        // before it dismisses the dialog.
        d.setOnDismissListener(this);

        // Sets the ready layout first, because checkStatus never sets ready itself; it only
        // replaces it with the disabled layout when the adapter is off.
        setStatus(btReady);
        checkStatus();

	}

    @Override
    public void onResume() {
        super.onResume();
        tBLEManager.startScan();

        // Catches an adapter that was switched off while the page was hidden.
        checkStatus();

    }

    @Override
    public void onPause() {
        super.onPause();
        tBLEManager.stopScan();

    	// Can only switch to the disabled layout; it never restores the ready one.
    	checkStatus();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stop the BLE scanning
        tBLEManager.stopScan();

        // Stop the Bluetooth Handler
        sbtm.destroy();

        // Close the measure dialog without its listener, which would open the list page
        d.setOnDismissListener(null);
        d.dismiss();

        checkStatus();

    }

    @Override
    public void onClick(View v) {

        // The ids are checked one after the other, without else, and the discovery, start and stop
        // buttons have no action here. Disabling the enable button blocks repeat taps until
        // onBluetoothEnabled or btOn sets the ready layout, or btOff enables it again through the
        // disabled layout.
        if(v.getId() == R.id.B_instr_press_transtekls805b_enable) {
            enableBluetooth(this);
            bEnable.setEnabled(false);
        }

        if(v.getId() == R.id.B_instr_press_transtekls805b_back) {
            mainActivity.displayView(EPageName.PRESSURE);
        }

    }

    // METHODS ABSTRACT IN RegisterMeasureBaseFragment
    @Override
    protected EParameterClass getInstrumentType() { return EParameterClass.PRESSURE; }

    /**
     * The SDK version of this page, TranstekFragment_SDK, returns a different tag for the same
     * page name.
     */
    @Override
    protected String getInstrTag() { return "LS805B"; }

    /**
     * Null until the first result; showResult assigns it before it calls checkSendData.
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
     * Left empty; each result builds a new Pressure record instead of reusing one.
     */
    @Override
    protected void resetForm() {
    }

    @Override
    protected EPageName getListPageName() { return EPageName.PRESS_LIST; }


    // METHODS **********************************************
    private void showPressure(int pressure) {
        // %3d pads to three characters, so 95 shows as " 95"; the bar gets a third of the value,
        // so 120 becomes 40.
        tvPressureValue.setText(String.format("%3d", pressure));
        pbMeasure.setProgress(pressure/3);
    }

    private void showResult(int[] result) {

        // VALUES
        getMeasure = true;

        // A new record for each result, so a record that was already sent is not changed.
        record = new Pressure();

        String dateMis = Utility.getStringFromCalendar(Calendar.getInstance(), "dd/MM/yyyy HH:mm");

        record.setDateMis(dateMis);

        // Values are stored as strings: index 0 is systolic, 1 is diastolic and 2 is heart rate,
        // in the order result() fills the array.
        record.setValueSist(String.valueOf(result[0]));
        record.setValueDiast(String.valueOf(result[1]));
        record.setValueFreq(String.valueOf(result[2]));

        // DAO
        datasource= new PressureDataSource(mainActivity);

        // SEND DATA TO THE SERVER
        checkSendData();

        // DIALOG MEASURE
        float ts = Utility.getScaledFontSize(mainActivity, R.dimen.fontsize_dialog_measure);
        // Fills the single dialog built in onActivityCreated, so a second result reuses the same
        // Dialog object with new content.
        PressureFragment.getMeasureDialog(d, ts, record);
        d.show();

    }

    // STATUS METHODS **********************************************
    private void checkStatus() {

        // When Bluetooth is on, the current layout is left as it is.
        if(!isBluetoothEnabled()) {
            setStatus(btDisabled);
        }
    }

    private void setStatus(int status) {

        // Fades tvInfo from fully visible to invisible over one second and back, without end. It
        // is started only by the measuring and history cases and cleared only by the disconnected
        // case.
        Animation mAnimation = new AlphaAnimation(1, 0);
        mAnimation.setDuration(1000);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);

        // Views that a case does not touch keep whatever the previous state set. The connected
        // case only hides back, and the disconnected case only restores back, the prompt and the
        // animation.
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
            // bBack keeps the visibility the previous state gave it.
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
            case  deviceConnected:
                bBack.setVisibility(View.GONE);

                break;
            case  deviceMeasuring:
                tvInfo.setText(R.string.measuring);
                speakText(R.string.measuring);
                bEnable.setVisibility(View.GONE);
                bEnable.setEnabled(false);
                bDiscovery.setVisibility(View.GONE);
                bStart.setVisibility(View.GONE);
                bStop.setVisibility(View.GONE);
                llBattery.setVisibility(View.GONE);
                llPressure.setVisibility(View.GONE);
                stopProgress();
                tvInfo.startAnimation(mAnimation);
                break;
            case  deviceHistoryReceiving:
                tvInfo.setText("Ricezione dati offline in corso...");
                bEnable.setVisibility(View.GONE);
                bEnable.setEnabled(false);
                bDiscovery.setVisibility(View.GONE);
                bStart.setVisibility(View.GONE);
                bStop.setVisibility(View.GONE);
                llBattery.setVisibility(View.GONE);
                llPressure.setVisibility(View.GONE);
                stopProgress();
                tvInfo.startAnimation(mAnimation);
                break;
            case  deviceDisconnected:
                bBack.setVisibility(View.VISIBLE);
                tvInfo.setText(R.string.start_device_measure);
                tvInfo.clearAnimation();

                break;
            default:
                break;
        }
    }

    // TRANSTEK METHODS **********************************************
    private String getPassword() {
        // Read again on every call, so a key saved after the page opened is used by the next
        // startMeasure.
        return PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext()).
                getString("TRANSTEK_PAIRED_KEY", "");
    }

    // INTERFACE METHODS for IBluetoothActionListener **********************************************
    @Override
    public void onBluetoothEnabled() {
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

    // INTERFACE METHODS for TranstekBLEManager.TranstekPressureMeasuringHandler **********************************************
    @Override
    public void connected() {
        Utility.writeLog(Log.DEBUG, "CONNECTED");
        // Asks for a measure once the link is up; the layout is not changed here.
        tBLEManager.startMeasure(this.getPassword(), this);
    }

    /**
     * This callback and the next three only write a log line; the layout does not follow them.
     */
    @Override
    public void pleasescan() {
        Utility.writeLog(Log.DEBUG, "PLEASESCAN");
    }

    @Override
    public void measuring() {
        Utility.writeLog(Log.DEBUG, "MEASURING");
    }

    @Override
    public void stopScan() {
        Utility.writeLog(Log.DEBUG, "STOPSCAN");
    }

    @Override
    public void scanning() {
        Utility.writeLog(Log.DEBUG, "SCANNING");
    }

    @Override
    public void disconnected(){
        // Restores the back button and prompt and stops the blink, then asks for a new measure so
        // the page is ready for the next session.
        setStatus(deviceDisconnected);
        Utility.writeLog(Log.DEBUG, "DISCONNECTED");
        tBLEManager.startMeasure(this.getPassword(), this);
    }

    @Override
    public void result(int sist, int diast, int fc, int ritmo, int usero, Date calcdate) {
        // Math.round on an int widens it to float and returns the same whole number, so 128 stays
        // 128. ritmo, usero and calcdate are only written to the log.
        setStatus(deviceDisconnected);
        int[] result = new int[3];
        result[0] = Math.round(sist);
        result[1] = Math.round(diast);
        result[2] = Math.round(fc);
        showResult(result);
        Utility.writeLog(Log.INFO,	"Misurazione attuale: \n" + "Sistolica: " + sist + "\n" +
                "Diastolica: " + diast + "\n" +
                "Frequenza cardiaca: " + fc + "\n" +
                "Ritmo: " + ritmo + "\n" +
                "Tasto utente: " + usero + "\n" +
                "Data: " + calcdate.toString() + "\n" +
                "(Data corrente: " + tBLEManager.getStartDate().toString() + ")");
    }

    @Override
    public void history(int sist, int diast, int fc, int ritmo, int usero, Date calcdate) {
        // Readings stored earlier on the device are only logged; no record is built or sent for
        // them.
        setStatus(deviceDisconnected);
        Utility.writeLog(Log.INFO,	"Misurazione precedente: \n" + "Sistolica: " + sist + "\n" +
                "Diastolica: " + diast + "\n" +
                "Frequenza cardiaca: " + fc + "\n" +
                "Ritmo: " + ritmo + "\n" +
                "Tasto utente: " + usero + "\n" +
                "Data: " + calcdate.toString() + "\n" +
                "(Data corrente: " + tBLEManager.getStartDate().toString() + ")");
    }

    // INTERFACE METHODS for SimpleBluetoothHandler **********************************************
    @Override
    public void btOn() {
        // Adapter on: show the ready prompt and hide the enable button.
        setStatus(btReady);
    }

    @Override
    public void btOff() {
        // Adapter off: show and enable the enable button again, and hide the measure panels.
        setStatus(btDisabled);
    }

    @Override
    public void btDiscoveryStarted() { }

    @Override
    public void btDiscoveryFinished() { }

    @Override
    public void btDeviceFound(BluetoothDevice device) { }

    @Override
    public void btDeviceBonded() { }

    @Override
    public void btDeviceNotBonded() { }

    // INTERFACE METHODS for DialogInterface.OnDismissListener **********************************************
    @Override
    public void onDismiss(DialogInterface dialogInterface) {

        // Runs for any dismiss of the dialog, not only for a tap by the user. That is why
        // onDestroy removes this listener before it closes the dialog.
        mainActivity.displayView(EPageName.PRESS_LIST);
    }
}
