/*
 * Runs an ECG measurement on a PC300 device over Bluetooth and registers the result. The screen
 * moves between six states through setStatus (Bluetooth off, waiting for discovery, ready,
 * measuring, accessory missing, completed), and each state shows a fixed set of buttons and speaks
 * a prompt. Button presses call into a PC300Manager, and its listener callbacks (connected,
 * working state, waveform frames, result) move the screen forward. On a result the manager is
 * disconnected, the samples are joined into a comma-separated string on an ECG record,
 * checkSendData runs, and a dialog shows the measure; dismissing that dialog opens the ECG list
 * page.
 */
package it.torvaren.android.hkhealth.ui.ecg.cmpc300e;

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
import it.torvaren.android.hkhealth.core.db.ECG;
import it.torvaren.android.hkhealth.core.db.ECGDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.interfaces.IBluetoothActionListener;
import it.torvaren.android.hkhealth.core.model.ws.EcgMeasure;
import it.torvaren.android.hkhealth.core.util.DecodeErrorCodes;
import it.torvaren.android.hkhealth.core.util.Utility;
import it.torvaren.android.hkhealth.core.util.pc300.PC300Manager;
import it.torvaren.android.hkhealth.core.util.pc300.interfaces.IPC300ECGListener;
import it.torvaren.android.hkhealth.core.util.pc300.interfaces.IPC300GeneralListener;
import it.torvaren.android.hkhealth.ui.ecg.ECGFragment;

import java.util.Calendar;
import java.util.List;

