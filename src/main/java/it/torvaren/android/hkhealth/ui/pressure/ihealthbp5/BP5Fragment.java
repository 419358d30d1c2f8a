/*
 * Runs the screen that takes a blood pressure reading from a BP5 monitor over Bluetooth and hands
 * the result to the inherited save flow. The user moves it forward with buttons: enable Bluetooth,
 * discover, start and stop. The driver's callbacks, delivered through driverHandler, move it
 * further. Every step ends in setStatus, which redraws the whole screen from one of five state
 * codes, while driver, isMeasuring and batteryLevel persist so that onResume can rebuild the right
 * state. A final result becomes a Pressure record that checkSendData gets and getSpecificRecord
 * exposes. It is then shown in a dialog, and dismissing that dialog opens the pressure list.
 */
package it.torvaren.android.hkhealth.ui.pressure.ihealthbp5;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jiuan.android.sdk.bp.bluetooth.BPControl;

import it.torvaren.android.hkdrivers.iHealth.BP5_Driver;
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

import java.util.Calendar;

/**
 * Pressure BP5 instrument
 *
 */
public class BP5Fragment extends RegisterMeasureBaseFragment<Pressure, PressureDataSource, PressureMeasure>
        implements View.OnClickListener, IBluetoothActionListener, DialogInterface.OnDismissListener {

    /**
     * Public static descriptors of this page (icon, title, page name); linkedFragmentClass is
     * null, so no linked fragment class is given.
     */
    public static final int iconRes = R.drawable.ic_pressure;
    public static final int titleRes = R.string.pressione;
    public static final EPageName pageName = EPageName.PRESS_IHEALTH_BP5;
    public static final Class<?> linkedFragmentClass = null;

    private TextView tvInfo;
    private LinearLayout llBattery;
    private TextView tvBatteryLevel;
    private LinearLayout llPressure;
    private TextView tvPressureValue;
    private ProgressBar pbMeasure;
    private Button bEnable;
    private Button bDiscovery;
    private Button bStart;
    private Button bStop;
    private Button bBack;

    private boolean getMeasure = false;
    /**
     * Starts at 0; set from driver.getBatteryLevel() after discovery and from onBattery, and
     * printed by setStatus in the ready, measuring and completed states.
     */
    private int batteryLevel = 0;
    /**
     * Read by checkStatus on resume, so a measurement still running when the fragment returns puts
     * the measuring screen back instead of the ready one.
     */
    private boolean isMeasuring = false;
    /**
     * Null until discovery obtains a driver; every call on it in this class is guarded by a null
     * check. After power-off it stays assigned but disconnected.
     */
    private BP5_Driver driver;
    /**
     * Built by showResult for each final reading and returned by getSpecificRecord; null before
     * the first result.
     */
    private Pressure record;

    /**
     * Driver callbacks that turn device events into state changes; registered and unregistered are
     * ignored.
     */
    private BP5_Driver.Handler driverHandler = new BP5_Driver.Handler() {
        @Override
        public void registered(String type, String mac) {

        }

        @Override
        public void discovered(String type, String mac) {
            // A found device goes straight to readyForMeasure, where Start is enabled and Stop is
            // disabled.
            showToast("Trovato dispositivo BP5: " + mac);
            setStatus(readyForMeasure);
        }

        @Override
        public void unregistered(String type, String mac) {

        }

        @Override
        public void onError(BP5_Driver.Error error) {
            // Any driver error drops back to discovery; the driver reference is kept, so a later
            // discovery replaces it.
            showToast(error.description);
            isMeasuring = false;
            setStatus(toBeDiscovered);
        }

        @Override
        public void onBattery(int battery) {
            // batteryLevel keeps the new value, which setStatus writes back on every state change.
            batteryLevel = battery;
            if (tvBatteryLevel != null) tvBatteryLevel.setText(String.valueOf(battery) + "%");
        }

        @Override
        public void onReady(boolean deviceOnline, int hsStatus) {
            // deviceOnline true keeps the measuring screen; false reports hsStatus and returns to
            // discovery.
            if (deviceOnline)
                setStatus(measuring);
            else {
                // statusError ends with setStatus(readyForMeasure), so the setStatus(toBeDiscovered)
                // after it is the one that wins and the screen returns to discovery.
                statusError(hsStatus);
                setStatus(toBeDiscovered);
            }
        }

        @Override
        public void onMeasure(int value) {
            // Live cuff readings during inflation update the value text and the progress bar.
            showPressure(value);
        }

        // showResult has already set measureCompleted, and this sets it again after stopping the
        // driver.
        // The measuring flag is cleared only after the record has been handed to checkSendData.
        @Override
        public void onResult(BP5_Driver.Result result) {
            showResult(result);
            isMeasuring = false;
            if (driver != null) driver.stopMeasure();
            setStatus(measureCompleted);
        }

        public void onReceive(String message) {
            showToast(message);
        }

        @Override
        public void onPoweroff() {
            // The device switched itself off, so the connection is closed and the screen returns
            // to discovery; checkStatus then relies on driver.isConnected() rather than a null
            // driver.
            if (driver != null) driver.disconnect();
            isMeasuring = false;
            setStatus(toBeDiscovered);
            showToast("Il dispositivo si è spento");
        }
    };
    /**
     * State codes accepted by setStatus; any other value matches no case and leaves the screen as
     * it is.
     */
    private static final int btDisabled = 0;
    private static final int toBeDiscovered = 1;
    private static final int readyForMeasure = 2;
    private static final int measuring = 3;
    private static final int measureCompleted = 4;
    /**
     * Built in onActivityCreated with this instance as its dismiss listener.
     */
    private Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_instr_press_bp5, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Prepara gli elementi della View
        tvInfo = (TextView) findViewById(R.id.TV_instr_press_bp5);
        // Every view is looked up here without null checks; setStatus dereferences them all, so it
        // must not run before this method has finished, which onResume respects.
        llBattery = (LinearLayout) findViewById(R.id.LL_instr_press_bp5_batt);
        tvBatteryLevel = (TextView) findViewById(R.id.TV_instr_press_bp5_batt);
        llPressure = (LinearLayout) findViewById(R.id.LL_instr_press_bp5_press);
        tvPressureValue = (TextView) findViewById(R.id.TV_instr_press_bp5_value);
        pbMeasure = (ProgressBar) findViewById(R.id.PB_instr_press_bp5);
        bEnable = (Button) findViewById(R.id.B_instr_press_bp5_enable);
        bEnable.setOnClickListener(this);
        bDiscovery = (Button) findViewById(R.id.B_instr_press_bp5_discover);
        bDiscovery.setOnClickListener(this);
        bStart = (Button) findViewById(R.id.B_instr_press_bp5_start);
        bStart.setOnClickListener(this);
        bStop = (Button) findViewById(R.id.B_instr_press_bp5_stop);
        bStop.setOnClickListener(this);
        bBack = (Button) findViewById(R.id.B_instr_press_bp5_back);
        bBack.setOnClickListener(this);

        // datasource is the inherited field, created once here and again before each save in
        // showResult.
        datasource = new PressureDataSource(mainActivity);

        // One dialog is reused for every result, refilled each time by
        // PressureFragment.getMeasureDialog.
        dialog = new Dialog(mainActivity);
        dialog.setOnDismissListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the screen from the current Bluetooth state and the saved flags each time the
        // fragment becomes visible.
        checkStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // The ids are distinct, so only one of these independent if blocks runs per click.
        if (v.getId() == R.id.B_instr_press_bp5_enable) {
            // Passes this fragment as listener, so onBluetoothEnabled later switches to discovery;
            // the button stays disabled until setStatus(btDisabled) enables it again.
            enableBluetooth(this);
            bEnable.setEnabled(false);
        }
        if (v.getId() == R.id.B_instr_press_bp5_discover) {
            bDiscovery.setEnabled(false);
            showProgress(R.string.please_wait, R.string.discovering, false, null, null);
            // A single 500 ms wait (interval equals duration, so onTick does nothing useful)
            // before asking the driver manager, with a progress indicator shown meanwhile.
            new CountDownTimer(500, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    stopProgress();
                    driver = mainActivity.driverManager.getDriver(driverHandler);
                    // With no driver, toBeDiscovered makes the discovery button visible and
                    // enabled again, so the user can retry. Otherwise the screen moves on only when
                    // the handler's discovered callback calls setStatus(readyForMeasure).
                    if (driver == null) {
                        showToast("Nessun dispositivo trovato");
                        setStatus(toBeDiscovered);
                    } else {
                        // Seeds batteryLevel so the ready screen shows a value before any
                        // onBattery callback.
                        batteryLevel = driver.getBatteryLevel();
                    }
                }
            }.start();
        }
        if (v.getId() == R.id.B_instr_press_bp5_start) {
            // isMeasuring is set even with no driver, so the measuring screen then stays until
            // Stop is pressed.
            if (driver != null) driver.startMeasure();
            isMeasuring = true;
            setStatus(measuring);
        }
        if (v.getId() == R.id.B_instr_press_bp5_stop) {
            // A user stop returns to the ready state, not to discovery, so Start can be pressed
            // again at once.
            if (driver != null) driver.stopMeasure();
            isMeasuring = false;
            setStatus(readyForMeasure);
        }
        if (v.getId() == R.id.B_instr_press_bp5_back) {
            mainActivity.displayView(EPageName.PRESSURE);
        }
    }

    /**
     * Codes 5, 6, 7 and 8 each get their own toast; every code, known or not, is logged and then
     * leads to stopping the measurement and readyForMeasure.
     */
    public void statusError(int hsStatus) {
        Utility.writeLog(Log.DEBUG, "statusError: " + hsStatus);
        switch (hsStatus) {
            case 8:
                Utility.writeLog(Log.DEBUG, "status 8");
                Toast.makeText(mainActivity, "Validation failure from network error", Toast.LENGTH_SHORT).show();
                break;
            case 5:
                Toast.makeText(mainActivity, "Validation failure on userid, clientID, or clientSecret", Toast.LENGTH_SHORT).show();
                break;
            case 6:
                Toast.makeText(mainActivity, "The application is not authorized", Toast.LENGTH_SHORT).show();
                break;
            case 7:
                Toast.makeText(mainActivity, "The user is not authorized", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        if (driver != null) driver.stopMeasure();
        isMeasuring = false;
        setStatus(readyForMeasure);
    }

    @Override
    public void onBluetoothEnabled() {
        // Called back after enableBluetooth succeeds; moves from the enable screen to the
        // discovery screen.
        setStatus(toBeDiscovered);
    }

    @Override
    public void onDiscoveryStarted() {
    }

    @Override
    public void onDiscoveryFinished() {
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
    }

    @Override
    public void onDeviceDisconnected() {
    }

    private void showPressure(int value) {
        // %3d right-aligns to three characters, so 85 shows as " 85" and 120 as "120"; the bar
        // gets a third of the value, so 150 gives progress 50.
        tvPressureValue.setText(String.format("%3d", value));
        pbMeasure.setProgress(value / 3);
    }

    private void showResult(BP5_Driver.Result result) {
        // getMeasure becomes true and the completed screen is drawn before the record is built.
        getMeasure = true;
        setStatus(measureCompleted);

        // Prepara record pressure
        record = new Pressure();

        // Inserisce data odierna
        Calendar calendar = Calendar.getInstance();
        // The date is the phone's current time when the result arrives, formatted as
        // day/month/year hours:minutes.
        String dateMis = Utility.getStringFromCalendar(calendar, "dd/MM/yyyy HH:mm");
        record.setDateMis(dateMis);

        // Inserisce i valori della misurazione nel record
        record.setValueSist(String.valueOf(result.systolic));
        record.setValueDiast(String.valueOf(result.diastolic));
        record.setValueFreq(String.valueOf(result.frequency));

        // Per sicurezza, ricrea la datasource prima di checkSendData
        datasource = new PressureDataSource(mainActivity);

        // Verifica se inviare nel DB ed eventualmente invia nel servizio Web
        checkSendData();

        // The dialog is shown only while the fragment is attached, since the result can arrive
        // after it has left the activity; checkSendData has already run either way.
        if (isAdded()) {
            float ts = Utility.getScaledFontSize(mainActivity, R.dimen.fontsize_dialog_measure);
            PressureFragment.getMeasureDialog(dialog, ts, record);
            dialog.show();
        }
    }

    private void checkStatus() {
        // The checks are ordered: Bluetooth off wins over everything, then a running measurement,
        // then a connected driver; all other cases go to discovery.
        if (!isBluetoothEnabled())
            setStatus(btDisabled);
        else if (isMeasuring)
            setStatus(measuring);
        else if (driver != null && driver.isConnected())
            setStatus(readyForMeasure);
        else
            setStatus(toBeDiscovered);
    }

    /**
     * Each case sets the visibility of every button and panel, so the last call made decides the
     * whole screen.
     */
    private void setStatus(int status) {
        // Every case ends with stopProgress, so any progress indicator from discovery is closed
        // whatever state follows.
        switch (status) {
            case btDisabled:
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

            case toBeDiscovered:
                tvInfo.setText(R.string.start_search_text);
                speakText(R.string.start_search_text);
                bEnable.setVisibility(View.GONE);
                bDiscovery.setVisibility(View.VISIBLE);
                bDiscovery.setEnabled(true);
                bStart.setVisibility(View.GONE);
                bStop.setVisibility(View.GONE);
                llBattery.setVisibility(View.GONE);
                llPressure.setVisibility(View.GONE);
                bBack.setVisibility(View.VISIBLE);
                stopProgress();
                break;

            case readyForMeasure:
                tvInfo.setText(R.string.text_bp5);
                speakText(R.string.text_bp5);
                bEnable.setVisibility(View.GONE);
                bDiscovery.setVisibility(View.GONE);
                // Discovery is re-enabled while hidden, so it is clickable when a later state
                // shows it again.
                bDiscovery.setEnabled(true);
                bStart.setVisibility(View.VISIBLE);
                bStart.setEnabled(true);
                bStop.setVisibility(View.VISIBLE);
                bStop.setEnabled(false);
                llBattery.setVisibility(View.VISIBLE);
                tvBatteryLevel.setText(batteryLevel + "%");
                // Resets the progress bar to 0; the next line blanks the number that
                // showPressure(0) just wrote.
                showPressure(0);
                llPressure.setVisibility(View.VISIBLE);
                tvPressureValue.setText("   ");
                bBack.setVisibility(View.GONE);
                stopProgress();
                break;

            case measuring:
                tvInfo.setText(R.string.measuring);
                speakText(R.string.measuring);
                bEnable.setVisibility(View.GONE);
                bDiscovery.setVisibility(View.GONE);
                bDiscovery.setEnabled(true);
                bStart.setVisibility(View.VISIBLE);
                bStart.setEnabled(false);
                bStop.setVisibility(View.VISIBLE);
                bStop.setEnabled(true);
                llBattery.setVisibility(View.VISIBLE);
                tvBatteryLevel.setText(batteryLevel + "%");
                llPressure.setVisibility(View.VISIBLE);
                // Only the text is blanked here; the progress bar keeps its last value until
                // onMeasure sends a new reading.
                tvPressureValue.setText("   ");
                bBack.setVisibility(View.GONE);
                stopProgress();
                break;

            case measureCompleted:
                tvInfo.setText(R.string.reg_measure);
                speakText(R.string.reg_measure);
                bEnable.setVisibility(View.GONE);
                bDiscovery.setVisibility(View.GONE);
                bDiscovery.setEnabled(true);
                bStart.setVisibility(View.VISIBLE);
                bStart.setEnabled(true);
                bStop.setVisibility(View.VISIBLE);
                bStop.setEnabled(false);
                llBattery.setVisibility(View.VISIBLE);
                tvBatteryLevel.setText(batteryLevel + "%");
                llPressure.setVisibility(View.VISIBLE);
                // The number is blanked because the final values appear in the result dialog
                // instead.
                tvPressureValue.setText("   ");
                bBack.setVisibility(View.GONE);
                stopProgress();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dismissal of the result dialog, by button or back key, leads to the pressure list
        // page.
        mainActivity.displayView(EPageName.PRESS_LIST);
    }

    /**
     * Pairs a device name with its BPControl; both are set only by the constructor and exposed
     * through getters.
     */
    private class ConnectedDevice {

        private String name;
        private BPControl bpControl;

        public ConnectedDevice(String name, BPControl bpControl) {
            this.name = name;
            this.bpControl = bpControl;
        }

        public String getName() {
            return name;
        }

        public BPControl getBpControl() {
            return bpControl;
        }
    }

    @Override
    protected EParameterClass getInstrumentType() {
        return EParameterClass.PRESSURE;
    }

    @Override
    protected String getInstrTag() {
        // Tag that identifies this instrument to the inherited code.
        return "BP5";
    }

    @Override
    protected Pressure getSpecificRecord() {
        // Gives the inherited save flow the record built by the latest showResult, or null if none
        // has been built yet.
        return record;
    }

    @Override
    protected PressureMeasure getSpecificMeasureRecord(Pressure record) {
        // Wraps a stored Pressure record as the PressureMeasure object used for the web service.
        return new PressureMeasure(record);
    }

    @Override
    protected String getService() {
        // Service path used with the record.
        return "/RegPressione";
    }

    @Override
    protected void resetForm() {

    }

    @Override
    protected EPageName getListPageName() {
        return EPageName.PRESS_LIST;
    }

    @Override
    protected boolean isDevicePage() {
        // Marks this page as one driven by a device rather than by manual entry.
        return true;
    }
}
