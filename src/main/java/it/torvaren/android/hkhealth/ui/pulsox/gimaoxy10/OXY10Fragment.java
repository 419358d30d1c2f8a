/*
 * Shows a page that takes one pulse oximeter reading over Bluetooth and registers it.
 * onActivityCreated binds the views and creates an OXY10Manager with this fragment as its
 * listener; setStatus then switches the page between five states by showing or hiding the Enable,
 * Discover, Get and Back buttons and the data panels. Discover calls the manager's connect(). Its
 * callbacks then move the page: connected() shows live values, onParameterPacket refreshes them,
 * and disconnected() or onError return to discovery. Pressing Get, or lifting the finger, sets
 * getMeasure, closes the link and calls showResult, which builds a Pulsox record and shows it in a
 * dialog. Dismissing that dialog opens the list page.
 */
package it.torvaren.android.hkhealth.ui.pulsox.gimaoxy10;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.RegisterMeasureBaseFragment;
import it.torvaren.android.hkhealth.core.db.Pulsox;
import it.torvaren.android.hkhealth.core.db.PulsoxDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.enums.EProgressDialogCancelTag;
import it.torvaren.android.hkhealth.core.interfaces.IBluetoothActionListener;
import it.torvaren.android.hkhealth.core.interfaces.IProgressDialogCancelListener;
import it.torvaren.android.hkhealth.core.model.ws.PulsoxMeasure;
import it.torvaren.android.hkhealth.core.util.DecodeErrorCodes;
import it.torvaren.android.hkhealth.core.util.Utility;
import it.torvaren.android.hkhealth.core.util.oxy10.OXY10Listener;
import it.torvaren.android.hkhealth.core.util.oxy10.OXY10Manager;
import it.torvaren.android.hkhealth.ui.pulsox.PulsoxFragment;

import java.util.Calendar;

/**
 * the class manages the dialog handling data returned by the
 * Gima pulse oximeter
 */
