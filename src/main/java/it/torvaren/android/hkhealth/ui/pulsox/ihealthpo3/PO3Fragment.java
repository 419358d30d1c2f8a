/*
 * Runs the measurement screen for a PO3 pulse oximeter reached through a driver manager. The
 * private setStatus method is a state machine over integer codes: each state sets the info text
 * and shows or hides every panel and button. The Discover button waits 500 ms and then asks the
 * driver manager for a driver wired to driverHandler. The handler's callbacks then move the state
 * forward, or back to discovery on error. When the device is ready, the code requests its history
 * records, which a worker thread saves, and starts the real-time stream. The latest SpO2,
 * pulse-rate and PI strings are shared between the real-time callback and the Get button, which
 * turns them into a record, sends it through the base class and shows it in a dialog.
 */
package it.torvaren.android.hkhealth.ui.pulsox.ihealthpo3;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.torvaren.android.hkdrivers.iHealth.PO3_Driver;
import it.torvaren.android.hkdrivers.iHealth.PO3_Driver.Error;
import it.torvaren.android.hkdrivers.iHealth.PO3_Driver.Handler;
import it.torvaren.android.hkdrivers.iHealth.PO3_Driver.OfflineData;
import it.torvaren.android.hkdrivers.iHealth.PO3_Driver.RealTimeData;
import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.RegisterMeasureBaseFragment;
import it.torvaren.android.hkhealth.core.db.Pulsox;
import it.torvaren.android.hkhealth.core.db.PulsoxDataSource;
import it.torvaren.android.hkhealth.core.enums.EModality;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.enums.EProgressDialogCancelTag;
import it.torvaren.android.hkhealth.core.interfaces.IBluetoothActionListener;
import it.torvaren.android.hkhealth.core.interfaces.IProgressDialogCancelListener;
import it.torvaren.android.hkhealth.core.model.ws.PulsoxMeasure;
import it.torvaren.android.hkhealth.core.util.Utility;
import it.torvaren.android.hkhealth.ui.pulsox.PulsoxFragment;

import java.util.Calendar;
import java.util.List;

/**
 * PO3 pairing and usage
 *
 */
