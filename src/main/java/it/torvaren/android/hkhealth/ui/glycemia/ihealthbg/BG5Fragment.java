/*
 * Guides the user through a blood glucose reading with a Bluetooth meter and saves the result.
 * onResume checks the camera and the stored strip code, checkStatus picks the first step, and the
 * Bluetooth enable and search buttons get a driver whose handler callbacks move a numbered status
 * forward. setStatus is the one place that turns a status into prompt text, spoken text and button
 * visibility. It uses views bound in onActivityCreated, so it must not run before that. A reading
 * opens a dialog whose closing saves the record, while readings stored on the meter are saved on a
 * worker thread and deleted from the meter only when every save succeeded.
 */
package it.torvaren.android.hkhealth.ui.glycemia.ihealthbg;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import it.torvaren.android.hkdrivers.iHealth.BG5_Driver;
import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.RegisterMeasureBaseFragment;
import it.torvaren.android.hkhealth.core.db.Glycemia;
import it.torvaren.android.hkhealth.core.db.GlycemiaDataSource;
import it.torvaren.android.hkhealth.core.enums.EModality;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.interfaces.IAlertDialogCloseListener;
import it.torvaren.android.hkhealth.core.interfaces.IBluetoothActionListener;
import it.torvaren.android.hkhealth.core.model.ws.GlycemiaMeasure;
import it.torvaren.android.hkhealth.core.util.Utility;
import it.torvaren.android.hkhealth.ui.glycemia.GlycemiaFragment;

import java.util.Calendar;
import java.util.List;

/**
 * Of the Bluetooth listener callbacks, only onBluetoothEnabled acts; progress after that comes
 * from the driver handler, not from discovery events.
 */
