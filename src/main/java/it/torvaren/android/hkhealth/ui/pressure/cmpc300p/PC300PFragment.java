/*
 * Runs a blood pressure measurement on a PC300 device over Bluetooth through PC300Manager, then
 * turns the final reading into a Pressure record for the base class to register. The screen moves
 * between five integer states applied by setStatus, driven by button clicks and by the manager's
 * callbacks. The connected and justConnected flags are shared by those callbacks: connected() sets
 * both, the first battery report clears justConnected and shows the ready state, and a disconnect
 * or a successful measurement clears connected. On success the record is built, checkSendData is
 * called and a result dialog is shown; dismissing that dialog opens the pressure list page.
 */
package it.torvaren.android.hkhealth.ui.pressure.cmpc300p;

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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.RegisterMeasureBaseFragment;
import it.torvaren.android.hkhealth.core.db.Pressure;
import it.torvaren.android.hkhealth.core.db.PressureDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.interfaces.IBluetoothActionListener;
import it.torvaren.android.hkhealth.core.model.ws.PressureMeasure;
import it.torvaren.android.hkhealth.core.util.DecodeErrorCodes;
import it.torvaren.android.hkhealth.core.util.Utility;
import it.torvaren.android.hkhealth.core.util.pc300.PC300Manager;
import it.torvaren.android.hkhealth.core.util.pc300.interfaces.IPC300GeneralListener;
import it.torvaren.android.hkhealth.core.util.pc300.interfaces.IPC300PressureListener;
import it.torvaren.android.hkhealth.ui.pressure.PressureFragment;

import java.util.Calendar;