public class PO3Fragment extends RegisterMeasureBaseFragment<Pulsox, PulsoxDataSource, PulsoxMeasure>
		implements OnClickListener, IBluetoothActionListener, IProgressDialogCancelListener, OnDismissListener {

	// static data for fragment initialization
	public final static int iconRes = R.drawable.ic_pulsox;
	public final static int titleRes = R.string.pulsox;
	public final static EPageName pageName = EPageName.PULSOX_IHEALTH_PO3;
	public final static Class<?> linkedFragmentClass = null;

	// status constants
	private final static int btDisabled = 0;
	private final static int toBeDiscovered = 1;
	private final static int discovering = 2;
	private final static int initCompleted = 3;
	private final static int measuring = 4;
	/**
	 * After a result, this state shows the Discover button again so another measurement can start.
	 */
	private final static int measureCompleted = 5;

	/**
	 * Built only by showResult and returned to the base class through getSpecificRecord, so it is
	 * null until the first Get click.
	 */
	private Pulsox record;
	/**
	 * Created once and reused for every result; dismissing it triggers onDismiss, which opens the
	 * pulsox list page.
	 */
	private Dialog measureDialog;

	private TextView tvInfo;
	private LinearLayout llBatt;
	private TextView tvBatt;
	private LinearLayout llData;
	private TextView tvSpo2;
	private TextView tvPr;
	private TextView tvPi;
	private Button bEnable;
	private Button bDiscovery;
	private Button bGet;
	private Button bBack;

	/**
	 * Latest real-time values as strings; each real-time callback clears them to empty before
	 * copying from the data, so a null sample leaves them empty and a later Get saves empty
	 * values.
	 */
	private String spo2;
	private String pulseRate;
	private String pi;
	/**
	 * Set once a sample with non-zero SpO2 arrives, so the measuring state is entered once per
	 * measurement rather than on every sample; the Get click and checkStatus clear it.
	 */
	private boolean getData = false;

	/**
	 * Stays null until a discovery attempt returns a driver, which is why setStatus and onReady
	 * check it before each call.
	 */
	private PO3_Driver driver;

	@Override
	protected EParameterClass getInstrumentType() {
		return EParameterClass.PULSOX;
	}

	@Override
	protected String getInstrTag() {
		return "PO3";
	}

	@Override
	protected Pulsox getSpecificRecord() {
		return record;
	}

	@Override
	protected PulsoxMeasure getSpecificMeasureRecord(Pulsox record) {
		return new PulsoxMeasure(record);
	}

	@Override
	protected void resetForm() {
	}

	@Override
	protected String getService() {
		return "/RegOssimetria";
	}

	@Override
	protected boolean isDevicePage() {
		return true;
	}

	@Override
	protected EPageName getListPageName() {
		return EPageName.PULSOX_LIST;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_instr_pulsox_po3, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		tvInfo = (TextView) findViewById(R.id.TV_instr_pulsox_po3);

		llBatt = (LinearLayout) findViewById(R.id.LL_instr_pulsox_po3_batt);
		// The battery and data panels stay hidden until setStatus reaches a state that shows them.
		llBatt.setVisibility(View.GONE);
		tvBatt = (TextView) findViewById(R.id.TV_instr_pulsox_po3_batt);

		llData = (LinearLayout) findViewById(R.id.LL_instr_pulsox_po3_data);
		llData.setVisibility(View.GONE);
		tvSpo2 = (TextView) findViewById(R.id.TV_instr_pulsox_po3_spo2);
		tvPr = (TextView) findViewById(R.id.TV_instr_pulsox_po3_pr);
		tvPi = (TextView) findViewById(R.id.TV_instr_pulsox_po3_pi);

		bEnable = (Button) findViewById(R.id.B_instr_pulsox_po3_enable);
		bEnable.setOnClickListener(this);
		bDiscovery = (Button) findViewById(R.id.B_instr_pulsox_po3_discover);
		bDiscovery.setOnClickListener(this);
		bGet = (Button) findViewById(R.id.B_instr_pulsox_po3_get);
		bGet.setOnClickListener(this);
		bBack = (Button) findViewById(R.id.B_instr_pulsox_po3_back);
		bBack.setOnClickListener(this);

		datasource = new PulsoxDataSource(mainActivity);
		measureDialog = new Dialog(mainActivity);
		// Registering this fragment means that closing the result dialog, by any means, leads to
		// the list page.
		measureDialog.setOnDismissListener(this);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume resets the screen to either the enable-Bluetooth or the discover state, so a
		// measurement on screen when the fragment left is not restored.
		checkStatus();
	}

	@Override
	public void onStop() {
		super.onStop();
	    Utility.writeLog(Log.INFO, "onStop");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.B_instr_pulsox_po3_enable) {
			enableBluetooth(this);
			// Disabled to block repeat requests; onBluetoothEnabled later moves to toBeDiscovered,
			// which hides this button.
			bEnable.setEnabled(false);
		}
		if (v.getId() == R.id.B_instr_pulsox_po3_discover) {

			// Stays disabled until toBeDiscovered or measureCompleted enables it again, so a
			// discovery that finds a driver leaves it disabled while the handler takes over.
			bDiscovery.setEnabled(false);

			// search for PO3 device
			 showProgress(R.string.please_wait, R.string.discovering, false, null, null);

			// One-shot timer whose tick interval equals its length, so onTick does nothing and
			// onFinish runs once after 500 ms. A null driver gives a toast and returns to
			// discovery; otherwise the state waits for driverHandler callbacks.
			new CountDownTimer(500, 500) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					 stopProgress();
					driver = mainActivity.driverManager.getDriver(driverHandler);
					if (driver == null) {
						showToast("Nessun dispositivo trovato");
						setStatus(toBeDiscovered);
					}
				}
			}.start();

		}
		if (v.getId() == R.id.B_instr_pulsox_po3_get) {
			// Saves the values from the most recent real-time sample; clearing getData afterwards
			// lets the next non-zero sample re-enter the measuring state.
			showResult();
			setStatus(measureCompleted);
			getData = false;
		}
		if (v.getId() == R.id.B_instr_pulsox_po3_back)
			mainActivity.displayView(EPageName.PULSOX);
	}

	@Override
	public void onCancel(EProgressDialogCancelTag tag) {
		// Only the PO3 search tag resets the screen; other cancel tags are ignored here.
		if (tag.equals(EProgressDialogCancelTag.TAG_PO3_SEARCH)) {
			setStatus(toBeDiscovered);
		}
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
	public void onDeviceDisconnected() {
	}

	/**
	 * Receives driver events and drives the state machine: discovery and readiness lead to
	 * initCompleted, errors to toBeDiscovered, and samples with non-zero SpO2 to measuring.
	 */
	private Handler driverHandler = new Handler() {

		@Override
		public void registered(String deviceType, String deviceMac) {
		}

		@Override
		public void discovered(String deviceType, String deviceMac) {
			showToast("Trovato dispositivo PO3: " + deviceMac);
			// initCompleted also requests the battery level, which arrives later in onBattery.
			setStatus(initCompleted);
		}

		@Override
		public void unregistered(String deviceType, String deviceMac) {
		}

		@Override
		public void onError(Error error) {
			showToast(error.description);
			setStatus(toBeDiscovered);
		}

		@Override
		public void onReady(boolean success, int cmd) {
			// A failed ready event is ignored and the state is left as it is. On success, the
			// battery request in setStatus comes first, then the history request (answered in
			// onReceiveHistoryData), then the real-time stream.
			if (success) {
				setStatus(initCompleted);
				if (driver != null) {
					driver.getHistoryData();
					driver.startRealTime();
				}
			}
		}

		@Override
		public void onBattery(int battery) {
			// Shows the level as a number with a percent sign, for example 85 becomes "85 %".
			tvBatt.setText(String.valueOf(battery) + " %");
		}

		@Override
		public void onReceiveHistoryData(List<OfflineData> historyData) {
			saveOfflineData(historyData);
		}

		@Override
		public void onReceiveRealtimeData(RealTimeData data) {
			spo2 = "";
			pulseRate = "";
			pi = "";
			if (data != null) {
				spo2 = data.bloodOxygen;
				pulseRate = data.pulseRate;
				pi = data.pi;
				// Example: a first sample with bloodOxygen "0" leaves getData false and the state
				// unchanged; a sample of "97" sets getData and switches to measuring, showing the
				// data panel and the Get button; later samples only update the text.
				if (!getData && !spo2.equals("0")) {
					getData = true;
					setStatus(measuring);
				}
			}

			// Runs on every sample, even a null one, so the fields then show empty text.
			showProgress();
		}

		@Override
		public void onReceiveResultData(RealTimeData resultData) {
		}

	};

	private void showProgress() {
		tvSpo2.setText(spo2);
		tvPr.setText(pulseRate);
		tvPi.setText(pi);
	}

	private void showResult() {
		record = new Pulsox();
		// Timestamp of the Get click, in the same format that offline records are converted into.
		String dateMis = Utility.getStringFromCalendar(Calendar.getInstance(), "dd/MM/yyyy HH:mm");
		record.setDateMis(dateMis);
		record.setValueSat(spo2);
		record.setValueFreq(pulseRate);
		record.setValuePi(pi);

		datasource = new PulsoxDataSource(mainActivity);
		// Called after the record is complete and the data source is set, since the base class
		// reads them through its overrides.
		checkSendData();

		float ts = Utility.getScaledFontSize(mainActivity, R.dimen.fontsize_dialog_measure);
		// Fills the reused dialog with the record's values, using a font size scaled for this
		// device.
		PulsoxFragment.getMeasureDialog(measureDialog, ts, record);
		measureDialog.show();
	}

	private void checkStatus() {
		if (!isBluetoothEnabled())
			setStatus(btDisabled);
		else {
			setStatus(toBeDiscovered);
			getData = false;
		}
	}

	private void setStatus(int status) {
		
	    Utility.writeLog(Log.INFO, "status: " + status);
		
		// Every case sets the visibility of all six views, so the screen never depends on the
		// previous state; codes with no case change nothing.
		switch (status) {
		case btDisabled:
			// show enable button
			tvInfo.setText(R.string.enable_bluetooth_text);
			speakText(R.string.enable_bluetooth_text);
			llBatt.setVisibility(View.GONE);
			llData.setVisibility(View.GONE);
			bEnable.setVisibility(View.VISIBLE);
			bEnable.setEnabled(true);
			bDiscovery.setVisibility(View.GONE);
			bGet.setVisibility(View.GONE);
			bBack.setVisibility(View.VISIBLE);
			stopProgress();
			break;
		case toBeDiscovered:
			// show discovery button
			tvInfo.setText(R.string.text_po3);
			speakText(R.string.text_po3);
			llBatt.setVisibility(View.GONE);
			llData.setVisibility(View.GONE);
			bEnable.setVisibility(View.GONE);
			bDiscovery.setVisibility(View.VISIBLE);
			bDiscovery.setEnabled(true);
			bGet.setVisibility(View.GONE);
			bBack.setVisibility(View.VISIBLE);
			stopProgress();
			break;
		case discovering:
			// show progress
			tvInfo.setText(R.string.discovering);
			speakText(R.string.discovering);
			llBatt.setVisibility(View.GONE);
			llData.setVisibility(View.GONE);
			bEnable.setVisibility(View.GONE);
			bDiscovery.setVisibility(View.GONE);
			bGet.setVisibility(View.GONE);
			bBack.setVisibility(View.GONE);
			break;
		case initCompleted:
			// show start measure
			tvInfo.setText(R.string.text_po3_start);
			speakText(R.string.text_po3_start);
			llBatt.setVisibility(View.VISIBLE);
			// Only requests the level; the value is shown when onBattery fires.
			if (driver != null)
				driver.getBattery();
			llData.setVisibility(View.GONE);
			bEnable.setVisibility(View.GONE);
			bDiscovery.setVisibility(View.GONE);
			bGet.setVisibility(View.GONE);
			bBack.setVisibility(View.GONE);
			stopProgress();
			break;
		case measuring:
			// show measure
			tvInfo.setText(R.string.text_oxy10_get);
			llBatt.setVisibility(View.VISIBLE);
			if (driver != null)
				driver.getBattery();
			llData.setVisibility(View.VISIBLE);
			bEnable.setVisibility(View.GONE);
			bDiscovery.setVisibility(View.GONE);
			bGet.setVisibility(View.VISIBLE);
			bBack.setVisibility(View.GONE);
			stopProgress();
			break;
		case measureCompleted:
			// show result
			tvInfo.setText(R.string.text_po3);
			speakText(R.string.reg_measure);
			llBatt.setVisibility(View.VISIBLE);
			if (driver != null)
				driver.getBattery();
			llData.setVisibility(View.GONE);
			bEnable.setVisibility(View.GONE);
			bDiscovery.setVisibility(View.VISIBLE);
			bDiscovery.setEnabled(true);
			bGet.setVisibility(View.GONE);
			bBack.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void saveOfflineData(List<OfflineData> historyRecords) {
	    Utility.writeLog(Log.INFO, "saveOfflineData");
		// History is saved only when the list is non-empty and the app is in patient modality;
		// otherwise the records are discarded.
		if (historyRecords != null && !historyRecords.isEmpty() && getModality().equals(EModality.PATIENT)) {
			PO3SaveOfflineDataRunnable po3save = new PO3SaveOfflineDataRunnable(historyRecords);
			// The database writes for every record run on a separate thread rather than in the
			// callback.
			new Thread(po3save).start();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		mainActivity.displayView(EPageName.PULSOX_LIST);
	}

	/**
	 * Converts each history record into a Pulsox row and stores it, then reports the count to the
	 * user.
	 */
	private class PO3SaveOfflineDataRunnable implements Runnable {

		private List<OfflineData> historyRecords;

		public PO3SaveOfflineDataRunnable(List<OfflineData> historyRecords) {
			this.historyRecords = historyRecords;
		}

		@Override
		public void run() {
			// Uses its own data source instance, separate from the fragment's field, for this
			// worker thread.
			PulsoxDataSource gds = new PulsoxDataSource(mainActivity);
			int errors = 0;
			for (int i = 0; i < historyRecords.size(); i++) {

				String spo2 = String.valueOf(historyRecords.get(i).bloodOxygen);
				String pulseRate = String.valueOf(historyRecords.get(i).pulseRate);
				String pi =  historyRecords.get(i).pi;
				// The device time is converted from yyyy-MM-dd HH:mm into the dd/MM/yyyy HH:mm
				// format that live measurements use.
				String dateTimeMis = Utility.getDateTimeConverted(historyRecords.get(i).datetime, "yyyy-MM-dd HH:mm", "dd/MM/yyyy HH:mm");
				// The send-request time is the moment of saving, and it is also copied into the
				// last-notify field below.
				String dateTimeReqSend = Utility.getStringFromCalendar(Calendar.getInstance(), "dd/MM/yyyy HH:mm");
			    Utility.writeLog(Log.INFO, "offline record: " + spo2 +"/"+pulseRate+"/"+pi+" - " + dateTimeMis+ " - " + dateTimeReqSend);

				Pulsox record = new Pulsox();
				record.setDateMis(dateTimeMis);
				record.setPatient(getPatientEmail());
				record.setValueSat(spo2);
				record.setValueFreq(pulseRate);
				record.setValuePi(pi);
				record.setInstr("PO3");
				record.setDateSendReq(dateTimeReqSend);
				record.setPatient(getPatientEmail());
				record.setUserType(String.valueOf(HKApplication.getInstance().getLoggedUser().getUsrtype()));
				record.setLastNotify(record.getDateSendReq());
				
				
				// The JSON is built from the measure wrapper of the record after all setters have
				// run, so new fields must be set above this line to be included.
				String userData = getRecordJson(getSpecificMeasureRecord(record));
				
				record.setUserData(userData);
								
				// A null result counts as one failure, and the loop goes on with the remaining
				// records.
				if(gds.addRecord(record)==null) {
					Utility.writeLog(Log.INFO, "offline record error");
					errors++;
				}
							
			}

			String msgSaved;
			
			// A single record always gets the fixed message, even if it failed. With several
			// records, the count is the list size minus failures; for example, 5 records with 1
			// failure gives "4".
			if (historyRecords.size() == 1)
				msgSaved = mainActivity.getString(R.string.offline_single_data_saved);
			else {
				msgSaved = mainActivity.getString(R.string.offline_multi_data_saved);
				msgSaved = msgSaved.replace("[nrec]", String.valueOf(historyRecords.size()-errors));
			}
			
			final String msg = msgSaved;
			
			// The toast is posted to the UI thread because this run method executes on the worker
			// thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showToast(msg);
				}

			});
		}
	}
	
}