public class BG5Fragment extends RegisterMeasureBaseFragment<Glycemia, GlycemiaDataSource, GlycemiaMeasure> implements View.OnClickListener, IAlertDialogCloseListener, IBluetoothActionListener {
    public static final EPageName pageName = EPageName.GLYC_IHEALTH_BG5;
    public static final Class<?> linkedFragmentClass = null;
    public static final int titleRes = R.string.glyc_instr;
    public static final int iconRes = R.drawable.ic_glycemia;
    /**
     * Status codes taken by setStatus; they only need to be distinct switch labels, and their
     * numeric order carries no meaning.
     */
    private static final int btDisabled = 0;
    private static final int codeNotPresent = 1;
    private static final int toBeDiscovered = 2;
    private static final int discovering = 3;
    private static final int toBeConnected = 4;
    private static final int toBeInitialized = 5;
    private static final int initCompleted = 6;
    private static final int stripInserted = 7;
    private static final int measuring = 8;
    private static final int notUsable = 9;
    private static final int askingCode = 10;
    private static final int measureCompleted = 11;
    /**
     * Stops onResume from asking about a new barcode again while that question is open;
     * alertClosed clears it when the READ-BARCODE dialog closes.
     */
    private boolean askCodeReadShown = false;
    private Button bEnable, bDiscovery, bGetCode, bBack;
    private TextView tvInfo;
    private ImageView checkCodePresent;
    /**
     * Built by showResult, given med and meal in alertClosed and handed to the base class through
     * getSpecificRecord; it is null until the first reading.
     */
    private Glycemia record;
    /**
     * One dialog made in onActivityCreated and refilled by showResult for each reading.
     */
    private Dialog d;
    private BG5_Driver driver;
    /**
     * Meter events arrive here once onClick has passed this handler to the driver manager; each
     * event maps to a status change.
     */
    private BG5_Driver.Handler driverHandler = new BG5_Driver.Handler() {
        @Override
        public void registered(String deviceType, String deviceMac) {

        }

        @Override
        public void discovered(String deviceType, String deviceMac) {
            // Sends the stored strip code to the meter; a missing driver or a rejected code
            // returns to the search step instead of the insert-strip prompt.
            showToast("Trovato dispositivo BG5: " + deviceMac);
            if (driver == null || !driver.init(HKApplication.getInstance().getBg5Code())) {
                setStatus(toBeDiscovered);
            } else {
                setStatus(initCompleted);
            }
        }

        @Override
        public void unregistered(String deviceType, String deviceMac) {

        }

        @Override
        public void onPlugIn() {

        }

        @Override
        public void onPullOut() {

        }

        @Override
        public void onReady(boolean isNormal, int battery) {
            if (isNormal && driver != null && driver.init(HKApplication.getInstance().getBg5Code())) {
                // A normal ready report re-sends the stored code and, once the meter accepts it,
                // moves to the insert-strip prompt; any other report returns to the search step.
                setStatus(initCompleted);
            } else {
                setStatus(toBeDiscovered);
            }
        }

        @Override
        public void onReceiveOfflineData(List<BG5_Driver.OfflineData> dataList) {
            // The list goes through saveOfflineData, which ignores null or empty lists and works
            // only in patient modality.
            saveOfflineData(dataList);
        }

        @Override
        public void onStripIn() {
            setStatus(stripInserted);
        }

        @Override
        public void onGetBlood() {
            setStatus(measuring);
        }

        @Override
        public void onStripOut() {
            showToast("onStripOut");
            // Pulling the strip ends the link, so the next reading starts with a new search.
            if (driver != null) {
                driver.disconnect();
            }
            setStatus(toBeDiscovered);
        }

        @Override
        public void onResult(int result) {
            // A negative result is logged and reported as a warning but opens no dialog; for
            // example 105 opens the measure dialog with the value "105".
            if (result < 0) {
                Utility.writeLog(Log.INFO, "result < 0");
                Mint.logEvent("BG5 negative result: " + result, MintLogLevel.Warning);
            } else {
                showResult(result);
            }
        }

        @Override
        public void onPowerOff() {
            if (driver != null) {
                driver.disconnect();
            }
            setStatus(toBeDiscovered);
        }

        @Override
        public void onError(BG5_Driver.Error error) {
            showToast("Errore: " + error.description);
            // Every error first returns to the search step; error number 11 then overrides that
            // with the get-code prompt so the user scans the strip code again.
            setStatus(toBeDiscovered);
            if (error.errNum == 11) {
                setStatus(codeNotPresent);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_instr_glyc_bg5, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views and the data source are set up here; every setStatus call dereferences these
        // fields, so none may come earlier.
        super.onActivityCreated(savedInstanceState);
        tvInfo = (TextView) findViewById(R.id.TV_instr_glyc_bg5);
        bEnable = (Button) findViewById(R.id.B_instr_glyc_bg5_enable);
        bEnable.setOnClickListener(this);
        bDiscovery = (Button) findViewById(R.id.B_instr_glyc_bg5_discover);
        bDiscovery.setOnClickListener(this);
        bGetCode = (Button) findViewById(R.id.B_instr_glyc_bg5_scan);
        bGetCode.setOnClickListener(this);
        checkCodePresent = (ImageView) findViewById(R.id.IV_instr_glyc_bg5_code);
        bBack = (Button) findViewById(R.id.B_instr_glyc_bg5_back);
        bBack.setOnClickListener(this);
        datasource = new GlycemiaDataSource(mainActivity);
        d = new Dialog(mainActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a usable camera the strip code cannot be scanned, so the page stays at notUsable
        // and skips the other checks.
        if (!isCameraOK()) {
            setStatus(notUsable);
        } else {
            String barcodeRead = getBarcodeRead();
            // A non-empty code returned by the scan page is stored, then cleared so a later resume
            // does not store it again.
            if (barcodeRead.length() > 0) {
                HKApplication.getInstance().setBg5Code(barcodeRead);
                setBarcodeRead("");
                checkStatus();
            } else if (HKApplication.getInstance().getBg5Code().length() > 0 && !askCodeReadShown) {
                askCodeReadShown = true;
                doubleButtonAlertDialog("READ-BARCODE", R.string.warning, R.string.ask_barcode_read, this);
                setStatus(askingCode);
            } else {
                checkStatus();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each button is tested in its own if; the ids differ, so at most one branch runs per
        // click.
        if (v.getId() == R.id.B_instr_glyc_bg5_enable) {
            enableBluetooth(this);
            // Stays disabled until setStatus(btDisabled) enables it again, so the enable request
            // cannot be sent twice from here.
            bEnable.setEnabled(false);
        }

        if (v.getId() == R.id.B_instr_glyc_bg5_discover) {
            bDiscovery.setEnabled(false);
            setStatus(discovering);

            // A single 500 ms wait before the driver lookup; onTick does nothing and onFinish runs
            // once.
            new CountDownTimer(500, 500) {
                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    stopProgress();
                    // If a driver is returned, the status stays at discovering with the progress
                    // closed until discovered or onReady moves it on.
                    driver = mainActivity.driverManager.getDriver(driverHandler);
                    if (driver == null) {
                        showToast("Nessun dispositivo trovato");
                        setStatus(toBeDiscovered);
                    }
                }
            }.start();
        }

        if (v.getId() == R.id.B_instr_glyc_bg5_scan) {
            mainActivity.displayView(EPageName.SCAN);
        }

        if (v.getId() == R.id.B_instr_glyc_bg5_back) {
            mainActivity.displayView(EPageName.GLYCEMIA);
        }
    }

    @Override
    public void alertClosed(String tag, String command) {
        // The base class handles the close first, then the two tags known to this page are
        // checked.
        super.alertClosed(tag, command);
        if (tag.equals("READ-BARCODE")) {
            askCodeReadShown = false;
            // OK opens the scan page, whose result onResume picks up; any other answer falls back
            // to checkStatus.
            if (command.contains("OK")) {
                mainActivity.displayView(EPageName.SCAN);
            } else {
                checkStatus();
            }
        }
        if (tag.equals("MEASURE_DIALOG")) {
            // The dialog returns "med|meal", split on an escaped pipe because split takes a regex;
            // "A|B" gives med "A" and meal "B", and "A" alone leaves meal empty.
            String[] spinnerSel = command.split("\\|");
            String med = "", meal = "";
            if (spinnerSel.length > 0)
                med = spinnerSel[0];
            if (spinnerSel.length > 1)
                meal = spinnerSel[1];
            record.setMed(med);
            record.setMeal(meal);
            // A new data source is made before checkSendData, which sends the record returned by
            // getSpecificRecord.
            datasource = new GlycemiaDataSource(mainActivity);
            checkSendData();
            mainActivity.displayView(EPageName.GLYC_LIST);
        }
    }

    private void saveOfflineData(List<BG5_Driver.OfflineData> historyRecords) {
        // The save runs on its own thread so that the database writes stay off the caller's
        // thread.
        if (historyRecords != null && !historyRecords.isEmpty() && getModality().equals(EModality.PATIENT)) {
            BG5SaveOfflineDataRunnable bg5save = new BG5SaveOfflineDataRunnable(historyRecords);
            new Thread(bg5save).start();
        }
    }

    private void showResult(int result) {
        Utility.writeLog(Log.INFO, "showResult: " + result);
        setStatus(measureCompleted);

        record = new Glycemia();
        // The reading takes the phone's current time in the format the record uses, not a time
        // reported by the meter.
        String dateMis = Utility.getStringFromCalendar(Calendar.getInstance(), "dd/MM/yyyy HH:mm");
        record.setDateMis(dateMis);
        record.setValue(String.valueOf(result));
        float ts = Utility.getScaledFontSize(mainActivity, R.dimen.fontsize_dialog_measure);
        // This fragment is passed as the listener, and the MEASURE_DIALOG branch of alertClosed
        // then fills med and meal and saves.
        GlycemiaFragment.getMeasureDialog(d, ts, record, this);
        d.show();
    }

    private void checkStatus() {
        // The strip code is checked before Bluetooth, so a missing code always wins; the check
        // icon shows whether a code is stored.
        if (HKApplication.getInstance().getBg5Code().length() > 0) {
            checkCodePresent.setVisibility(View.VISIBLE);
            if (!isBluetoothEnabled()) {
                setStatus(btDisabled);
            } else {
                setStatus(toBeDiscovered);
            }
        } else {
            checkCodePresent.setVisibility(View.INVISIBLE);
            setStatus(codeNotPresent);
        }
    }

    @Override
    public void onBluetoothEnabled() {
        // Once Bluetooth is on, the page moves straight to the search prompt.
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

    /**
     * Every known status except measureCompleted sets the text, speaks it and sets all four
     * buttons; an unknown value is only logged.
     */
    private void setStatus(int status) {
        Utility.writeLog(Log.INFO, "status: " + status);
        switch (status) {
            case btDisabled:
                tvInfo.setText(R.string.enable_bluetooth_text);
                speakText(R.string.enable_bluetooth_text);
                bGetCode.setVisibility(View.GONE);
                bEnable.setVisibility(View.VISIBLE);
                bEnable.setEnabled(true);
                bDiscovery.setVisibility(View.GONE);
                bBack.setVisibility(View.VISIBLE);
                stopProgress();
                break;
            case codeNotPresent:
                tvInfo.setText(R.string.bg1_get_code);
                speakText(R.string.bg1_get_code);
                bGetCode.setVisibility(View.VISIBLE);
                bEnable.setVisibility(View.GONE);
                bDiscovery.setVisibility(View.GONE);
                bBack.setVisibility(View.VISIBLE);
                stopProgress();
                break;
            case toBeDiscovered:
                tvInfo.setText(R.string.start_search_text);
                speakText(R.string.start_search_text);
                bGetCode.setVisibility(View.GONE);
                bEnable.setVisibility(View.GONE);
                bDiscovery.setVisibility(View.VISIBLE);
                bDiscovery.setEnabled(true);
                bBack.setVisibility(View.VISIBLE);
                stopProgress();
                break;
            case discovering:
                tvInfo.setText(R.string.discovering);
                speakText(R.string.discovering);
                bGetCode.setVisibility(View.GONE);
                bEnable.setVisibility(View.GONE);
                bDiscovery.setVisibility(View.GONE);
                // Back is hidden from discovering through measuring, so the user cannot leave
                // while the meter is being reached or is reading.
                bBack.setVisibility(View.GONE);
                showProgress(R.string.please_wait, R.string.discovering, false, null, null);
                break;
            case toBeConnected:
                tvInfo.setText(R.string.connecting);
                speakText(R.string.connecting);
                bGetCode.setVisibility(View.GONE);
                bEnable.setVisibility(View.GONE);
                bDiscovery.setVisibility(View.GONE);
                bBack.setVisibility(View.GONE);
                // Any open progress dialog is closed before a new one opens with the new message.
                stopProgress();
                showProgress(R.string.please_wait, R.string.connecting, false, null, null);
                break;
            case toBeInitialized:
                tvInfo.setText(R.string.initializing);
                speakText(R.string.initializing);
                bGetCode.setVisibility(View.GONE);
                bEnable.setVisibility(View.GONE);
                bDiscovery.setVisibility(View.GONE);
                bBack.setVisibility(View.GONE);
                stopProgress();
                showProgress(R.string.please_wait, R.string.initializing, false, null, null);
                break;
            case initCompleted:
                tvInfo.setText(R.string.insert_strip);
                speakText(R.string.insert_strip);
                bGetCode.setVisibility(View.GONE);
                bEnable.setVisibility(View.GONE);
                bDiscovery.setVisibility(View.GONE);
                bBack.setVisibility(View.GONE);
                stopProgress();
                break;
            case stripInserted:
                tvInfo.setText(R.string.get_blood);
                speakText(R.string.get_blood);
                bGetCode.setVisibility(View.GONE);
                bEnable.setVisibility(View.GONE);
                bDiscovery.setVisibility(View.GONE);
                bBack.setVisibility(View.GONE);
                stopProgress();
                break;
            case measuring:
                tvInfo.setText(R.string.measuring);
                speakText(R.string.measuring);
                bGetCode.setVisibility(View.GONE);
                bEnable.setVisibility(View.GONE);
                bDiscovery.setVisibility(View.GONE);
                bBack.setVisibility(View.GONE);
                stopProgress();
                break;
            case notUsable:
                tvInfo.setText(R.string.not_autofocus_camera);
                speakText(R.string.not_autofocus_camera);
                bGetCode.setVisibility(View.GONE);
                // This case also hides the code icon, because no code check is made when the
                // camera is unusable.
                checkCodePresent.setVisibility(View.INVISIBLE);
                bEnable.setVisibility(View.GONE);
                bDiscovery.setVisibility(View.GONE);
                bBack.setVisibility(View.VISIBLE);
                stopProgress();
                break;
            case measureCompleted:
                // Only speaks; the text and buttons keep the measuring layout while the measure
                // dialog is shown.
                speakText(R.string.reg_measure);
                break;
        }
    }

    @Override
    protected EParameterClass getInstrumentType() {
        return EParameterClass.GLYCEMIA;
    }

    @Override
    protected String getInstrTag() {
        return "BG5";
    }

    @Override
    protected Glycemia getSpecificRecord() {
        return record;
    }

    @Override
    protected GlycemiaMeasure getSpecificMeasureRecord(Glycemia record) {
        return new GlycemiaMeasure(record);
    }

    @Override
    protected String getService() {
        // Service path used by the base class when it sends glycemia records.
        return "/RegGlicemia";
    }

    @Override
    protected boolean isDevicePage() {
        return true;
    }

    @Override
    protected void resetForm() {

    }

    @Override
    protected EPageName getListPageName() {
        return EPageName.GLYC_LIST;
    }

    /**
     * Holds the downloaded list and saves each entry as a glycemia record on a worker thread.
     */
    private class BG5SaveOfflineDataRunnable implements Runnable {
        private List<BG5_Driver.OfflineData> historyRecords;

        public BG5SaveOfflineDataRunnable(List<BG5_Driver.OfflineData> historyRecords) {
            this.historyRecords = historyRecords;
        }

        @Override
        public void run() {
            // Uses its own data source, separate from the fragment's datasource field.
            GlycemiaDataSource gds = new GlycemiaDataSource(mainActivity);
            int errors = 0;
            for (int i = 0; i < historyRecords.size(); i++) {
                String glicValue = String.valueOf(historyRecords.get(i).val);
                // The meter date comes as "yyyy-MM-dd HH:mm" and is rewritten as "dd/MM/yyyy
                // HH:mm" to match readings taken live.
                String dateTimeMis = Utility.getDateTimeConverted(historyRecords.get(i).date, "yyyy-MM-dd HH:mm", "dd/MM/yyyy HH:mm");
                // The send-request time is the moment of saving, and it is also used as the
                // last-notify time.
                String dateTimeReqSend = Utility.getStringFromCalendar(Calendar.getInstance(), "dd/MM/yyyy HH:mm");
                Utility.writeLog(Log.INFO, "offline record: " + glicValue + " - " + dateTimeMis + " - " + dateTimeReqSend);
                Glycemia record = new Glycemia();
                record.setDateMis(dateTimeMis);
                record.setPatient(getPatientEmail());
                record.setValue(glicValue);
                record.setMed("");
                record.setMeal("");
                record.setInstr("BG5");
                record.setDateSendReq(dateTimeReqSend);
                record.setPatient(getPatientEmail());
                record.setUserType(String.valueOf(HKApplication.getInstance().getLoggedUser().getUsrtype()));
                record.setLastNotify(record.getDateSendReq());
                // The record is turned into a GlycemiaMeasure and stored as JSON in its user data
                // before saving.
                String userData = getRecordJson(getSpecificMeasureRecord(record));
                record.setUserData(userData);
                // A null result from addRecord counts as a failed save; the loop goes on with the
                // remaining entries.
                if (gds.addRecord(record) == null) {
                    Utility.writeLog(Log.INFO, "offline record error");
                    errors++;
                }
            }
            String msgSaved;
            // Exactly one entry saved without error gives the single message; otherwise [nrec]
            // becomes the saved count, so 5 entries with 2 errors shows 3, and 1 entry with 1
            // error shows 0.
            if (historyRecords.size() == 1 && errors == 0) {
                msgSaved = mainActivity.getString(R.string.offline_single_data_saved);
            } else {
                msgSaved = mainActivity.getString(R.string.offline_multi_data_saved);
                msgSaved = msgSaved.replace("[nrec]", String.valueOf(historyRecords.size() - errors));
            }
            final String msg = msgSaved;
            // The toast is posted to the UI thread because this code runs on the worker thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(msg);
                }
            });
            if (errors == 0) {
                // The meter is asked to delete its stored readings only when every entry was
                // saved.
                driver.deleteOfflineData();
            }
        }
    }
}
