/*
 * Drives the user through enabling Bluetooth, finding an HS3 scale driver and capturing a weight,
 * with an int status that decides the prompt text, spoken text and visible buttons. onResume calls
 * checkStatus, which picks btDisabled or toBeDiscovered. The discover button waits 500 ms, then
 * asks driverManager for a driver bound to driverHandler. Handler callbacks move the status,
 * request offline data, and turn a live result into a Weight record that goes to checkSendData and
 * a dialog. Closing that dialog opens the weight list, and offline history is stored on a worker
 * thread.
 */
package it.torvaren.android.hkhealth.ui.weight.ihealthhs3;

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
import android.widget.TextView;

import it.torvaren.android.hkdrivers.iHealth.HS3_Driver;
import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.RegisterMeasureBaseFragment;
import it.torvaren.android.hkhealth.core.db.Weight;
import it.torvaren.android.hkhealth.core.db.WeightDataSource;
import it.torvaren.android.hkhealth.core.enums.EModality;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.interfaces.IAlertDialogCloseListener;
import it.torvaren.android.hkhealth.core.interfaces.IBluetoothActionListener;
import it.torvaren.android.hkhealth.core.model.ws.WeightMeasure;
import it.torvaren.android.hkhealth.core.util.Utility;
import it.torvaren.android.hkhealth.ui.weight.WeightFragment;

import java.util.Calendar;
import java.util.List;

/**
 * Pagina HS3
 * 
 */
public class HS3Fragment extends RegisterMeasureBaseFragment<Weight, WeightDataSource, WeightMeasure> implements View.OnClickListener, IBluetoothActionListener, IAlertDialogCloseListener, DialogInterface.OnDismissListener {

	/// Dichiarazione pubblica navigazione
	// Icona e titolo top view
	public static final int iconRes = R.drawable.ic_weight;
	public static final int titleRes = R.string.peso;
	public static final EPageName pageName = EPageName.WEIGHT_IHEALTH_HS3;
	public static final Class<?> linkedFragmentClass = null;

	/**
	 * Status codes passed to setStatus. Each value sets the info text, the spoken prompt and which
	 * buttons are shown.
	 */
	private final static int btDisabled = 0;
	private final static int toBeDiscovered = 1;
	private final static int readyForMeasure = 2;
	private final static int measureCompleted = 3;

	/**
	 * Last live measurement, built by showResult and returned to the base class through
	 * getSpecificRecord.
	 */
	private Weight record;
	/**
	 * Created once in onActivityCreated and reused for every result. Because this fragment is its
	 * dismiss listener, closing it opens the weight list.
	 */
	private Dialog dialog;

	private TextView tvInfo;
	private Button bEnable, bDiscovery, bBack;
	private HS3_Driver driver;