public class PC300PFragment extends
	RegisterMeasureBaseFragment<Pressure, PressureDataSource, PressureMeasure>
	implements View.OnClickListener, IBluetoothActionListener,
	IPC300PressureListener, IPC300GeneralListener, DialogInterface.OnDismissListener {
    public static final int iconRes = R.drawable.ic_pressure;
    public static final int titleRes = R.string.pressione;
    private TextView tvInfo;
    private LinearLayout llBattery;
    private LinearLayout llPressure;
    private TextView tvBatteryLevel;
    private TextView tvPressureValue;
    private ProgressBar pbMeasure;
    private PC300Manager pc300manager;
    private Button bEnable;
    private Button bDiscovery;
    private Button bStart;
    private Button bStop;
    private Button bBack;
    private Dialog dialog;
    private Pressure record;
    /**
     * Set by connected() and cleared by the first batteryLevel call, so only the first battery
     * report after a connection switches the screen to readyForMeasure.
     */
    private boolean justConnected = false;
    /**
     * True from connected() until disconnected() or a successful measurement; it decides whether
     * onError shows a toast and whether disconnected() acts at all.
     */
    private boolean connected = false;
    public static final EPageName pageName = EPageName.PRESS_CM_PC300P;
    public static final Class<?> linkedFragmentClass = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			     Bundle savedInstanceState) {
	return inflater.inflate(R.layout.fragment_instr_press_pc300p, container,
		false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	tvInfo = (TextView) findViewById(R.id.TV_instr_press_pc300p);
	llBattery = (LinearLayout) findViewById(R.id.LL_instr_press_pc300p_batt);
	tvBatteryLevel = (TextView) findViewById(R.id.TV_instr_press_pc300p_batt);
	llPressure = (LinearLayout) findViewById(R.id.LL_instr_press_pc300p_press);
	tvPressureValue = (TextView) findViewById(R.id.TV_instr_press_pc300p_value);
	pbMeasure = (ProgressBar) findViewById(R.id.PB_instr_press_pc300p);
	bEnable = (Button) findViewById(R.id.B_instr_press_pc300p_enable);
	bEnable.setOnClickListener(this);
	bDiscovery = (Button) findViewById(R.id.B_instr_press_pc300p_discover);
	bDiscovery.setOnClickListener(this);
	bStart = (Button) findViewById(R.id.B_instr_press_pc300p_start);
	bStart.setOnClickListener(this);
	bStop = (Button) findViewById(R.id.B_instr_press_pc300p_stop);
	bStop.setOnClickListener(this);
	bBack = (Button) findViewById(R.id.B_instr_press_pc300p_back);
	bBack.setOnClickListener(this);
	// datasource is inherited from the base class and is created here once the activity exists.
	this.datasource = new PressureDataSource(mainActivity);
	// One dialog is reused for every result, and its dismiss listener sends the user to the
	// pressure list.
	dialog = new Dialog(mainActivity);
	dialog.setOnDismissListener(this);
    }

    @Override
    protected EParameterClass getInstrumentType() {
	return EParameterClass.PRESSURE;
    }

    @Override
    public void onResume() {
	super.onResume();
	// The state is recomputed on every resume, so the screen follows any change to the Bluetooth
	// adapter made while the fragment was paused.
	checkStatus();
    }

    @Override
    public void onDetach() {
	super.onDetach();
	// Closes the device link when the fragment leaves its activity; pc300manager stays null if
	// discovery was never pressed.
	if (pc300manager != null)
	    pc300manager.disconnect();
    }

    @Override
    public void onClick(View v) {
	if (v.getId() == R.id.B_instr_press_pc300p_enable) {
	    enableBluetooth(this);
	    // The button stays disabled until setStatus(btDisabled) enables it again or
	    // onBluetoothEnabled hides it.
	    bEnable.setEnabled(false);
	}
	if (v.getId() == R.id.B_instr_press_pc300p_discover) {
	    // This progress is closed by stopProgress in setStatus, so it ends with the first callback
	    // that changes state, such as the first battery report or an error.
	    showProgress(R.string.please_wait, R.string.discovering, false,
		    null, null);
	    bDiscovery.setEnabled(false);
	    // Each discovery click builds a new manager, after disconnecting the previous one.
	    if (pc300manager != null)
		pc300manager.disconnect();
	    pc300manager = new PC300Manager(mainActivity, this, this,
		    HKApplication.getInstance().getStatus() == HKApplication.STATUS_DEBUG);
	    pc300manager.connect();
	}
	if (v.getId() == R.id.B_instr_press_pc300p_start) {
	    // Start and Stop are visible only in readyForMeasure and measuring, which are reached only
	    // after discovery has created pc300manager.
	    setStatus(measuring);
	    pc300manager.startPressureMeasure();
	}
	if (v.getId() == R.id.B_instr_press_pc300p_stop) {
	    setStatus(readyForMeasure);
	    pc300manager.stopPressureMeasure();
	}
	if (v.getId() == R.id.B_instr_press_pc300p_back)
	    mainActivity.displayView(EPageName.PRESSURE);
    }

    @Override
    public void onBluetoothEnabled() {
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
    protected String getInstrTag() {
	return "PC300";
    }

    @Override
    public void onDeviceDisconnected() {
    }

    @Override
    public void onError(int errCode) {
	Utility.writeLog(Log.DEBUG, "onError: " + errCode);
	// Error toasts appear only while a connection is up, but any error sends the screen back to
	// discovery, which re-enables the Discover button.
	if (connected) {
	    String msgText = DecodeErrorCodes.decodeInstrErrorCode(mainActivity,
		    "creativemedical_pc300_press", errCode);
	    Toast.makeText(mainActivity, msgText, Toast.LENGTH_LONG).show();
	}
	setStatus(toBeDiscovered);
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void connected() {
	justConnected = true;
	connected = true;
    }

    @Override
    public void disconnected() {
	// The guard makes the toast and the reset happen once per connection, even if the manager
	// reports a disconnect more than once.
	if (connected) {
	    connected = false;
	    Utility.writeLog(Log.DEBUG, "disconnected");
	    Toast.makeText(mainActivity, mainActivity.getResources().getString(R.string.device_disconnected),
		    Toast.LENGTH_LONG).show();
	    setStatus(toBeDiscovered);
	}
    }

    @Override
    public void batteryLevel(int batteryLevel) {
	String bl = null;
	// The device reports battery as a level from 0 to 3, shown as thirds; for example 2 is shown
	// as " 66 %". Any other value leaves bl null.
	switch (batteryLevel) {
	case 0:
	    bl = "  0 %";
	    break;
	case 1:
	    bl = " 33 %";
	    break;
	case 2:
	    bl = " 66 %";
	    break;
	case 3:
	    bl = "100 %";
	    break;
	}
	tvBatteryLevel.setText(bl);
	// The first battery report after connecting means the device is ready
	if (justConnected) {
	    justConnected = false;
	    setStatus(readyForMeasure);
	}
    }

    @Override
    public void onStandby() {
	Utility.writeLog(Log.DEBUG, "onStandby");
    }

    @Override
    public void onStartingBloodPressureMeasurement() {
	setStatus(measuring);
    }

    @Override
    public void onStoppingBloodPressureMeasurement() {
	setStatus(readyForMeasure);
    }

    @Override
    public void onPressurePulseBeat(boolean pulseOn, int pressure) {
	showPressure(pressure);
    }

    @Override
    public void onBloodPressureMeasurementSuccess(int sys, int map, int dia,
						  int pulseRate, boolean arhythmia) {
	// The link is closed and connected is cleared before the result is shown.
	pc300manager.disconnect();
	connected = false;
	showResult(sys, map, dia, pulseRate, arhythmia);
    }

    @Override
    public void onBloodPressureMeasurementFail(int errCode) {
	// Unlike onError, a failed measurement always shows its toast and returns to readyForMeasure,
	// so Start is enabled again for a retry.
	String msgText = DecodeErrorCodes.decodeInstrErrorCode(mainActivity,
		"creativemedical_pc300_press", errCode);
	Toast.makeText(mainActivity, msgText, Toast.LENGTH_LONG).show();
	setStatus(readyForMeasure);
    }

    /**
     * Screen states handled by setStatus; btDisabled through measuring each reset every widget,
     * while measureCompleted only speaks a message.
     */
    private static final int btDisabled = 0;
    private static final int toBeDiscovered = 1;
    private static final int readyForMeasure = 2;
    private static final int measuring = 3;
    private static final int measureCompleted = 4;

    private void showPressure(int pressure) {
	// %3d pads the value to three characters, so 85 is shown as " 85", which matches the
	// three-space placeholder used by setStatus.
	tvPressureValue.setText(String.format("%3d", pressure));
	// The bar moves by a third of the pressure, so 150 mmHg gives progress 50.
	pbMeasure.setProgress(pressure / 3);
    }

    private void showResult(int sys, int map, int dia, int pulseRate,
			    boolean arhythmia) {
	// measureCompleted changes no widgets, so the layout stays as it was while measuring.
	setStatus(measureCompleted);
	this.record = new Pressure();
	// The measurement time is taken from the device clock when the result arrives, formatted as
	// day/month/year hours:minutes.
	String dateMis = Utility.getStringFromCalendar(
		Calendar.getInstance(), "dd/MM/yyyy HH:mm");
	record.setDateMis(dateMis);
	// Values are stored as decimal strings, so a systolic of 120 becomes "120".
	this.record.setValueSist(String.valueOf(sys));
	this.record.setValueDiast(String.valueOf(dia));
	this.record.setValueFreq(String.valueOf(pulseRate));
	datasource = new PressureDataSource(mainActivity);
	// The record must be assigned before this call, because getSpecificRecord gives the base class
	// this same field.
	checkSendData();
	float ts = Utility.getScaledFontSize(mainActivity,
		R.dimen.fontsize_dialog_measure);
	// PressureFragment fills the shared dialog with the record's values at a font size scaled from
	// the dimension resource.
	PressureFragment.getMeasureDialog(dialog, ts, record);
	dialog.show();
    }

    private void checkStatus() {
	if (!this.isBluetoothEnabled())
	    setStatus(btDisabled);
	else
	    setStatus(toBeDiscovered);
    }

    /**
     * In the states before a connection only Back and either Enable or Discover are shown; once
     * connected, the battery and pressure areas appear and Back is hidden. bDiscovery is
     * re-enabled even while hidden, so it is clickable the next time toBeDiscovered shows it.
     */
    private void setStatus(int status) {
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
	    this.stopProgress();
	    break;
	case toBeDiscovered:
	    tvInfo.setText(R.string.start_search_text_2);
	    speakText(R.string.start_search_text_2);
	    bEnable.setVisibility(View.GONE);
	    bDiscovery.setVisibility(View.VISIBLE);
	    bDiscovery.setEnabled(true);
	    bStart.setVisibility(View.GONE);
	    bStop.setVisibility(View.GONE);
	    llBattery.setVisibility(View.GONE);
	    llPressure.setVisibility(View.GONE);
	    bBack.setVisibility(View.VISIBLE);
	    this.stopProgress();
	    break;
	case readyForMeasure:
	    tvInfo.setText(R.string.text_pc300p);
	    speakText(R.string.text_pc300p);
	    bEnable.setVisibility(View.GONE);
	    bDiscovery.setVisibility(View.GONE);
	    bDiscovery.setEnabled(true);
	    bStart.setVisibility(View.VISIBLE);
	    bStart.setEnabled(true);
	    bStop.setVisibility(View.VISIBLE);
	    bStop.setEnabled(false);
	    llBattery.setVisibility(View.VISIBLE);
	    llPressure.setVisibility(View.VISIBLE);
	    // Clears the live pressure reading to the same three-character width that showPressure
	    // uses.
	    tvPressureValue.setText("   ");
	    bBack.setVisibility(View.GONE);
	    this.stopProgress();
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
	    llPressure.setVisibility(View.VISIBLE);
	    tvPressureValue.setText("   ");
	    bBack.setVisibility(View.GONE);
	    this.stopProgress();
	    break;
	case measureCompleted:
	    speakText(R.string.reg_measure);
	    break;
	}
    }

    @Override
    protected Pressure getSpecificRecord() {
	// This stays null until the first successful measurement.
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

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
	// Any dismissal of the result dialog, however it happens, opens the pressure list page.
	this.mainActivity.displayView(EPageName.PRESS_LIST);
    }

}
