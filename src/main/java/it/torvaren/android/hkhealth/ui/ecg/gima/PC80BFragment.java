/*
 * Runs the screen that takes an ECG from a PC80B recorder over Bluetooth, moving it through four
 * screen states with setStatus. The user enables Bluetooth, then taps discover, which builds a
 * PC80BManager with this fragment as its listener and connects. The manager's callbacks report
 * connection, progress percentages and the final sample list back here. onECGResult joins the
 * samples into one comma-separated string, builds an ECG record and hands it to the base class
 * through checkSendData and getSpecificRecord. It then shows a measure dialog, and closing that
 * dialog opens the ECG list. The connected flag is set by onConnect and cleared by onDisconnect
 * and onECGResult, and onDisconnect only acts while it is set.
 */
package it.torvaren.android.hkhealth.ui.ecg.gima;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import it.torvaren.android.hkhealth.core.util.pc80b.PC80BManager;
import it.torvaren.android.hkhealth.core.util.pc80b.interfaces.IPC80BECGListener;
import it.torvaren.android.hkhealth.ui.ecg.ECGFragment;

import java.util.List;

public class PC80BFragment extends RegisterMeasureBaseFragment<ECG, ECGDataSource, EcgMeasure> implements OnClickListener, IBluetoothActionListener, IPC80BECGListener, OnDismissListener {
	
	public static final int iconRes = R.drawable.ic_ecg;
	public static final int titleRes = R.string.ecg;
	public static final EPageName pageName = EPageName.ECG_PC80B;
	public static final Class<?> linkedFragmentClass = null;

	/**
	 * Screen states for setStatus. receiveCompleted has no case there, so it only writes the log
	 * line and leaves the views as they were.
	 */
	private static final int btDisabled = 0, toBeDiscovered = 1, readyForMeasure = 2, receiving = 3, receiveCompleted = 5;
	private TextView  tvInfo;
	private TextView  tvFrameNumber;
    private LinearLayout llECG;
    private ProgressBar pbMeasure;
    private Button bEnable, bDiscovery, bBack;
    
    private PC80BManager pc80bmanager;
    /**
     * Guards onDisconnect, so the disconnect toast and the reset appear only for a link that
     * onConnect reported and that has not already been closed.
     */
    private boolean connected = false;
    
    /**
     * Built only in showResult, so getSpecificRecord returns null until a result has arrived.
     */
    private ECG record;
    /**
     * Created once per activity creation and reused by every showResult; dismissing it calls
     * onDismiss on this fragment.
     */
    private Dialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_instr_ecg_pc80b, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		tvInfo = (TextView) findViewById(R.id.TV_instr_ecg_pc80b);
		llECG = (LinearLayout) findViewById(R.id.LL_instr_ecg_pc80b_ecg);
		tvFrameNumber = (TextView) findViewById(R.id.TV_instr_ecg_pc80b_value);
        pbMeasure = (ProgressBar) findViewById(R.id.PB_instr_ecg_pc80b);
		pbMeasure.setMax(100);
		bEnable = (Button) findViewById(R.id.B_instr_ecg_pc80b_enable);
		bEnable.setOnClickListener(this);
		bDiscovery = (Button) findViewById(R.id.B_instr_ecg_pc80b_discover);
		bDiscovery.setOnClickListener(this);
		bBack = (Button) findViewById(R.id.B_instr_ecg_pc80b_back);
		bBack.setOnClickListener(this);

		datasource = new ECGDataSource(mainActivity);
		