	/**
	 * Callbacks handed to driverManager.getDriver in the discovery timer; they are what move the
	 * page between its statuses.
	 */
	private HS3_Driver.Handler driverHandler = new HS3_Driver.Handler() {

		@Override
		public void registered(String deviceType, String deviceMac) {

		}

		@Override
		public void discovered(String deviceType, String deviceMac) {
			showToast("Trovato dispositivo HS3: " + deviceMac);
			setStatus(readyForMeasure);
		}

		@Override
		public void unregistered(String deviceType, String deviceMac) {

		}

		@Override
		public void onReady(boolean ok, int status) {
			// When the driver is ready, stored offline readings are requested before the page
			// waits for a live weighing. The null check is needed because driver is only assigned
			// once getDriver returns in the timer.
			if (ok) {
				// legge eventuali offline data
				if (driver != null) {
					driver.getOfflineData();
				}
				setStatus(readyForMeasure);
			} else {
				setStatus(toBeDiscovered);
			}
		}

		@Override
		public void onReceiveOfflineData(List<HS3_Driver.Result> historyRecords) {

			// Offline history is ignored when it is null or empty, or when the modality is not
			// PATIENT. Otherwise each reading is saved off the calling thread.
			if (historyRecords != null && !historyRecords.isEmpty() && getModality().equals(EModality.PATIENT)) {
				HS3SaveOfflineDataRunnable hs3save = new HS3SaveOfflineDataRunnable(historyRecords);
				new Thread(hs3save).start();
			}

		}

		@Override
		public void onReceiveResult(HS3_Driver.Result resultData) {
			showResult(resultData);
		}

		@Override
		public void onError(HS3_Driver.Error error) {
			// Any driver error shows its description and sends the page back to discovery, so the
			// user can retry.
			showToast(error.description);

			setStatus(toBeDiscovered);
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_instr_weight_hs3, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		tvInfo = (TextView) findViewById(R.id.TV_instr_weight_hs3);

		bEnable = (Button) findViewById(R.id.B_instr_weight_hs3_enable);
		bEnable.setOnClickListener(this);

		bDiscovery = (Button) findViewById(R.id.B_instr_weight_hs3_discover);
		bDiscovery.setOnClickListener(this);

		bBack = (Button) findViewById(R.id.B_instr_weight_hs3_back);
		bBack.setOnClickListener(this);

		// Assigns the base class field used when the measurement is saved.
		datasource = new WeightDataSource(mainActivity);

		dialog = new Dialog(mainActivity);
		dialog.setOnDismissListener(this);

	}

	@Override
	public void onResume() {

		super.onResume();

		// Runs on every resume, so Bluetooth being switched off or on while the page was hidden is
		// picked up again.
		checkStatus();

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.B_instr_weight_hs3_enable) {
			enableBluetooth(this);

			// Stays disabled until setStatus(btDisabled) re-enables it. onBluetoothEnabled moves
			// the page to toBeDiscovered instead.
			bEnable.setEnabled(false);
		}
		if (v.getId() == R.id.B_instr_weight_hs3_discover) {
			/*
			 * enable driver and show progress bar to wait discovery of device.
			 */
			bDiscovery.setEnabled(false);
			showProgress(R.string.please_wait, R.string.discovering, false, null, null);

			// One-shot 500 ms timer with an empty onTick. onFinish runs once, closes the progress,
			// then asks for a driver. A null driver gives a toast and toBeDiscovered, which
			// re-enables the discover button. A non-null driver leaves the page waiting for
			// handler callbacks.
			CountDownTimer countDownTimer = new CountDownTimer(500, 500) {

				@Override
				public void onFinish() {
					stopProgress();
					driver = mainActivity.driverManager.getDriver(driverHandler);
					if (driver == null) {
						showToast("Nessun dispositivo trovato");
						setStatus(toBeDiscovered);
					}
				}

				@Override
				public void onTick(long millisUntilFinished) {

				}
			};
			countDownTimer.start();
		}
		if (v.getId() == R.id.B_instr_weight_hs3_back) {
			mainActivity.displayView(EPageName.WEIGHT);
		}

	}