public class OXY10Fragment extends RegisterMeasureBaseFragment<Pulsox, PulsoxDataSource, PulsoxMeasure>
        implements View.OnClickListener, IBluetoothActionListener, OXY10Listener, IProgressDialogCancelListener,
        DialogInterface.OnDismissListener {

    public static final EPageName pageName = EPageName.PULSOX_GIMA_OXY10;
    public static final Class<?> linkedFragmentClass = null;

    /**
     * True from connected() until the next disconnected(); onResume uses it to keep the Get page
     * instead of recomputing it from the adapter state.
     */
    private boolean connected = false;

    private LinearLayout llBatt;
    private TextView tvInfo;
    private TextView tvBatt;
    private LinearLayout llData;
    private TextView tvPr;
    private TextView tvPi;
    private TextView tvSpo2;
    private Button bEnable;
    private Button bDiscovery;
    private Button bGet;
    private Button bBack;

    public static final int iconRes = R.drawable.ic_pulsox;
    public static final int titleRes = R.string.pulsox;

    /**
     * Created in onActivityCreated with the debug flag taken from the application status; it
     * reports back through the OXY10Listener methods below.
     */
    private OXY10Manager oxy10man = null;

    /**
     * Page states read by setStatus; an int outside these five matches no case, so only the log
     * line runs.
     */
    private static final int btDisabled = 0;
    private static final int toBeDiscovered = 1;
    private static final int discovering = 2 ;
    private static final int initCompleted = 3;
    private static final int measureCompleted = 4;

    /**
     * Text of the latest parameter packet, overwritten on every packet and read by showResult;
     * each is null until the first packet arrives.
     */
    private String spo2;
    private String pulseRate;
    private String pi;
    private String batteryLevel;

    /**
     * Built by showResult and handed to the base class through getSpecificRecord.
     */
    private Pulsox record;

    /**
     * A single dialog reused for every result; its dismiss listener is this fragment.
     */
    private Dialog dialog;

    /**
     * Set by the Get button or a removed finger; tells onError and disconnected() that the link
     * was closed after the reading was taken.
     */
    private boolean getMeasure = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_instr_pulsox_oxy10, container, false);
    }

    /**
     * Views are looked up here, after onCreateView has inflated the layout; the battery and data
     * panels start hidden until setStatus(initCompleted).
     */
    public void onActivityCreated (Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        tvInfo = (TextView) findViewById(R.id.TV_instr_pulsox_oxy10);
        llBatt = (LinearLayout) findViewById(R.id.LL_instr_pulsox_oxy10_batt);
        llBatt.setVisibility(LinearLayout.GONE);
        tvBatt = (TextView) findViewById(R.id.TV_instr_pulsox_oxy10_batt);
        llData = (LinearLayout) findViewById(R.id.LL_instr_pulsox_oxy10_data);
        llData.setVisibility(LinearLayout.GONE);
        tvSpo2 = (TextView) findViewById(R.id.TV_instr_pulsox_oxy10_spo2);
        tvPr = (TextView) findViewById(R.id.TV_instr_pulsox_oxy10_pr);
        tvPi = (TextView) findViewById(R.id.TV_instr_pulsox_oxy10_pi);
        bEnable = (Button) findViewById(R.id.B_instr_pulsox_oxy10_enable);
        bEnable.setOnClickListener(this);
        bDiscovery = (Button) findViewById(R.id.B_instr_pulsox_oxy10_discover);
        bDiscovery.setOnClickListener(this);
        bGet = (Button) findViewById(R.id.B_instr_pulsox_oxy10_get);
        bGet.setOnClickListener(this);
        bBack = (Button) findViewById(R.id.B_instr_pulsox_oxy10_back);
        bBack.setOnClickListener(this);

        //init Manager
        oxy10man = new OXY10Manager(mainActivity,this, HKApplication.getInstance().getStatus() == HKApplication.STATUS_DEBUG);

        datasource = new PulsoxDataSource(mainActivity);

        // Dismissing the result dialog triggers onDismiss, which leaves for the list page.
        dialog = new Dialog(mainActivity);
        dialog.setOnDismissListener(this);
    }

    public void onResume() {
        super.onResume();

        // A live connection keeps its Get page; otherwise the page follows the adapter state.
        if (connected) {
            setStatus(initCompleted);
        } else {
            checkStatus();
        }
    }

    public void onDetach() {
        super.onDetach();
        Utility.writeLog(Log.INFO, "onDetach");
    }

    public void onClick(View v) {

        if (v.getId() == R.id.B_instr_pulsox_oxy10_enable) {
            // The Enable button stays disabled until onBluetoothEnabled moves the page on, or
            // until btDisabled is shown again and re-enables it.
            enableBluetooth(this);
            bEnable.setEnabled(false);
        }
        if (v.getId() == R.id.B_instr_pulsox_oxy10_discover) {
            discover();
        }
        if (v.getId() == R.id.B_instr_pulsox_oxy10_get) {
            // Set before disconnect so that the disconnected() and onError callbacks caused by
            // this close treat it as the end of a reading rather than a failure.
            getMeasure = true;
            oxy10man.disconnect();
            // Uses whatever the last packet stored; if no packet has arrived, the record's values
            // are null.
            showResult();
        }
        if (v.getId() == R.id.B_instr_pulsox_oxy10_back) {
            mainActivity.displayView(EPageName.PULSOX);
        }
    }

    //---------------------------------------------------------------------------------------------------
    //
    // from interface IProgressDialogCancelListener
    //
    //---------------------------------------------------------------------------------------------------
    public void onCancel(EProgressDialogCancelTag tag) {

        // Both cancel tags return to the Discover page; discover() registers TAG_AM3_SEARCH for
        // its progress dialog.
        if ( tag.equals(EProgressDialogCancelTag.TAG_AM3_SEARCH) ) {
            setStatus(toBeDiscovered);
        }

        if ( tag.equals(EProgressDialogCancelTag.TAG_AM3_SYNC) ) {
            setStatus(toBeDiscovered);
        }
    }

    //---------------------------------------------------------------------------------------------------
    //
    // from interface IBluetoothActionListener
    //
    //---------------------------------------------------------------------------------------------------
    // call when Bluetooth is enabled
    public void onBluetoothEnabled() {
        // Reached after enableBluetooth(this) succeeds; it replaces the Enable button with
        // Discover.
        setStatus(toBeDiscovered);
    }

    /**
     * The generic Bluetooth callbacks take no action here; page changes come through the
     * OXY10Listener methods.
     */
    @Override
    public void onDiscoveryStarted() {
    }

    @Override
    public void onDiscoveryFinished() {
    }

    @Override
    public void onDeviceFound(BluetoothDevice d) {
    }

    @Override
    public void onDeviceDisconnected() {
    }

    //---------------------------------------------------------------------------------------------------
    //
    // from interface OXY10Listener
    //
    //---------------------------------------------------------------------------------------------------
    @Override
    public void onError(int errCode) {
        Utility.writeLog(Log.DEBUG, "onError: " + errCode);
        // Errors are reported only while no reading has been taken; once getMeasure is set, an
        // error from the deliberate close is just logged.
        if (!getMeasure) {
            // Code 1 has its own device-not-found message; any other code goes through
            // DecodeErrorCodes with the instrument key, and a null or empty result shows no toast.
            if(errCode ==1) {
                Toast.makeText(mainActivity, R.string.device_not_found_1, Toast.LENGTH_LONG).show();
            } else {
                String msgText = DecodeErrorCodes.decodeInstrErrorCode(mainActivity, "gima_oxy10", errCode);
                if (msgText != null && msgText.length() > 0)
                    Toast.makeText(mainActivity,
                            msgText,
                            Toast.LENGTH_LONG).show();
            }
            setStatus(toBeDiscovered);

        }
    };

    @Override
    public void onConnecting() {
    }

    @Override
    public void connected() {
        // Closes the search progress dialog opened by discover() before switching to the live-data
        // page.
        stopProgress();
        setStatus(initCompleted);
        Utility.writeLog(Log.INFO, "connected");
        connected = true;
    }

    @Override
    public void disconnected() {
        // Acts only on the first disconnect after a connect, so repeated or unpaired callbacks do
        // nothing.
        if (connected) {
            connected = false;
            Utility.writeLog(Log.DEBUG, "disconnected");
            // Toast and setStatus need the activity and views, so they are skipped once the
            // fragment is detached, while connected is still cleared.
            if ( isAdded() ) {
                Toast.makeText(mainActivity, mainActivity.getResources().getString(R.string.device_disconnected), Toast.LENGTH_LONG).show();
                //if flag getMeasure = true ==> qualcuno ha chiuso la connessione una volta acquisitai le misure
                if (getMeasure) {
                    // A close after a reading leads to measureCompleted, which keeps Discover
                    // available for another reading; an unexpected close goes back to plain
                    // discovery.
                    setStatus(measureCompleted);
                } else {
                    setStatus(toBeDiscovered);
                }
            }
        }
    }

    @Override
    public void onParameterPacket(int spo2, int pulseRate, float pi, boolean fingerOut, boolean pulseSearch, boolean probeFault, int batteryLevel) {

        // Values are stored as text with String.valueOf, so a pi of 1.5f becomes "1.5" and is
        // saved as that string.
        this.spo2 = String.valueOf(spo2);
        this.pulseRate = String.valueOf(pulseRate);
        this.pi = String.valueOf(pi);
        this.batteryLevel = String.valueOf(batteryLevel);

        // Refreshes the on-screen values on every packet, including the fingerOut packet that ends
        // the reading.
        showProgress();

        // A removed finger ends the measurement as Get does: the first packet flagged fingerOut
        // sets getMeasure, closes the link and shows the result; later packets add nothing.
        if (fingerOut && !getMeasure) {
            getMeasure = true;
            oxy10man.disconnect();
            showResult();
        }
    }

    /**
     * The no-argument overload only writes the stored strings into the views; the showProgress
     * with resource ids used in discover() opens a progress dialog instead.
     */
    private void showProgress() {
        tvBatt.setText(this.batteryLevel);
        tvSpo2.setText(this.spo2);
        tvPr.setText(this.pulseRate);
        tvPi.setText(this.pi);
    }

    /**
     * Stamps the record with the current time to the minute, fills it from the latest packet
     * strings, and passes it to the base class through checkSendData, which reads it via
     * getSpecificRecord. It then fills the shared dialog through PulsoxFragment.getMeasureDialog,
     * using a scaled font size.
     */
    private void showResult() {
        record = new Pulsox();
        String dateMis = Utility.getStringFromCalendar(Calendar.getInstance(), "dd/MM/yyyy HH:mm");
        record.setDateMis(dateMis);
        record.setValueSat(spo2);
        record.setValueFreq(pulseRate);
        record.setValuePi(pi);
        // A fresh data source is assigned before checkSendData, replacing the one made in
        // onActivityCreated.
        datasource = new PulsoxDataSource(mainActivity);
        checkSendData();

        float ts = Utility.getScaledFontSize(mainActivity, R.dimen.fontsize_dialog_measure);
        PulsoxFragment.getMeasureDialog(dialog, ts, record);

        dialog.show();
    }

    /**
     * if the bluetooth adapter is off ===> a button is showed to enable the bluetooth,
     * otherwise the discover button is shown
     */
    private void checkStatus() {
        // Decides between the two starting pages; onResume calls this when there is no live
        // connection.
        if ( !isBluetoothEnabled() ) {
            setStatus(btDisabled);
        }
        else {
            setStatus(toBeDiscovered);
        }
    }

    /**
     * Each case sets the info text, speaks a prompt and sets the visibility of both panels and all
     * four buttons, so a state fully defines the page whatever state came before.
     */
    private void setStatus(int status) {
        Utility.writeLog(Log.INFO, "status: " + status);

        switch (status) {
            case btDisabled:
                tvInfo.setText(R.string.enable_bluetooth_text);
                speakText(R.string.enable_bluetooth_text);
                llBatt.setVisibility(LinearLayout.GONE);
                llData.setVisibility(LinearLayout.GONE);
                bEnable.setVisibility(LinearLayout.VISIBLE);
                bEnable.setEnabled(true);
                bDiscovery.setVisibility(LinearLayout.GONE);
                bGet.setVisibility(LinearLayout.GONE);
                bBack.setVisibility(LinearLayout.VISIBLE);
                stopProgress();
                break;

            case toBeDiscovered:
                tvInfo.setText(R.string.text_oxy10);
                speakText(R.string.text_oxy10);
                llBatt.setVisibility(LinearLayout.GONE);
                llData.setVisibility(LinearLayout.GONE);
                bEnable.setVisibility(LinearLayout.GONE);
                bDiscovery.setVisibility(LinearLayout.VISIBLE);
                bDiscovery.setEnabled(true);
                bGet.setVisibility(LinearLayout.GONE);
                bBack.setVisibility(LinearLayout.VISIBLE);
                stopProgress();
                break;

            // Leaves the search progress dialog open and hides Back, so the page can only move on
            // through connected(), onError or a cancelled search.
            case discovering:
                tvInfo.setText(R.string.discovering);
                speakText(R.string.discovering);
                llBatt.setVisibility(LinearLayout.GONE);
                llData.setVisibility(LinearLayout.GONE);
                bEnable.setVisibility(LinearLayout.GONE);
                bDiscovery.setVisibility(LinearLayout.GONE);
                bGet.setVisibility(LinearLayout.GONE);
                bBack.setVisibility(LinearLayout.GONE);
                break;

            // Hides Back, so a connected session ends through Get, a removed finger or a
            // disconnect.
            case initCompleted:
                tvInfo.setText(R.string.text_oxy10_get);
                speakText(R.string.text_oxy10_get);
                llBatt.setVisibility(LinearLayout.VISIBLE);
                llData.setVisibility(LinearLayout.VISIBLE);
                bEnable.setVisibility(LinearLayout.GONE);
                bDiscovery.setVisibility(LinearLayout.GONE);
                bGet.setVisibility(LinearLayout.VISIBLE);
                bBack.setVisibility(LinearLayout.GONE);
                stopProgress();
                break;

            // Shows the same prompt text as toBeDiscovered but speaks the registration message; it
            // does not close any progress dialog.
            case measureCompleted:
                tvInfo.setText(R.string.text_oxy10);
                speakText(R.string.reg_measure);
                llBatt.setVisibility(LinearLayout.GONE);
                llData.setVisibility(LinearLayout.GONE);
                bEnable.setVisibility(LinearLayout.GONE);
                bDiscovery.setVisibility(LinearLayout.VISIBLE);
                bDiscovery.setEnabled(true);
                bGet.setVisibility(LinearLayout.GONE);
                bBack.setVisibility(LinearLayout.VISIBLE);
                break;
        }
    }

    /**
     * The Discover button is disabled first so repeated taps cannot start a second connect; the
     * cancel tag lets onCancel restore the Discover page.
     */
    private void discover() {
        //disable discovery button
        bDiscovery.setEnabled(false);
        //show progressDialog for scanning
        showProgress(R.string.please_wait, R.string.searching, true, this, EProgressDialogCancelTag.TAG_AM3_SEARCH);
        //set pagina discovering
        setStatus(discovering);
        //start discovery
        oxy10man.connect();
    }

    @Override
    protected EParameterClass getInstrumentType() {
        return EParameterClass.PULSOX;
    }

    @Override
    protected String getInstrTag() {
        // Instrument tag reported to the base class for this device.
        return "OXY10";
    }

    @Override
    protected Pulsox getSpecificRecord() {
        return this.record;
    }

    @Override
    protected PulsoxMeasure getSpecificMeasureRecord(Pulsox record) {
        return new PulsoxMeasure(record);
    }

    @Override
    protected String getService() {
        // Service path the base class receives for pulse oximetry measures.
        return "/RegOssimetria";
    }

    @Override
    protected boolean isDevicePage() {
        return true;
    }

    /**
     * Does nothing: the values shown come from the device and are rewritten by each packet and by
     * setStatus.
     */
    @Override
    protected void resetForm() {}

    @Override
    protected EPageName getListPageName() {
        return EPageName.PULSOX_LIST;
    }

    /**
     * Any dismissal of the result dialog, however it is closed, opens the pulse oximetry list
     * page.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        mainActivity.displayView(EPageName.PULSOX_LIST);
    }
}
