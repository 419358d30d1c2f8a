/*
 * Drives an ABI measurement from a Bluetooth device through ABI_Driver and registers the result
 * through RegisterMeasureBaseFragment. setStatus switches the screen among five states: 0
 * Bluetooth off, 1 search needed, 2 device ready, 3 measuring and 4 result taken. Button clicks,
 * lifecycle calls and driverHandler callbacks move the screen between these states. Arm and leg
 * results arrive separately and are held in tmpResU and tmpResL until both are present. Then one
 * Abi record is built, checkSendData is called and a dialog is shown, and closing that dialog
 * opens the ABI list.
 */
package it.torvaren.android.hkhealth.ui.abi.ihealthcardiolab;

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
import it.torvaren.android.hkhealth.core.db.Abi;
import it.torvaren.android.hkhealth.core.db.AbiDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.interfaces.IBluetoothActionListener;
import it.torvaren.android.hkhealth.core.model.ws.AbiMeasure;
import it.torvaren.android.hkhealth.core.util.Utility;
import it.torvaren.android.hkhealth.ui.abi.AbiFragment;

import java.util.Calendar;

/**
 * The Class CardiolabFragment.
 */
public class CardiolabFragment extends RegisterMeasureBaseFragment<Abi, AbiDataSource, AbiMeasure>
																implements View.OnClickListener, IBluetoothActionListener, DialogInterface.OnDismissListener {
    /** The Constant iconRes. */
    public static final int iconRes = R.drawable.ic_abi;

    /** The Constant titleRes. */
    public static final int titleRes = R.string.abi;

    public static final EPageName pageName =EPageName.ABI_IHEALTH_CARDIOLAB;

    public static final Class<?> linkedFragmentClass = null;

	private Button bStart;
	/**
	 * Becomes true once a record has been built from the current pair of results. It blocks a
	 * second record until Start clears it.
	 */
	private boolean getMeasure = false;

	private Dialog d;
	private Button bStop;	
	private Button bEnable;
	private Button bDiscovery;
	private boolean discovering = false;

	private TextView tvInfo;

	private TextView tvBatteryLevelUpper;
	private TextView tvBatteryLevelLower;

	private TextView tvPressureValueArm;
	private TextView tvPressureValueLeg;
	private ProgressBar pbMeasureArm;
	private ProgressBar pbMeasureLeg;

	/**
	 * Built by showResult and returned by getSpecificRecord; it is null before the first complete
	 * measurement.
	 */
	private Abi record;

	private LinearLayout llBattery;

	private RelativeLayout rlPressure;

	/**
	 * Raw arm result (Result type 0); it is null until that result arrives for the current run.
	 */
	private int[] tmpResU;

	/**
	 * Raw leg result (Result type 1); it is null until that result arrives for the current run.
	 */
	private int[] tmpResL;
	
	private Button bBack;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_instr_abi_cardiolab, container,
				false);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		tvInfo = (TextView) findViewById(R.id.TV_instr_abi_cardiolab);

		llBattery = (LinearLayout) findViewById(R.id.LL_instr_abi_cardiolab_batt);
		tvBatteryLevelUpper = (TextView) findViewById(R.id.TV_instr_abi_cardiolab_batt_upper);
		tvBatteryLevelLower = (TextView) findViewById(R.id.TV_instr_abi_cardiolab_batt_lower);

		rlPressure = (RelativeLayout) findViewById(R.id.RL_instr_abi_cardiolab_press);
		tvPressureValueArm = (TextView) findViewById(R.id.TV_instr_abi_cardiolab_value_arm);
		pbMeasureArm = (ProgressBar) findViewById(R.id.PB_instr_abi_cardiolab_arm);
		tvPressureValueLeg = (TextView) findViewById(R.id.TV_instr_abi_cardiolab_value_leg);
		pbMeasureLeg = (ProgressBar) findViewById(R.id.PB_instr_abi_cardiolab_leg);

		bEnable = (Button) findViewById(R.id.B_instr_abi_cardiolab_enable);
		bEnable.setOnClickListener(this);
		bDiscovery = (Button) findViewById(R.id.B_instr_abi_cardiolab_discover);
		bDiscovery.setOnClickListener(this);
		bStart = (Button) findViewById(R.id.B_instr_abi_cardiolab_start);
		bStart.setOnClickListener(this);
		bStop = (Button) findViewById(R.id.B_instr_abi_cardiolab_stop);
		bStop.setOnClickListener(this);
		bBack = (Button) findViewById(R.id.B_instr_abi_cardiolab_back);
		bBack.setOnClickListener(this);

		datasource = new AbiDataSource(mainActivity);

		// A single dialog is reused for every result, and its dismiss listener is this fragment.
		d = new Dialog(mainActivity);
		d.setOnDismissListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-evaluates the Bluetooth and driver state each time the fragment resumes, so the
		// screen matches the current situation.
		checkStatus();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/* (non-Javadoc)
	 * @see it.torvaren.android.hkhealth.core.RegisterMeasureBaseFragment#getInstrTag()
	 */
	@Override
	protected String getInstrTag() {
		return "CARDIOLAB";
	}
	
	/* (non-Javadoc)
	 * @see it.torvaren.android.hkhealth.core.RegisterMeasureBaseFragment#resetForm()
	 */
	@Override
	protected void resetForm() {
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.B_instr_abi_cardiolab_enable) {
			enableBluetooth(this);
			// The button stays disabled until onBluetoothEnabled moves the screen to state 1.
			bEnable.setEnabled(false);
		}

		if (v.getId() == R.id.B_instr_abi_cardiolab_discover) {
			discovering = true;
			bDiscovery.setEnabled(false);
			showProgress(R.string.please_wait, R.string.discovering, false, null, null);
			// After a 500 ms wait behind a progress dialog, the driver is requested from
			// driverManager with driverHandler as its callback. A null driver means no device was
			// found, and the screen returns to state 1. A found device is reported through
			// discovered, which sets state 2.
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
						setStatus(1);
					}
				}
			}.start();
		}
		
		if (v.getId() == R.id.B_instr_abi_cardiolab_start) {
			// Clears both partial results and the guard, so a new pair of results starts from
			// scratch. State 3 hides Back and shows Stop for the length of the run.
			setStatus(3);
			tmpResU = null;
			tmpResL = null;
			getMeasure = false;
			if (driver != null) {
				driver.startMeasure();
			}
		}

		if (v.getId() == R.id.B_instr_abi_cardiolab_stop) {
			// Start is re-enabled and Stop disabled; setStatus(2) then makes Start visible and
			// hides Stop.
			bStart.setEnabled(true);
			bStop.setEnabled(false);

			if (driver != null) {
				driver.interruptMeasure();
			}

			setStatus(2);
		}

		if (v.getId() == R.id.B_instr_abi_cardiolab_back) {
			mainActivity.displayView(EPageName.ABI);
		}

	}
	
	/**
	 * Logs the code and shows a short toast for codes 5 to 8. Any other code is only logged.
	 */
	public void statusError(int status) {
    	Utility.writeLog(Log.DEBUG, "statusError: "+status);
    	switch (status){
    	   case 5: Toast.makeText(mainActivity,"Validation failure on userid, clientID, or clientSecret",Toast.LENGTH_SHORT).show();
    	   break;
    	   case 6: Toast.makeText(mainActivity,"The application is not authorized",Toast.LENGTH_SHORT).show();
    	   break;
    	   case 7: Toast.makeText(mainActivity,"The user is not authorized",Toast.LENGTH_SHORT).show();
    	   break;
    	   case 8: Utility.writeLog(Log.DEBUG, "status 8");
    	   Toast.makeText(mainActivity,"Validation failure from network error",Toast.LENGTH_SHORT).show();
    	   break;
    	}
    }

	/**
	 * Show pressure.
	 */
	private void showPressureArm(int pressure) {
		// "%3d" pads the value to three characters, so 95 shows as " 95". The bar gets a third of
		// the pressure by integer division, so a pressure of 200 sets progress 66.
		tvPressureValueArm.setText(String.format("%3d", pressure));
		pbMeasureArm.setProgress(pressure / 3);
	}

	private void showPressureLeg(int pressure) {
		tvPressureValueLeg.setText(String.format("%3d", pressure));
		pbMeasureLeg.setProgress(pressure / 3);
	}

	/**
	 * Show result.
	 */
	private void showResult(ABI_Driver.Result result) {
		// Type 0 fills the arm array and type 1 fills the leg array. Any other type is ignored.
		if (result.type == 0) {
			tmpResU = result.raw;
		}
		if (result.type == 1) {
			tmpResL = result.raw;
		}
		// Runs at most once per Start: only when both arrays are set and no record has been built
		// yet.
		if (tmpResU != null && tmpResL != null && !getMeasure) {
			getMeasure = true;
			setStatus(4);
			// calc result
			record = new Abi();
			String dateMis = Utility.getStringFromCalendar(Calendar.getInstance(),"dd/MM/yyyy HH:mm");
			record.setDateMis(dateMis);
			// Systolic is raw[0]+raw[1] and diastolic is raw[1]. An arm result of {40, 80, 70}
			// therefore stores systolic "120", diastolic "80" and frequency "70"; the leg values
			// follow the same pattern.
			record.setValueSistArm(String.valueOf(tmpResU[0]+tmpResU[1]));
			record.setValueDiastArm(String.valueOf(tmpResU[1]));
			record.setValueFreqArm(String.valueOf(tmpResU[2]));
			record.setValueSistLeg(String.valueOf(tmpResL[0]+tmpResL[1]));
			record.setValueDiastLeg(String.valueOf(tmpResL[1]));
			record.setValueFreqLeg(String.valueOf(tmpResL[2]));
			// calc is called only after all six raw values are set on the record.
			record.calc();

			datasource = new AbiDataSource(mainActivity);
			checkSendData();
			final float ts = Utility.getScaledFontSize(mainActivity, R.dimen.fontsize_dialog_measure);

			// Fills the shared dialog with the new record at the scaled font size before showing
			// it.
			AbiFragment.getMeasureDialog(d,ts, record);
			d.show();
		}

	}

	/**
	 * Check status.
	 */
	private void checkStatus() {
		// Bluetooth off gives state 0. With Bluetooth on, a ready driver gives state 2, and a
		// missing or not-ready driver gives state 1.
		if (!isBluetoothEnabled()) {
			setStatus(0);
		} else {
			if (driver != null && driver.isReady()) {
				setStatus(2);
			} else {
				setStatus(1);
			}

		}
	}

	/**
	 * Set GUI by status
	 * 
	 * @param status
	 */
	private void setStatus(int status) {
		// Each case sets the info text and which buttons and panels are visible. States 0 to 3
		// also close any progress dialog, and every state except 3 speaks a prompt.
		switch (status) {
		case 0:
			tvInfo.setText(R.string.enable_bluetooth_text);
			speakText(R.string.enable_bluetooth_text);
			bEnable.setVisibility(View.VISIBLE);
			bEnable.setEnabled(true);
			bDiscovery.setVisibility(View.GONE);
			bStart.setVisibility(View.GONE);
			bStop.setVisibility(View.GONE);
			llBattery.setVisibility(View.GONE);
			rlPressure.setVisibility(View.GONE);
			bBack.setVisibility(View.VISIBLE);
			stopProgress();
			break;
		case 1:
			tvInfo.setText(R.string.start_search_cardiolab);
			speakText(R.string.start_search_cardiolab);
			bEnable.setVisibility(View.GONE);
			bDiscovery.setVisibility(View.VISIBLE);
			bDiscovery.setEnabled(true);
			bStart.setVisibility(View.GONE);
			bStop.setVisibility(View.GONE);
			llBattery.setVisibility(View.GONE);
			rlPressure.setVisibility(View.GONE);
			bBack.setVisibility(View.VISIBLE);
			stopProgress();
			break;
		case 2:
			tvInfo.setText(R.string.text_bp5);
			speakText(R.string.text_bp5);
			bEnable.setVisibility(View.GONE);
			bDiscovery.setVisibility(View.GONE);
			bDiscovery.setEnabled(true);
			bStart.setVisibility(View.VISIBLE);
			bStop.setVisibility(View.GONE);
			llBattery.setVisibility(View.VISIBLE);
			// Entering state 2 asks the driver for battery levels, which arrive later in
			// onBattery.
			if (driver != null)
				driver.getBattery();
			rlPressure.setVisibility(View.VISIBLE);
			// Three spaces match the "%3d" width used by showPressureArm and showPressureLeg.
			tvPressureValueArm.setText("   ");
			tvPressureValueLeg.setText("   ");
			bBack.setVisibility(View.VISIBLE);
			stopProgress();
			break;
		case 3:
			tvInfo.setText(R.string.measuring);
			bEnable.setVisibility(View.GONE);
			bDiscovery.setVisibility(View.GONE);
			bDiscovery.setEnabled(true);
			bStart.setVisibility(View.GONE);
			bStop.setVisibility(View.VISIBLE);
			bStop.setEnabled(true);
			llBattery.setVisibility(View.VISIBLE);
			rlPressure.setVisibility(View.VISIBLE);
			bBack.setVisibility(View.GONE);
			stopProgress();
			break;
		// State 4 changes only the text, Start, Stop, Back and the two panels, so Enable and
		// Discover keep whatever visibility they had before.
		case 4:
			tvInfo.setText(R.string.text_bp5);
			speakText(R.string.reg_measure);
			bStart.setVisibility(View.VISIBLE);
			bStop.setVisibility(View.GONE);
			bBack.setVisibility(View.VISIBLE);
			llBattery.setVisibility(View.VISIBLE);
			rlPressure.setVisibility(View.VISIBLE);
		default:
			break;
		}

	}

	/* (non-Javadoc)
	 * @see it.torvaren.android.hkhealth.core.RegisterMeasureBaseFragment#getInstrumentType()
	 */
	@Override
	protected EParameterClass getInstrumentType() {
		return EParameterClass.ABI;
	}

	/* (non-Javadoc)
	 * @see it.torvaren.android.hkhealth.core.RegisterMeasureBaseFragment#getSpecificRecord()
	 */
	@Override
	protected Abi getSpecificRecord() {
		return record;
	}

	/* (non-Javadoc)
	 * @see it.torvaren.android.hkhealth.core.RegisterMeasureBaseFragment#getSpecificMeasureRecord
	 */
	@Override
	protected AbiMeasure getSpecificMeasureRecord(Abi record) {
		return new AbiMeasure(record);
	}

	/* (non-Javadoc)
	 * @see it.torvaren.android.hkhealth.core.RegisterMeasureBaseFragment#getService()
	 */
	@Override
	protected String getService() {
		return "/RegCardioLab";
	}

	/* (non-Javadoc)
	 * @see it.torvaren.android.hkhealth.core.RegisterMeasureBaseFragment#isDevicePage()
	 */
	@Override
	protected boolean isDevicePage() {
		return true;
	}

	@Override
	protected EPageName getListPageName() {
		return EPageName.ABI_LIST;
	}

	@Override
	public void onBluetoothEnabled() {
		setStatus(1);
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

	private ABI_Driver driver;
	/**
	 * Receives the driver callbacks, and each one becomes a state change or a display update on
	 * this fragment.
	 */
	private ABI_Driver.Handler driverHandler = new ABI_Driver.Handler() {

	    public void registered (String name, String address) {
	    }

	    public void discovered (String name, String address) {
	    	showToast("Trovato dispositivo ABI");
			// Discovery succeeded, so the screen shows Start and requests the battery levels.
			setStatus(2);
	    }

	    public void unregistered (String name, String address) {
	    }

	    public void onError (ABI_Driver.Error error) {
			showToast(error.description);
			// Any driver error shows its description and falls back to the search state.
			setStatus(1);
		}

	    public void onBattery (ABI_Driver.Battery battery) {
	    	
	    	// Battery levels are shown only while ABICommManager.abiControl is non-null. Each text
	    	// is the arm or leg label followed by the level, for example the label then "80 %".
	    	if (ABICommManager.abiControl != null){
		    	String tmp = getResources().getString(R.string.arm);
	    		tvBatteryLevelUpper.setText(tmp+battery.upper+" %");
	    		tmp = getResources().getString(R.string.leg);
	    		tvBatteryLevelLower.setText(tmp+battery.lower+" %");
	    	}
	    }

		public void onReady (boolean ready, int code) {
	    	// A not-ready report leaves the screen as it is.
	    	if (ready) {
				setStatus(3);
			}
		}

	    public void onPressure (ABI_Driver.Pressure pressure) {

		}

	    public void onMeasure (ABI_Driver.Measure measure) {
	        // Type 0 updates the arm display and any other type updates the leg display. Every
	        // reading also reasserts state 3.
	        if (measure.type == 0) {
	            showPressureArm(measure.val0);
	        } else {
	            showPressureLeg(measure.val0);
	        }
	    	setStatus(3);
	    }

	    public void onResult (ABI_Driver.Result result) {
	    	// The screen stays in status 3 while the other half is measured; showResult sets
	    	// status 4 once both halves are in.
	    	showResult(result);
	    }

	    public void onReceive (String msg) {
		}

	    public void onPoweroff (int cause) {
	    	// When the device powers off, the screen returns to state 1, so discovery must be done
	    	// again.
	    	setStatus(1);
		}
	};
	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		// Closing the result dialog leads to the ABI list page.
		mainActivity.displayView(EPageName.ABI_LIST);
	}
}