	@Override
	public void onStop() {
		super.onStop();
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
	public void onDeviceFound(BluetoothDevice dev) {

	}

	@Override
	public void onDeviceDisconnected() {

	}

	private void showResult(HS3_Driver.Result hs3Data) {

		// A result that arrives while the fragment is not attached to an activity is dropped
		// without changing status or saving.
		if (isAdded()) {
			setStatus(measureCompleted);

			record = new Weight();
			// The device date comes as yyyy-MM-dd HH:mm:ss and is stored as dd/MM/yyyy HH:mm, the
			// same format the offline path uses.
			String dateMis = Utility.getDateTimeConverted(hs3Data.date, "yyyy-MM-dd HH:mm:ss", "dd/MM/yyyy HH:mm");
			record.setDateMis(dateMis);
			record.setValue(hs3Data.weight);
			// BMI is set only in PATIENT modality; other modalities store the weight alone.
			if (HKApplication.getInstance().getModality().equals(EModality.PATIENT)) {
				record.setBmi(WeightFragment.calcBmi(hs3Data.weight, null));
			}
			datasource = new WeightDataSource(mainActivity);

			// The record is fully filled before checkSendData and before the dialog is built from
			// it.
			checkSendData();

			float ts = Utility.getScaledFontSize(mainActivity, R.dimen.fontsize_dialog_measure);
			// WeightFragment fills the shared dialog from the record using the scaled dialog font
			// size.
			WeightFragment.getMeasureDialog(dialog, ts, record);
			dialog.show();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		mainActivity.displayView(EPageName.WEIGHT_LIST);
	}

	private void checkStatus() {
		if (!isBluetoothEnabled()) {
			setStatus(btDisabled);
		} else {
			setStatus(toBeDiscovered);
		}
	}

	private void setStatus(int status) {
		// Every case except measureCompleted calls stopProgress. measureCompleted keeps the
		// weighing prompt on screen but speaks reg_measure.
		switch (status) {
		case btDisabled:
			// enable bluetooth
			tvInfo.setText(R.string.enable_bluetooth_text);
			speakText(R.string.enable_bluetooth_text);

			bEnable.setVisibility(View.VISIBLE);
			bEnable.setEnabled(true);
			bDiscovery.setVisibility(View.GONE);
			bBack.setVisibility(View.VISIBLE);
			stopProgress();

			break;
		case toBeDiscovered:
			// start search device.
			tvInfo.setText(R.string.start_search_hs3);
			speakText(R.string.start_search_hs3);
			bEnable.setVisibility(View.GONE);
			bDiscovery.setVisibility(View.VISIBLE);
			bDiscovery.setEnabled(true);
			bBack.setVisibility(View.VISIBLE);
			stopProgress();

			break;
		case readyForMeasure:
			// waiting to detect measure
			tvInfo.setText(R.string.text_hs3);
			speakText(R.string.text_hs3);
			bEnable.setVisibility(View.GONE);
			bDiscovery.setVisibility(View.GONE);
			// The discover button is hidden here but left enabled, so it is clickable as soon as a
			// later status shows it.
			bDiscovery.setEnabled(true);
			bBack.setVisibility(View.VISIBLE);
			stopProgress();

			break;
		case measureCompleted:
			tvInfo.setText(R.string.text_hs3);
			speakText(R.string.reg_measure);

			bEnable.setVisibility(View.GONE);
			bDiscovery.setVisibility(View.GONE);
			bDiscovery.setEnabled(true);
			bBack.setVisibility(View.VISIBLE);

			break;
		}
	}

	@Override
	protected String getService() {

		return "/RegPeso";
	}

	@Override
	protected boolean isDevicePage() {

		return true;
	}

	@Override
	protected WeightMeasure getSpecificMeasureRecord(Weight record) {
		// Wraps the Weight in the WeightMeasure type the base class sends; the offline runnable
		// also uses it to build userData.
		return new WeightMeasure(record);
	}

	@Override
	protected EParameterClass getInstrumentType() {

		return EParameterClass.WEIGHT;
	}

	@Override
	protected String getInstrTag() {

		return "HS3";
	}

	@Override
	protected Weight getSpecificRecord() {

		return record;
	}

	@Override
	protected EPageName getListPageName() {

		return EPageName.WEIGHT_LIST;
	}

	@Override
	protected void resetForm() {

	}

	/**
	 * Saves each offline reading as a separate Weight row, counts failed inserts, and then reports
	 * the number saved with a toast posted to the UI thread.
	 */
	private class HS3SaveOfflineDataRunnable implements Runnable {

		private List<HS3_Driver.Result> historyRecords;

		public HS3SaveOfflineDataRunnable(List<HS3_Driver.Result> historyRecords) {
			this.historyRecords = historyRecords;
		}

		@Override
		public void run() {
			// A WeightDataSource of its own for this worker thread, separate from the fragment's
			// datasource field.
			WeightDataSource ds = new WeightDataSource(mainActivity);
			int errors = 0;
			for (int i = 0; i < historyRecords.size(); i++) {

				String weigthValue = String.valueOf(historyRecords.get(i).weight);
				String dateTimeMis = Utility.getDateTimeConverted(historyRecords.get(i).date, "yyyy-MM-dd HH:mm:ss", "dd/MM/yyyy HH:mm");
				// The send-request time is the current time, taken again for each record; it is
				// also copied into lastNotify.
				String dateTimeReqSend = Utility.getStringFromCalendar(Calendar.getInstance(), "dd/MM/yyyy HH:mm");

				Utility.writeLog(Log.INFO, "offline record: " + weigthValue + " - " + dateTimeMis + " - " + dateTimeReqSend);

				Weight record = new Weight();
				record.setDateMis(dateTimeMis);
				record.setPatient(getPatientEmail());
				record.setValue(weigthValue);
				record.setBmi(WeightFragment.calcBmi(weigthValue, null));
				record.setInstr("HS3");
				record.setDateSendReq(dateTimeReqSend);
				record.setUserType(String.valueOf(HKApplication.getInstance().getLoggedUser().getUsrtype()));
				record.setLastNotify(record.getDateSendReq());
				// userData is built from a WeightMeasure of the record after every other field is
				// set, so it carries those values.
				String userData = getRecordJson(getSpecificMeasureRecord(record));
				record.setUserData(userData);
				// A null return from addRecord counts as a failure. The loop carries on with the
				// next reading.
				if (ds.addRecord(record) == null) {
					Utility.writeLog(Log.INFO, "offline record error");
					errors++;
				}
			}

			final String msg;

			String msgSaved;

			// One record saved gets its own message. Otherwise [nrec] becomes the saved count: 5
			// records with 1 error gives 4, one record not saved gives 0.
			if (historyRecords.size() == 1 && errors == 0) {
				msgSaved = mainActivity.getString(R.string.offline_single_data_saved);
			} else {
				msgSaved = mainActivity.getString(R.string.offline_multi_data_saved);
				msgSaved = msgSaved.replace("[nrec]", String.valueOf(historyRecords.size() - errors));
			}

			msg = msgSaved;

			// run executes on a worker thread, so the toast is posted to the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showToast(msg);
				}
			});

		}

	}

}