		dialog = new Dialog(mainActivity);
		dialog.setOnDismissListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the screen reflects whether Bluetooth is currently on or off.
		checkStatus();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Closes any open link when the fragment leaves its activity, so the manager does not keep
		// calling back into detached views.
		if (pc80bmanager!=null)
			pc80bmanager.disconnect();
	}

	/**
	 * One handler serves all three buttons, matched by view id.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.B_instr_ecg_pc80b_enable) {
			// onBluetoothEnabled later moves the screen to toBeDiscovered. The button stays
			// disabled until setStatus(btDisabled) enables it again.
			enableBluetooth(this);
			bEnable.setEnabled(false);
		}
		
		if (v.getId() == R.id.B_instr_ecg_pc80b_discover) {
			// The progress shown here is closed by stopProgress, which each handled setStatus case
			// calls, including the one onError uses.
			showProgress(R.string.please_wait, R.string.discovering, false, null, null);
			bDiscovery.setEnabled(false);

			// A new manager is created on every discovery tap, after the previous one is
			// disconnected.
			if (pc80bmanager != null)
				pc80bmanager.disconnect();
			// The third argument is true only when the application status is STATUS_DEBUG.
			pc80bmanager = new PC80BManager(mainActivity, this, HKApplication.getInstance().getStatus() == HKApplication.STATUS_DEBUG); 
			pc80bmanager.connect();	
		}
		
		if (v.getId() == R.id.B_instr_ecg_pc80b_back)
			mainActivity.displayView(EPageName.ECG);
	}

	public void onBluetoothEnabled() {
		setStatus(toBeDiscovered);
	}
	
	public void onDiscoveryStarted() {
	}
	
	public void onDiscoveryFinished() {
	}
	
	public void onDeviceFound(BluetoothDevice BTDevice) {
	}


	public void onDeviceDisconnected() {
	}


	/**
	 * Decodes the code against the "creativemedical_pc300_ecg" table, shows it as a toast and
	 * returns to the search state, which re-enables discovery.
	 */
	public void onError(int errCode) {
		Utility.writeLog(Log.DEBUG, "onError: " + errCode);
		String msgText = DecodeErrorCodes.decodeInstrErrorCode(mainActivity, "creativemedical_pc300_ecg", errCode);
		Toast.makeText(mainActivity, msgText, Toast.LENGTH_LONG).show();
		setStatus(toBeDiscovered);
	}

	public void onConnecting() {
	}

	public void onConnect() {
		Utility.writeLog(Log.INFO, "connected");
		connected = true;
    	setStatus(readyForMeasure);
	}
	
	public void onDisconnect() {
		if (connected) {
			connected = false;
			
			Utility.writeLog(Log.DEBUG, "disconnected");
			// Skips the UI work when the fragment is no longer attached to its activity, because
			// the views and resources would then be unavailable.
			if (isAdded()) {
				Toast.makeText(mainActivity, mainActivity.getResources().getString(R.string.device_disconnected), Toast.LENGTH_LONG).show();
				setStatus(toBeDiscovered);
			}
		}
	}

	public void onECGStartReceivingData() {
		setStatus(receiving);
	}

	/**
	 * The value is right-aligned in three characters: 7 shows as "  7 %". The bar's maximum is
	 * 100, set in onActivityCreated.
	 */
	public void onECGReceivingData(int percentage) {
		tvFrameNumber.setText(String.format("%3d %%", percentage));
		pbMeasure.setProgress(percentage);
	}

	public void onECGResult(String dateMis, int pulseRate, List<Integer> ecgData) {
		// Closes the link before looking at the data, so both the failure path and the success
		// path end disconnected.
		pc80bmanager.disconnect();
		connected = false;
		
		// A null list means the transfer failed. The link is closed, so the user searches again.
		if (ecgData == null) {
			Toast.makeText(mainActivity, "ERROR!", Toast.LENGTH_LONG).show();
			setStatus(toBeDiscovered);
		} else {
			// create string for plot points
			int nData = ecgData.size();
			StringBuilder sbData = new StringBuilder();
			// A comma goes between items but not after the last one: [12, -3, 40] becomes
			// "12,-3,40", and an empty list gives "".
			for (int i=0; i<nData; i++) {
				sbData.append(ecgData.get(i));
				if (i<nData-1) sbData.append(",");
			}
			String plotPoints = sbData.toString();
			showResult(dateMis, pulseRate, plotPoints);
		}
	}

    /**
     * Stores the result, passes it to the base class through checkSendData, and shows the measure
     * dialog.
     */
    private void showResult(String dateMis, int pulseRate, String plotPoints) {
        setStatus(receiveCompleted);

        record = new ECG();
        record.setDateMis(dateMis);
        record.setValueFreq(String.valueOf(pulseRate));
        record.setPlotPoints(plotPoints);

        datasource = new ECGDataSource(mainActivity);
		checkSendData();

		final float ts = Utility.getScaledFontSize(mainActivity, R.dimen.fontsize_dialog_measure);
        // dateMis must contain a space. The text before the first space is passed as the date and
        // the text after it as the time; with no space, index [1] throws.
        ECGFragment.getMeasureDialog(dialog, ts, record, dateMis.split(" ")[0], dateMis.split(" ")[1]);
        dialog.show();
    }
	
	private void checkStatus() {
		if (!isBluetoothEnabled())
			setStatus(btDisabled);
		else
			setStatus(toBeDiscovered);
	}
	
	/**
	 * Sets the instruction text, speaks it, and shows or hides the buttons and the ECG panel for
	 * each state.
	 */
	private void setStatus(int status) {
		Utility.writeLog(Log.DEBUG, "setStatus: " + status);
		switch (status) {
		case btDisabled:
			tvInfo.setText(R.string.enable_bluetooth_text);
			speakText(R.string.enable_bluetooth_text);
			bEnable.setVisibility(View.VISIBLE);
			bEnable.setEnabled(true);
			bDiscovery.setVisibility(View.GONE);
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
			llECG.setVisibility(View.GONE);
			bBack.setVisibility(View.VISIBLE);
			stopProgress();
			break;
		case readyForMeasure:
			tvInfo.setText(R.string.text_pc80b);
			speakText(R.string.text_pc80b);
			bEnable.setVisibility(View.GONE);
			bDiscovery.setVisibility(View.GONE);
			// The discovery button is hidden in this state but enabled again, so it works the next
			// time toBeDiscovered shows it.
			bDiscovery.setEnabled(true);
			llECG.setVisibility(View.VISIBLE);
			tvFrameNumber.setText("   ");
			bBack.setVisibility(View.GONE);
			stopProgress();
			break;
		case receiving:
			tvInfo.setText(R.string.text_pc80b_receiving);
			speakText(R.string.text_pc80b_receiving);
			bEnable.setVisibility(View.GONE);
			bDiscovery.setVisibility(View.GONE);
			bDiscovery.setEnabled(true);
			llECG.setVisibility(View.VISIBLE);
			tvFrameNumber.setText("   ");
			bBack.setVisibility(View.GONE);
			stopProgress();
			break;
		// receiveCompleted and any unknown value end here, so only the log line runs for them.
		default:
		}
	}

	/**
	 * Any close of the measure dialog, by any route, goes to the ECG list page.
	 */
	public void onDismiss(DialogInterface dialogInterface) {
		mainActivity.displayView(EPageName.ECG_LIST);
	}

	@Override
	protected void resetForm() {
	}

	@Override
	protected EParameterClass getInstrumentType() {
		return EParameterClass.ECG;
	}

	@Override
	protected EPageName getListPageName() {
		return EPageName.ECG_LIST;
	}

	@Override
	protected String getInstrTag() {
		return "PC80B";
	}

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
		return "/RegECG";
	}

	@Override
	protected boolean isDevicePage() {
		return true;
	}

}
