/*
 * Runs one blood-pressure reading from a Bluetooth ABI cuff through ABI_Driver and stores it as a
 * Pressure record. Button clicks and driver callbacks both move the screen between five states,
 * and setStatus alone decides which buttons and panels show in each. The flow is: enable
 * Bluetooth, discover a device (a short timer, then a driver lookup), start, receive live arm
 * pressure, then a result. The result is saved through the base class, sent on, and shown in a
 * reused dialog. Dismissing that dialog opens the pressure list page.
 */
package it.torvaren.android.hkhealth.ui.pressure.ihealthcardiolab;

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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jiuan.android.sdk.abi.bluetooth.ABICommManager;

import it.torvaren.android.hkdrivers.iHealth.ABI_Driver;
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

public class CardiolabPressFragment extends RegisterMeasureBaseFragment<Pressure, PressureDataSource, PressureMeasure>
        implements View.OnClickListener, IBluetoothActionListener, DialogInterface.OnDismissListener {

    /**
     * Page metadata read by the app's navigation; this page declares no linked fragment.
     */
    public static final int titleRes = R.string.pressione;
    public static final int iconRes = R.drawable.ic_pressure;
    public static final EPageName pageName = EPageName.PRESS_IHEALTH_CARDIOLAB;
    public static final Class<?> linkedFragmentClass = null;

    /**
     * Screen states handled by setStatus, from Bluetooth off through a finished reading.
     */
    private static final int btDisabled = 0;
    private static final int toBeDiscovered = 1;
    private static final int readyForMeasure = 2;
    private static final int measuring = 3;
    private static final int measureCompleted = 4;


    private static final int msgInden = 1;
    private static final int msgBattery = 2;
    private static final int msgUserStatus = 3;
    private static final int msgError = 4;
    private static final int msgAngle = 5;
    private static final int msgPressure = 8;
    private static final int msgMeasure = 9;
    private static final int msgResult = 10;
    private static final int msgPowerOff = 11;



    private Button bEnable;
    private Button bDiscovery;
    private Button bStart;
    private Button bStop;
    private Button bBack;


    private TextView tvInfo;
    private LinearLayout llBattery;
    private TextView tvBatteryLevelUpper;
    private TextView tvBatteryLevelLower;
    private RelativeLayout rlPressure;
    private TextView tvPressureValueArm;
    private ProgressBar pbMeasureArm;
    private TextView tvPressureValueLeg;
    private ProgressBar pbMeasureLeg;


    /**
     * Set once the first result of a run has been saved; cleared each time Start is pressed, so a
     * run stores at most one record.
     */
    private boolean getMeasure = false;
    private  Pressure record;
    private  Dialog dialog;
    private int[] tmpResL;
    /**
     * Raw result array of the last reading; showResult reads it at indices 0 to 2.
     */
    private int[] tmpResU;

    private boolean discovering = false;
    /**
     * Stays null until a discovery finds a device; every driver call below checks for null first.
     */
    private ABI_Driver driver;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_instr_abi_cardiolab, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // The leg readings, their labels and the leg battery text are hidden, so only the arm
        // channel is shown.
        this.tvInfo = (TextView) this.findViewById(R.id.TV_instr_abi_cardiolab);

        this.llBattery = (LinearLayout) this.findViewById(R.id.LL_instr_abi_cardiolab_batt);
        this.tvBatteryLevelUpper = (TextView) this.findViewById(R.id.TV_instr_abi_cardiolab_batt_upper);
        this.tvBatteryLevelLower = (TextView) this.findViewById(R.id.TV_instr_abi_cardiolab_batt_lower);

        this.rlPressure = (RelativeLayout) this.findViewById(R.id.RL_instr_abi_cardiolab_press);
        this.tvPressureValueArm = (TextView) this.findViewById(R.id.TV_instr_abi_cardiolab_value_arm);
        this.pbMeasureArm = (ProgressBar) this.findViewById(R.id.PB_instr_abi_cardiolab_arm);
        this.tvPressureValueLeg = (TextView) this.findViewById(R.id.TV_instr_abi_cardiolab_value_leg);
            tvPressureValueLeg.setVisibility(View.GONE);
        this.pbMeasureLeg = (ProgressBar) this.findViewById(R.id.PB_instr_abi_cardiolab_leg);
            pbMeasureLeg.setVisibility(View.GONE);
        TextView arm_label = (TextView) this.findViewById(R.id.TV_instr_abi_cardiolab_value_arm_label);
            arm_label.setVisibility(View.GONE);
        TextView leg_label = (TextView) this.findViewById(R.id.TV_instr_abi_cardiolab_value_leg_label);
            leg_label.setVisibility(View.GONE);
        // This is the same view as tvBatteryLevelLower, so onBattery still writes the leg level
        // into a hidden view.
        TextView leg_battery = (TextView) this.findViewById(R.id.TV_instr_abi_cardiolab_batt_lower);
            leg_battery.setVisibility(View.GONE);

        this.bEnable = (Button) this.findViewById(R.id.B_instr_abi_cardiolab_enable);
        this.bEnable.setOnClickListener(this);

        this.bDiscovery = (Button) this.findViewById(R.id.B_instr_abi_cardiolab_discover);
        this.bDiscovery.setOnClickListener(this);

        this.bStart = (Button) this.findViewById(R.id.B_instr_abi_cardiolab_start);
        this.bStart.setOnClickListener(this);

        this.bStop = (Button) this.findViewById(R.id.B_instr_abi_cardiolab_stop);
        this.bStop.setOnClickListener(this);

        this.bBack = (Button) this.findViewById(R.id.B_instr_abi_cardiolab_back);
        this.bBack.setOnClickListener(this);

        // The data source is built here and again in showResult just before a record is sent.
        this.datasource = new PressureDataSource(this.mainActivity);

        // One dialog is made per fragment and reused for every result; its dismiss listener sends
        // the user to the list page.
        dialog = new Dialog(this.mainActivity);

        dialog.setOnDismissListener(this);
    }



    @Override
    public void onResume() {
        super.onResume();
        // The layout is rebuilt from the live state on each resume, because Bluetooth or the
        // device may have changed while the page was away.
        this.checkStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.B_instr_abi_cardiolab_enable) {
            // The fragment passes itself as the Bluetooth listener, so onBluetoothEnabled later
            // moves the screen to the discovery state. The button is disabled to block repeat
            // taps; setStatus(btDisabled) re-enables it.
            this.enableBluetooth(this);
            this.bEnable.setEnabled(false);
        }
        if (v.getId() == R.id.B_instr_abi_cardiolab_discover) {
            this.discovering = true;
            this.bDiscovery.setEnabled(false);
            this.showProgress(R.string.please_wait, R.string.discovering, false, null, null);

            // One 500 ms countdown (a single tick equal to its length) gives a progress pause
            // before the driver is looked up on finish.
            new CountDownTimer(500, 500) {
                @Override
                public void onFinish() {
                    stopProgress();

                    // The handler is registered with the lookup. When a driver is returned, the
                    // next state comes from its callbacks, such as discovered or onError, not from
                    // this click.
                    driver = mainActivity.driverManager.getDriver(driverHandler);
                    if (driver == null) {
                        showToast("Nessun dispositivo trovato");
                        setStatus(toBeDiscovered);
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                }
            }.start();

        }
        if (v.getId() == R.id.B_instr_abi_cardiolab_start) {
            // Results from the last run are cleared before the cuff is started, so the first
            // result of this run is saved.
            this.setStatus(measuring);
            tmpResL = null;
            tmpResU = null;
            getMeasure = false;
            if (this.driver != null){
                this.driver.startMeasureUpperLimb();
            }
        }
        if (v.getId() == R.id.B_instr_abi_cardiolab_stop) {
            // These two calls are overridden at once by setStatus(readyForMeasure), which hides
            // Stop and shows Start.
            this.bStart.setEnabled(true);
            this.bStop.setEnabled(false);
            if (this.driver != null){
                this.driver.interruptMeasure();
            }
            this.setStatus(readyForMeasure);
        }
        if (v.getId() == R.id.B_instr_abi_cardiolab_back) {
            this.mainActivity.displayView(EPageName.PRESSURE);
        }
    }


    /**
     * Shows a toast for codes 5 to 8; any other code is only logged.
     */
    public void statusError(int status) {
        Utility.writeLog(Log.DEBUG, "statusError: " + status);

        switch (status) {
            case 5:
                Toast.makeText(this.mainActivity, "Validation failure on userid, clientID, or clientSecret", Toast.LENGTH_SHORT).show();
                break;
            case 6:
                Toast.makeText(this.mainActivity, "The application is not authorized", Toast.LENGTH_SHORT).show();
                break;
            case 7:
                Toast.makeText(this.mainActivity, "The user is not authorized", Toast.LENGTH_SHORT).show();
                break;
            case 8:
                Utility.writeLog(Log.DEBUG, "status 8");
                Toast.makeText(this.mainActivity, "Validation failure from network error", Toast.LENGTH_SHORT).show();
                break;
        }
    }


    private void showPressureArm(int pressure) {
        // %3d pads to three characters, e.g. 90 gives " 90". The bar takes a third of the value
        // with integer division, e.g. 150 gives 50 and 100 gives 33.
        this.tvPressureValueArm.setText(String.format("%3d", pressure));
        this.pbMeasureArm.setProgress(pressure / 3);
    }

    private void showResult(ABI_Driver.Result result) {
        // When the driver gives no raw array, nothing is saved and the screen stays in the state
        // onResult set.
        this.tmpResU = result.raw;
        if (this.tmpResU != null) {
            // Guards against a second result in the same run making a second record or dialog.
            if (!this.getMeasure) {
                this.getMeasure = true;
                // This runs after onResult has set the discovery state. The completed state does
                // not touch the Enable and Discover buttons, so Discover stays visible next to
                // Start.
                setStatus(measureCompleted);

                this.record = new Pressure();
                // The date is stored as text to the minute, from the phone clock at the moment the
                // result arrives.
                String dateMis = Utility.getStringFromCalendar(Calendar.getInstance(), "dd/MM/yyyy HH:mm");
                this.record.setDateMis(dateMis);
                // Systolic is the sum of the first two raw values and diastolic is the second, so
                // the array needs at least three entries. Example: raw {40, 80, 70} stores
                // systolic "120", diastolic "80" and rate "70".
                this.record.setValueSist(String.valueOf(this.tmpResU[0] + this.tmpResU[1]));
                this.record.setValueDiast(String.valueOf(this.tmpResU[1]));
                this.record.setValueFreq(String.valueOf(this.tmpResU[2]));

                this.datasource = new PressureDataSource(this.mainActivity);
                // The record is complete before checkSendData runs; getSpecificRecord returns this
                // same object.
                this.checkSendData();

                float textSize = Utility.getScaledFontSize(this.mainActivity, R.dimen.fontsize_dialog_measure);
                // Fills the shared dialog with the record at a font size scaled for this screen.
                PressureFragment.getMeasureDialog(dialog, textSize, this.record);
                dialog.show();
            }
        }
    }


    private void checkStatus() {
        // Bluetooth off comes first, whatever the driver holds. Otherwise the cuff counts as ready
        // only when a driver exists and reports ready.
        if (!this.isBluetoothEnabled()) {
            this.setStatus(btDisabled);
        } else {
            if ((this.driver != null) && (driver.isReady())){
                this.setStatus(readyForMeasure);
            } else {
                this.setStatus(toBeDiscovered);
            }
        }
    }


    /**
     * Each state sets the visibility of all the controls it affects, so calling it again is
     * harmless. Every state except measureCompleted also closes the discovery progress. The
     * measuring state is the one that does not speak its text.
     */
    private void setStatus(int status) {
        switch (status) {
            case btDisabled:
                this.tvInfo.setText(R.string.enable_bluetooth_text);
                this.speakText(R.string.enable_bluetooth_text);
                this.bEnable.setVisibility(View.VISIBLE);
                this.bEnable.setEnabled(true);
                this.bDiscovery.setVisibility(View.GONE);
                this.bStart.setVisibility(View.GONE);
                this.bStop.setVisibility(View.GONE);

                this.llBattery.setVisibility(View.GONE);

                this.rlPressure.setVisibility(View.GONE);
                this.bBack.setVisibility(View.VISIBLE);

                this.stopProgress();
                break;
            case toBeDiscovered:
                this.tvInfo.setText(R.string.start_search_cardiolab);
                this.speakText(R.string.start_search_cardiolab);
                this.bEnable.setVisibility(View.GONE);
                this.bDiscovery.setVisibility(View.VISIBLE);
                this.bDiscovery.setEnabled(true);
                this.bStart.setVisibility(View.GONE);
                this.bStop.setVisibility(View.GONE);

                this.llBattery.setVisibility(View.GONE);

                this.rlPressure.setVisibility(View.GONE);
                this.bBack.setVisibility(View.VISIBLE);

                this.stopProgress();
                break;
            case readyForMeasure:
                this.tvInfo.setText(R.string.text_bp5);
                this.speakText(R.string.text_bp5);
                this.bEnable.setVisibility(View.GONE);
                this.bDiscovery.setVisibility(View.GONE);
                // Discover is hidden here but left enabled, so it works at once if a later state
                // shows it again.
                this.bDiscovery.setEnabled(true);
                this.bStart.setVisibility(View.VISIBLE);
                this.bStop.setVisibility(View.GONE);

                this.llBattery.setVisibility(View.VISIBLE);
                if (this.driver != null){
                    // Asks the device for its battery levels; the answer comes back in onBattery.
                    this.driver.getBattery();
                }

                this.rlPressure.setVisibility(View.VISIBLE);
                // Three spaces clear the value while keeping the width that %3d writes.
                this.tvPressureValueArm.setText("   ");
                this.tvPressureValueLeg.setText("   ");
                this.bBack.setVisibility(View.VISIBLE);

                this.stopProgress();
                break;
            case measuring:
                this.tvInfo.setText(R.string.measuring);
                this.bEnable.setVisibility(View.GONE);
                this.bDiscovery.setVisibility(View.GONE);
                this.bDiscovery.setEnabled(true);
                this.bStart.setVisibility(View.GONE);
                this.bStop.setVisibility(View.VISIBLE);
                this.bStop.setEnabled(true);

                this.llBattery.setVisibility(View.VISIBLE);

                this.rlPressure.setVisibility(View.VISIBLE);
                // Back is hidden during a reading, so the user cannot leave the page with the cuff
                // inflating; Stop is the way out.
                this.bBack.setVisibility(View.GONE);

                this.stopProgress();
                break;

            case measureCompleted:
                // The info text goes back to the ready message, while the spoken text announces
                // that the reading was recorded.
                this.tvInfo.setText(R.string.text_bp5);
                this.speakText(R.string.reg_measure);
                this.bStart.setVisibility(View.VISIBLE);
                this.bStop.setVisibility(View.GONE);
                this.bBack.setVisibility(View.VISIBLE);

                this.llBattery.setVisibility(View.VISIBLE);

                this.rlPressure.setVisibility(View.VISIBLE);
                break;

        }
    }


    @Override
    protected EParameterClass getInstrumentType() {
        return EParameterClass.PRESSURE;
    }

    @Override
    protected String getInstrTag() {
        // Tag and service path are used by the base class when it registers and sends this
        // instrument's measures.
        return "CARDIOLAB";
    }

    @Override
    protected Pressure getSpecificRecord() {
        // Returns null until the first result has been saved.
        return this.record;
    }

    @Override
    protected PressureMeasure getSpecificMeasureRecord(Pressure record) {
        return new PressureMeasure(record);
    }

    @Override
    protected String getService() {
        return "/RegPressione";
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
        return EPageName.PRESS_LIST;
    }





    ////////////////////////////////////////////////////////////////////////////////////////////////
    // BLUETOOTH MANAGER
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBluetoothEnabled() {
        // Called back after the request made by the Enable button.
        this.setStatus(toBeDiscovered);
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



    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        this.mainActivity.displayView(EPageName.PRESS_LIST);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // ABI LISTENER
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private ABI_Driver.Handler driverHandler = new ABI_Driver.Handler() {
        @Override
        public void registered(String deviceType, String deviceMac) {
        }
        
        @Override
        public void discovered(String deviceType, String deviceMac) {
            showToast("Trovato dispositivo ABI (Pressione)");
            // A found device makes Start available at once; the battery query is sent by this
            // state change.
            setStatus(readyForMeasure);
        }

        @Override
        public void unregistered(String deviceType, String deviceMac) {
        }
        
        @Override
        public void onError(ABI_Driver.Error error) {
            showToast(error.description);
            // After any driver error, the user must run discovery again.
            setStatus(toBeDiscovered);
        }
        
        @Override
        public void onBattery(ABI_Driver.Battery battery) {
            // Levels are shown only while the vendor SDK control object exists. The text is the
            // localized limb label, then the level and " %".
            if (ABICommManager.abiControl != null) {
                String tmp = getResources().getString(R.string.arm);
                tvBatteryLevelUpper.setText(tmp + battery.upper + " %");
                tmp = getResources().getString(R.string.leg);
                tvBatteryLevelLower.setText(tmp + battery.lower + " %");
            }
        }
        
        @Override
        public void onReady(boolean ok, int status) {
            // A failed ready report leaves the screen unchanged.
            if (ok){
                setStatus(measuring);
            }
        }
        
        @Override
        public void onPressure(ABI_Driver.Pressure pressure) {
        }
        
        @Override
        public void onMeasure(ABI_Driver.Measure measure) {
            // Only type 0 updates the arm value. Every measure callback, whatever its type,
            // re-applies the measuring layout.
            if (measure.type == 0){
                showPressureArm(measure.val0);
            }
            setStatus(measuring);
        }
        
        @Override
        public void onResult(ABI_Driver.Result result) {
            // The discovery state is set first; showResult then switches to the completed state
            // only if a new record is saved.
            setStatus(toBeDiscovered);
            showResult(result);
        }
        
        @Override
        public void onReceive(String msg) {

        }
        
        @Override
        public void onPoweroff(int type) {
            // When the cuff powers off, the screen goes back to discovery, since the device must
            // be found again.
            setStatus(toBeDiscovered);
        }
    };

}