public class PC300EFragment extends
		RegisterMeasureBaseFragment<ECG, ECGDataSource, EcgMeasure> implements
		View.OnClickListener, IBluetoothActionListener, IPC300ECGListener,
		IPC300GeneralListener, DialogInterface.OnDismissListener {

	/**
	 * Screen states passed to setStatus; each value selects one case of its switch.
	 */
	private static final int btDisabled = 0;
	private static final int toBeDiscovered = 1;
	private static final int readyForMeasure = 2;
	private static final int measuring = 3;
	private static final int accessoryNotPresent = 4;
	private static final int measureCompleted = 5;
	
	public static final EPageName pageName = EPageName.ECG_CM_PC300E;
	public static final int titleRes = R.string.ecg;
	public static final int iconRes = R.drawable.ic_ecg;
    public static final Class<?> linkedFragmentClass = null;

	private TextView tvInfo;
	
	private LinearLayout llBattery;
	private TextView tvBatteryLevel;
	private LinearLayout llECG;
	private TextView tvFrameNumber;
	private ProgressBar pbMeasure;
	
	private Button bEnable;
	private Button bDiscovery;
	private Button bStart;
	private Button bStop;
	private Button bBack;
	
	/**
	 * Null until the first discovery press; the start and stop buttons that use it are only shown
	 * in states reached through callbacks from this manager.
	 */
	private PC300Manager pc300manager;
	/**
	 * Set on connect and cleared by the first working-state report that has ECG support.
	 */
	private boolean justConnected = false;
	/**
	 * Guards disconnected() so the toast and reset happen once per connection; onECGResult clears
	 * it after its own disconnect, so a later disconnected callback shows nothing.
	 */
	private boolean connected = false;
	
	/**
	 * One dialog is reused for every result; its dismiss listener is this fragment, which
	 * navigates to the list page.
	 */
	private Dialog dialog;
	private ECG record;

	public PC300EFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_instr_ecg_pc300e, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		tvInfo = (TextView) findViewById(R.id.TV_instr_ecg_pc300e); 
		
		llBattery = (LinearLayout) findViewById(R.id.LL_instr_ecg_pc300e_batt); 
		tvBatteryLevel = (TextView) findViewById(R.id.TV_instr_ecg_pc300e_batt); 
		
		llECG = (LinearLayout) findViewById(R.id.LL_instr_ecg_pc300e_ecg); 
		tvFrameNumber = (TextView) findViewById(R.id.TV_instr_ecg_pc300e_value); 
		pbMeasure = (ProgressBar) findViewById(R.id.PB_instr_ecg_pc300e); 
		// Matches the 0 to 100 percentage computed in showProgress.
		pbMeasure.setMax(100);

		bEnable = (Button) findViewById(R.id.B_instr_ecg_pc300e_enable);
		bEnable.setOnClickListener(this);
		
		bDiscovery = (Button) findViewById(R.id.B_instr_ecg_pc300e_discover);
		bDiscovery.setOnClickListener(this);
		
		bStart = (Button) findViewById(R.id.B_instr_ecg_pc300e_start);
		bStart.setOnClickListener(this);
		
		bStop = (Button) findViewById(R.id.B_instr_ecg_pc300e_stop);
		bStop.setOnClickListener(this);
		
		bBack = (Button) findViewById(R.id.B_instr_ecg_pc300e_back);
		bBack.setOnClickListener(this);
		
		// datasource is inherited and is created again in showResult before each save.
		datasource = new ECGDataSource(mainActivity);

		dialog = new Dialog(mainActivity);
		dialog.setOnDismissListener(this);
	}

	@Override
	public void onResume() {
		
		super.onResume();
		// Every resume resets the screen to btDisabled or toBeDiscovered, whatever the state of an
		// existing connection.
		checkStatus();
	}
	
	@Override
	public void onDetach() {

		super.onDetach();
		
		// A manager exists only after discovery has been pressed at least once.
		if (pc300manager != null){
			pc300manager.disconnect();
		}
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.B_instr_ecg_pc300e_enable) {
			// onBluetoothEnabled then moves the screen to toBeDiscovered; the button stays
			// disabled until setStatus(btDisabled) enables it again.
			enableBluetooth(this);
			bEnable.setEnabled(false);
		}
		if (v.getId() == R.id.B_instr_ecg_pc300e_discover) {
			showProgress(R.string.please_wait, R.string.discovering, false,
					null, null);
			bDiscovery.setEnabled(false);
			
			// A new manager is created on every discovery press, after the previous one is
			// disconnected. The last one is the one disconnected in onDetach.
			boolean debug = HKApplication.getInstance().getStatus() == HKApplication.STATUS_DEBUG;
			if (pc300manager != null) {
				pc300manager.disconnect();
			}
			pc300manager = new PC300Manager(mainActivity, this, this, debug);
			
			pc300manager.connect();
		}
		if (v.getId() == R.id.B_instr_ecg_pc300e_start) {
			// The screen switches before the device confirms; onECGStartingMeasurement sets the
			// same state when it does.
			setStatus(measuring);
			pc300manager.startECGMeasurement();
		}
		if  (v.getId() == R.id.B_instr_ecg_pc300e_stop) {
			setStatus(readyForMeasure);
			pc300manager.stopECGMeasurement();
		}
		if  (v.getId() == R.id.B_instr_ecg_pc300e_back) {
			mainActivity.displayView(EPageName.ECG);
		}
	}

	/**
	 * IBluetoothActionListener
	 */

	@Override
	public void onBluetoothEnabled() {

		setStatus(toBeDiscovered);
	}

	/**
	 * IPC300GeneralListener 
	 */

	
	@Override
	public void onDiscoveryStarted(){
	}
	
	@Override
	public void onDiscoveryFinished(){
	}
	
	@Override
	public void onDeviceFound(BluetoothDevice ibd){
	}
	
	@Override
	public void onDeviceDisconnected() {
	}
	
	@Override
	public void onError(int errCode) {
		
		// The code is decoded against the PC300 ECG table into a message, then the screen goes
		// back to discovery so the user can retry.
		Utility.writeLog(Log.DEBUG, "onError: " + errCode);

		String msgText = DecodeErrorCodes.decodeInstrErrorCode(mainActivity,
				"creativemedical_pc300_ecg", errCode);
		Toast.makeText(mainActivity, msgText, Toast.LENGTH_LONG).show();

		setStatus(toBeDiscovered);
	}
	
	@Override
	public void onConnecting() {
	}
	
	@Override
	public void connected() {
		
		Utility.writeLog(Log.INFO, "connected");
		justConnected = true;
		connected = true;
		
		// The reply arrives in onECGworkingState, which picks the next screen from it.
		pc300manager.getECGWorkingState();
	}
	
	@Override
	public void disconnected() {
		
		if(connected) {
			connected = false;
			
			Utility.writeLog(Log.DEBUG, "disconnected");
			
			// The callback can arrive after the fragment is detached, when resources and views
			// must not be touched.
			if(isAdded()) {
				Toast.makeText(mainActivity, mainActivity.getResources()
						.getString(R.string.device_disconnected), Toast.LENGTH_LONG)
						.show();
	
				setStatus(toBeDiscovered);
			}
		}
	}

	/**
	 *  IPC300ECGListener
	 */

	@Override
	public void batteryLevel(int batteryLevel) {
		
		// Device levels 0 to 3 map to fixed labels; any other value leaves bl null, which clears
		// the text.
		String bl = null;
		
		switch(batteryLevel) {
			case 0:
				bl = "  1 %";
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
	}
	
	@Override
	public void onStandby() {
		
		Utility.writeLog(Log.DEBUG, "onStandby");
	}
	
	@Override
	public void onECGversionInfo(String softwareVersion, String hardwareVersion) {
		
		Utility.writeLog(Log.DEBUG, "onECGversionInfo [softwareVersion: " + softwareVersion + "] - [hardwareVersion: " + hardwareVersion + "]");
	}
	
	@Override
	public void onECGworkingState(boolean measuring,boolean supportECGmeasurement) {
		
		Utility.writeLog(Log.DEBUG, "onECGworkingState [measuring: " + measuring + "] - [connected: " + supportECGmeasurement + "]");
		
		if(supportECGmeasurement) {
			if(justConnected) {
				justConnected = false;
			}
			
			if(!measuring) {
				setStatus(readyForMeasure);
			}
			else {
				// Qualified with the class name because the parameter named measuring hides the
				// constant.
				setStatus(PC300EFragment.measuring);
			}
		}
		else {
			setStatus(accessoryNotPresent);
		}
	}
	
	@Override
	public void onECGStartingMeasurement() {
		
		setStatus(measuring);
	}
	
	@Override
	public void onECGStoppingMeasurement() {
		
		setStatus(readyForMeasure);
	}
	
	@Override
	public void onECGWaveformAcquire(int frameNumber, boolean leadOff) {
		
		showProgress(frameNumber);
		
		// A lead-off flag on any frame after frame 0 stops the measurement and warns the user.
		if((frameNumber > 0) && (leadOff)) {
			pc300manager.stopECGMeasurement();
			String msgText = getResources().getString(R.string.pc300e_lead_off);
			Toast.makeText(mainActivity, msgText, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onECGResult(int resultCode, int pulseRate, List<Integer> ecgData) {
		
		// Disconnecting first and clearing connected keeps disconnected() from showing the
		// disconnect toast for this expected close.
		pc300manager.disconnect();
		connected = false;

		if(ecgData == null) {
			Toast.makeText(mainActivity, "ERROR!", Toast.LENGTH_LONG).show();
			setStatus(toBeDiscovered);
		}
		else {
			
			int nData = ecgData.size();
			
			StringBuilder sbData = new StringBuilder();
			
			// Joins samples with commas and no trailing comma, e.g. [512, 498, 530] gives
			// "512,498,530"; an empty list gives "".
			for(int i = 0; i < nData; i++) {
				sbData.append(ecgData.get(i));
				if(i < (nData - 1)) {
					sbData.append(",");
				}
			}
			
			String plotPoints = sbData.toString();
			
			showResult(pulseRate, plotPoints);
		}
	}

	/**
	 * Methods
	 */

	private void showProgress(int frameNumber) {

		// Frames are scaled against 201 with integer division, e.g. frame 100 gives 10000 / 201 =
		// 49 and frame 201 gives 100.
		int percentage = (frameNumber * 100) / 201;
		
		// Pads to three digits, e.g. 49 shows as " 49 %".
		tvFrameNumber.setText(String.format("%3d %%", percentage));
		pbMeasure.setProgress(percentage);
	}
	
	private void showResult(int pulseRate, String plotPoints) {

		// This state only speaks; the views keep whatever the previous state showed.
		setStatus(measureCompleted);
		
		record = new ECG();

		// Stamped with the local time the result arrived, in dd/MM/yyyy HH:mm.
		String dateMis = Utility.getStringFromCalendar(
				Calendar.getInstance(), "dd/MM/yyyy HH:mm");
		
		record.setDateMis(dateMis);
		record.setValueFreq(String.valueOf(pulseRate));
		record.setPlotPoints(plotPoints);
		
		datasource = new ECGDataSource(mainActivity);
		
    	// Must follow filling record, since getSpecificRecord hands this field to the base class.
    	checkSendData();
    	
		// Display the dialog
		float ts = Utility.getScaledFontSize(mainActivity, R.dimen.fontsize_dialog_measure);
		// Fills the shared dialog from the record with the scaled dialog font size.
		ECGFragment.getMeasureDialog(dialog, ts, record);
		dialog.show();
	}
	
	/**
	 * Chooses between the two starting states from the Bluetooth adapter state alone.
	 */
	private void checkStatus() {
		
		if (!isBluetoothEnabled()) {
			setStatus(btDisabled);
		} else {
			setStatus(toBeDiscovered);
		}
	}
	
	private void setStatus(int status) {

		Utility.writeLog(Log.DEBUG, "setStatus: " + status);
		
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
				llECG.setVisibility(View.GONE);
				bBack.setVisibility(View.VISIBLE);
				stopProgress();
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
				llECG.setVisibility(View.GONE);
				bBack.setVisibility(View.VISIBLE);
				stopProgress();
				break;
				
			case readyForMeasure:
				tvInfo.setText(R.string.text_pc300e);
				speakText(R.string.text_pc300e);
				bEnable.setVisibility(View.GONE);
				bDiscovery.setVisibility(View.GONE);
				// The discovery button is enabled while hidden, so it is ready whenever it is
				// shown again.
				bDiscovery.setEnabled(true);
				bStart.setVisibility(View.VISIBLE);
				bStart.setEnabled(true);
				bStop.setVisibility(View.VISIBLE);
				bStop.setEnabled(false);
				llBattery.setVisibility(View.VISIBLE);
				llECG.setVisibility(View.VISIBLE);
				// Blanks the percentage left over from a previous run.
				tvFrameNumber.setText("   ");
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
				llECG.setVisibility(View.VISIBLE);
				tvFrameNumber.setText("   ");
				bBack.setVisibility(View.GONE);
				stopProgress();
				break;
				
			case accessoryNotPresent:
				tvInfo.setText(R.string.pc300e_acc_not_present);
				speakText(R.string.pc300e_acc_not_present);
				bEnable.setVisibility(View.GONE);
				bDiscovery.setVisibility(View.GONE);
				bDiscovery.setEnabled(true);
				bStart.setVisibility(View.GONE);
				bStop.setVisibility(View.GONE);
				llBattery.setVisibility(View.VISIBLE);
				llECG.setVisibility(View.VISIBLE);
				tvFrameNumber.setText("   ");
				bBack.setVisibility(View.GONE);
				stopProgress();
				break;
				
			// Shown views are left untouched, so the result dialog appears over the last measuring
			// layout.
			case measureCompleted:
				speakText(R.string.reg_measure);
				break;
		}
	}
	
    /**
	 * Implementazioni astratte
	 */

	@Override
	protected EParameterClass getInstrumentType() {
		// Instrument type, tag, record, measure wrapper and service path below are the values the
		// base class uses to register the measure.
		return EParameterClass.ECG;
	}

	@Override
	protected String getInstrTag() {
		return "PC300";
	}

	/**
	 * Returns the record built in showResult; it is null before the first result.
	 */
	@Override
	protected ECG getSpecificRecord() {
		return record;
	}

	@Override
	protected EcgMeasure getSpecificMeasureRecord(ECG record) {
		return new EcgMeasure(record);
	}

	@Override
	protected String getService() {
		// Service path used to register ECG measures.
		return "/RegECG";
	}
	
	@Override
	protected boolean isDevicePage() {
		return true;
	}

	/**
	 * Empty because this page has no input fields to clear.
	 */
	@Override
	protected void resetForm() {
	}
	
	@Override
	protected EPageName getListPageName() {
		return EPageName.ECG_LIST;
	}
	
	/**
	 * Implementazioni Interfaces
	 */

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		// Any dismissal of the result dialog, including the back key, moves to the ECG list page.
		mainActivity.displayView(EPageName.ECG_LIST);
	}
}
