/*
 * Drives a screen that pairs with an activity tracker over Bluetooth, downloads its sleep,
 * activity and live readings, and saves them as Tracking rows. Clicks in onClick start each phase,
 * and the driver's Handler callbacks answer asynchronously and push the flow on. setStatus maps an
 * integer state to visible buttons, spoken text and the options menu. Pairing asks the device for
 * its user id, then either sends the profile or has the user type a code shown on the device.
 * Syncing chains sleep, activity and real-time data into showResult, which stores the rows and
 * shows a dialog. Flags set on cancel make late callbacks return early.
 */
package it.torvaren.android.hkhealth.ui.track.ihealtham3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.torvaren.android.hkdrivers.iHealth.AM3S_Driver;
import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.RegisterMeasureBaseFragment;
import it.torvaren.android.hkhealth.core.db.Tracking;
import it.torvaren.android.hkhealth.core.db.TrackingDataSource;
import it.torvaren.android.hkhealth.core.enums.EGender;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.enums.EProgressDialogCancelTag;
import it.torvaren.android.hkhealth.core.interfaces.IBluetoothActionListener;
import it.torvaren.android.hkhealth.core.interfaces.IProgressDialogCancelListener;
import it.torvaren.android.hkhealth.core.model.User;
import it.torvaren.android.hkhealth.core.model.UserData;
import it.torvaren.android.hkhealth.core.model.ws.TrackingMeasure;
import it.torvaren.android.hkhealth.core.util.Utility;
import it.torvaren.android.hkhealth.ui.track.TrackFragment;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import org.json.JSONObject;

public class AM3SFragment extends RegisterMeasureBaseFragment<Tracking, TrackingDataSource, TrackingMeasure> implements View.OnClickListener, IBluetoothActionListener, IProgressDialogCancelListener, DialogInterface.OnDismissListener {
	
	/**
	 * Public static descriptors of the page: icon, title, page id, and a linked fragment class
	 * left null here.
	 */
	public static final int iconRes = R.drawable.ic_tracker;
	
	public static final int titleRes = R.string.tracking;
	
	public static final EPageName pageName = EPageName.TRACK_IHEALTH_AM3S;
	
	public static final Class<?> linkedFragmentClass = null;

	private TextView tvBatt;
	private TextView tvInfo;
	private Button bEnable;
	private Button bDiscovery;
	private Button bSync;
	private Button bBack;
	private LinearLayout llBatt;

	private AM3S_Driver driver;
	
	private User user;
	private UserData userData;

	/**
	 * Screen states passed to setStatus. Their order matters: updateMenu adds the device menu
	 * items only for values at or above initCompleted (3), so the syncing states and
	 * measureCompleted keep the menu, while btDisabled, toBeDiscovered and discovering hide it.
	 */
	private static final int btDisabled		= 0;
	private static final int toBeDiscovered	= 1;
	private static final int discovering	= 2;
	private static final int initCompleted	= 3;
	private static final int syncingRealData= 4;
	private static final int syncingActivity= 5;
	private static final int	syncingSleep	= 6;
	private static final int	measureCompleted= 7;
	
	/**
	 * Set by onCancel and reset to false when a new search or sync starts. The timer's onFinish
	 * and the sync callbacks check them so they drop results that arrive after a cancel.
	 */
	private boolean searchCanceled;
	private boolean syncCanceled;
	
	private boolean firstSet;
	
	/**
	 * connecting is true from the moment a driver is obtained after a search until a nonzero user
	 * id comes back. onReceiveUserId ignores replies otherwise, and setStatus(toBeDiscovered) also
	 * clears it. bonded records whether that reply carried a nonzero id.
	 */
	private boolean connecting = false;
	private boolean bonded = false;
	
	private Dialog resultRealDataDialog;
	
	/**
	 * Results of the three sync steps, read by showResult. A null value makes showResult skip that
	 * section.
	 */
	private AM3S_Driver.ActivityData resultRealData;
	private Vector<AM3S_Driver.ActivityDataBlock> 	resultActivityData;
	private Vector<AM3S_Driver.SleepDataBlock> 	resultSleepData;
	
	/**
	 * Ids of the options items that updateMenu adds and onOptionsItemSelected handles.
	 */
	private static final int MENU_FLY_MODE			= 10;
	private static final int MENU_GETUSERINFO		= 11;
	private static final int MENU_INIT				= 12;
	
	/**
	 * The sync callbacks form a chain started by the sync button: sleep data, then activity data,
	 * then real-time data, then showResult. Each step stores its result before asking for the
	 * next, so showResult only runs once all three have arrived. A cancel of the sync ends it.
	 */
	private AM3S_Driver.Handler driverHandler = new AM3S_Driver.Handler(){

		@Override
		public void registered(String deviceType, String deviceMac) {
			
		}

		@Override
		public void discovered(String deviceType, String deviceMac) {
			stopProgress();
		}

		@Override
		public void unregistered(String deviceType, String deviceMac) {
			
		}

		@Override
		public void onReceiveUserStatus(int userstatus) {
			// A status above 4 ends pairing with a toast and returns to the search state. Any
			// value up to 4, negatives included, goes on to ask for the device's user id.
			if (userstatus > 4)
				{Toast.makeText(mainActivity, "Autenticazione fallita (User status: " + userstatus + ")", Toast.LENGTH_LONG).show(); setStatus(toBeDiscovered);}
			else
				driver.getUser();
		}

		@Override
		public void onReceiveUserId(int userId) {
			if (connecting)
				{
				// A nonzero id sends the profile with gender 0 for "F" and 1 otherwise, and the
				// fifth argument fixed at 1. It then queries the device state. A zero id starts
				// the random-code path, which ends back here through onReceiveSetUserId.
				if (userId != 0)
					{
					connecting = false;
					bonded = true;
					driver.setUserInfo(
											user.getAge()
											, userData.getPatientHeightCm()
											, userData.getPatientWeigtKg()
											, user.getGender().equals("F") == false ? 1 : 0
											, 1
											, userData.getPatientStepsTraget()
											, userData.getPatientActivityLevelInt()
										);
					stopProgress();
					driver.checkStates();
					setStatus(initCompleted);
					}
				else
					{
					bonded = false;
					driver.getRandomCode();
					}
				}
		}

		@Override
		public void onReceiveRandomCode(boolean ok) {
			// When ok is false nothing happens here and the screen state is left as it is. The
			// code typed by the user goes to setUser, and its answer arrives in
			// onReceiveSetUserId.
			if (ok)
				{
				final EditText editText = new EditText(mainActivity);
			    new AlertDialog.Builder(mainActivity)
			    .setTitle("Inserisci il codice mostrato sul dispositivo")
			    .setView(editText)
			    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String value = editText.getText().toString();
						driver.setUser(value);
					}
				})
				.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showToast("Codice non inserito");
						setStatus(toBeDiscovered);
					}
				})
				.show();
				}
		}

		@Override
		public void onReceiveSetUserId(boolean ok) {
			// An accepted code loops back to getUser. Because connecting is still true, the next
			// onReceiveUserId is handled again and should now carry a nonzero id.
			if (ok)
				driver.getUser();
			else
				{
				showToast("Codice non corretto");
				setStatus(toBeDiscovered);
				}
		}

		@Override
		public void onReceiveSetUserInfo(boolean ok) {
			if (ok)
				showToast("Impostazioni utente salvate correttamente");
		}

		@Override
		public void onReceiveStateInfo(int state, int battery) {
			// A battery value of -1 or lower hides the battery row; for example, 57 is shown as
			// "57%".
			if (battery > -1)
				{
				tvBatt.setText(battery + "%");
				llBatt.setVisibility(View.VISIBLE);
				}
			else
				llBatt.setVisibility(View.GONE);
			setStatus(initCompleted);
		}

		@Override
		public void onReceiveUserInfo(AM3S_Driver.UserData userData) {
			// Gender 0 is shown as F and any other value as M, the same mapping used when the
			// profile is sent.
			String s = "Informazioni utente:\nSesso: " + (userData.gender == 0 ? "F" : "M") + "\nEt\u00e0: " + userData.age + "\nAltezza: " + userData.height + "\nPeso: " + userData.weight;
			Toast.makeText(mainActivity, s, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onReceiveRealData(AM3S_Driver.ActivityData result) {
			// Returning here after a cancel breaks the chain, so showResult never runs for that
			// sync.
			if (syncCanceled)
				return;
			resultRealData = result;
			showResult();
		}

		@Override
		public void onReceiveActivityData(Vector<AM3S_Driver.ActivityDataBlock> result) {
			if (syncCanceled)
				return;
			resultActivityData = result;
			// Gender is 0 for FEMALE and 1 otherwise, and height is in cm. Both are read from the
			// application's user data when the callback runs, then the live totals are requested.
			int uGender = HKApplication.getInstance().getUserData().getPatientGender() == EGender.FEMALE ? 0 : 1;
			int uHeight = HKApplication.getInstance().getUserData().getPatientHeightCm();
			driver.syncRealData(uGender, uHeight);
		}

		@Override
		public void onReceiveSleepDataResult(Vector<AM3S_Driver.SleepDataBlock> result) {
			if (syncCanceled)
				return;
			resultSleepData = result;
			// Same gender and height derivation as in onReceiveActivityData; this step then
			// requests the activity blocks.
			int uGender = HKApplication.getInstance().getUserData().getPatientGender() == EGender.FEMALE ? 0 : 1;
			int uHeight = HKApplication.getInstance().getUserData().getPatientHeightCm();
			driver.syncActivityData(uGender, uHeight);
		}

		@Override
		public void onReceive(String msg) {
			
		}	
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_instr_track_am3s, container, false);
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		// Looks up the views and routes all four buttons to onClick, which tells them apart by id.
		tvInfo = (TextView) findViewById(R.id.TV_instr_track_am3s);
		llBatt = (LinearLayout) findViewById(R.id.LL_instr_track_am3s_batt);
		llBatt.setVisibility(View.GONE);
		tvBatt = (TextView) findViewById(R.id.TV_instr_track_am3s_batt);
		bEnable = (Button) findViewById(R.id.B_instr_track_am3s_enable);
		bEnable.setOnClickListener(this);
		bDiscovery = (Button) findViewById(R.id.B_instr_track_am3s_discover);
		bDiscovery.setOnClickListener(this);
		bSync = (Button) findViewById(R.id.B_instr_track_am3s_sync);
		bSync.setOnClickListener(this);
		bBack = (Button) findViewById(R.id.B_instr_track_am3s_back);
		bBack.setOnClickListener(this);
        // datasource is an inherited field that showResult uses to store each row.
        datasource = new TrackingDataSource(mainActivity);
        user = HKApplication.getInstance().getLoggedUser();
        userData = HKApplication.getInstance().getUserData();
        if (user != null)
        	{
        	// The email is handed to the handler only when a user is logged in.
        	driverHandler.setUserEmail(user.getEmail(), "vendor.example");
        	}
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
	        {
	        case MENU_FLY_MODE:
	        	// After fly mode is requested, checkStatus puts the screen back to btDisabled or
	        	// toBeDiscovered, so the device must be searched again.
	        	if (driver != null)
	        		driver.setFlyMode();
	        	checkStatus();
	        	break;
	        case MENU_GETUSERINFO:
	        	if (driver != null)
	        		driver.getUserInfo();
	        	break;
	        case MENU_INIT:
	        	// Removes the saved AM3S_USERCODE preference, using commit so the write finishes
	        	// before returning, then goes back to the search state.
	        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());
	        	SharedPreferences.Editor editor = prefs.edit();
	        	editor.remove("AM3S_USERCODE");
	        	editor.commit();
	        	showToast("Il dispositivo \u00e8 stato resettato. Per riassociare il dispositivo esegui nuovamente la ricerca.");
	        	setStatus(toBeDiscovered);
	        	break;
	        }
        // Every case falls through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }
	
	@Override
    public void onResume() {
    	super.onResume();
    	// Each resume resets the screen to btDisabled or toBeDiscovered, so a paired or
    	// in-progress state shown before is not restored.
    	checkStatus();
    }
	
	@Override
	public void onStop() {
	    super.onStop();
	    Utility.writeLog(Log.INFO, "onStop");
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.B_instr_track_am3s_enable)
			{
			enableBluetooth(this);
			// The button stays disabled until a later setStatus(btDisabled) enables it again;
			// onBluetoothEnabled moves the screen on.
			bEnable.setEnabled(false);
			}
		if (view.getId() == R.id.B_instr_track_am3s_discover)
			{
			// Disabled against repeated taps; setStatus(toBeDiscovered) enables it again.
			bDiscovery.setEnabled(false);
			searchCanceled = false;
			setStatus(discovering);
			// The cancel tag lets onCancel tell a canceled search from a canceled sync.
			showProgress(R.string.please_wait, R.string.searching, true, this, EProgressDialogCancelTag.TAG_AM3_SEARCH);
			// A single 500 ms wait: onTick does nothing and onFinish runs once, then, unless the
			// search was canceled, the driver manager is asked for a device. A null driver means
			// nothing was found.
			CountDownTimer cdt = new CountDownTimer(500, 500) {
				
				@Override
				public void onTick(long millisUntilFinished) {}
				
				@Override
				public void onFinish() {
					if (searchCanceled)
						return;
					stopProgress();
					driver = mainActivity.driverManager.getDriver(driverHandler);
					if (driver == null)
						{
						showToast("Nessun dispositivo trovato");
						setStatus(toBeDiscovered);
						}
					else
						{
						// Set before getUser so that onReceiveUserId acts on the reply.
						connecting = true;
						driver.getUser();
						}
				}
			};
			cdt.start();
			}
		if (view.getId() == R.id.B_instr_track_am3s_sync)
			{
			syncCanceled = false;
			showProgress(R.string.please_wait, R.string.syncing, true, this, EProgressDialogCancelTag.TAG_AM3_SYNC);
			// The chain begins with sleep data, but all three syncing states render the same
			// screen.
			setStatus(syncingRealData);
			if (driver != null)
				driver.syncSleepData();
			}
		if (view.getId() == R.id.B_instr_track_am3s_back)
			mainActivity.displayView(EPageName.TRACK_LIST);
		
	}

	@Override
	public void onCancel(EProgressDialogCancelTag tag) {
		// Either cancel returns to the search state, and the matching flag makes pending timer or
		// sync callbacks return early.
		if (tag.equals(EProgressDialogCancelTag.TAG_AM3_SEARCH))
			{
			searchCanceled = true;
			setStatus(toBeDiscovered);
			}
		if (tag.equals(EProgressDialogCancelTag.TAG_AM3_SYNC))
			{
			syncCanceled = true;
			setStatus(toBeDiscovered);
			}
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		// Registered on the result dialog in showResult, so closing that dialog returns to the
		// track list.
		mainActivity.displayView(EPageName.TRACK_LIST);
	}
	
	// IBluetoothActionListener methods
	@Override
	public void onBluetoothEnabled() {
		// Once Bluetooth is on, the search button is offered.
		setStatus(toBeDiscovered);
	}
	
	@Override
	public void onDiscoveryStarted() {}

	@Override
	public void onDiscoveryFinished() {}

	@Override
	public void onDeviceFound(BluetoothDevice device) {}
	// END -- IBluetoothActionListener methods

	@Override
	public void onDeviceDisconnected() {
		
	}

	/**
	 * Ends the sync chain. It writes one sleep row per sleep block, one activity row per activity
	 * block other than today's, and one row for today's live totals, each with a JSON payload. It
	 * then shows the live record in a dialog. Any exception is logged and the screen returns to
	 * the search state.
	 */
	private void showResult()
		{
		setStatus(measureCompleted);
		stopProgress();
		String pType = String.valueOf(HKApplication.getInstance().getLoggedUser().getUsrtype());
		JSONObject mObj_tot = new JSONObject();
		JSONObject mObj = new JSONObject();
		Tracking record = new Tracking();
			// dstr is the send-request stamp on every row. datestr (yyyy/MM/dd) and timestr date
			// today's live record.
			String dstr = Utility.getStringFromCalendar(Calendar.getInstance(), "dd/MM/yyyy HH:mm");
			String datestr = Utility.getStringFromCalendar(Calendar.getInstance(), "yyyy/MM/dd");
			String timestr = Utility.getStringFromCalendar(Calendar.getInstance(), "HH:mm");
		try
			{
			int kcal=0;
			if (resultSleepData != null)
				{
				Enumeration<AM3S_Driver.SleepDataBlock> elements = resultSleepData.elements();
				while (elements.hasMoreElements())
					{
					AM3S_Driver.SleepDataBlock element = elements.nextElement();
					Tracking r = new Tracking();
					r.setAsSleepRecord();
					r.setValueSleepTime(element.sleepTime);
					r.setValueSleepEff(element.sleepEfficiency);
					r.setValueNighttimeAwake(element.sleepAwakenings);
					r.setSleepDataJson(element.jsonData);
					r.setValueStdate(element.dataStart);
					r.setValueSttime(element.oraStart);
					r.setValueEndate(element.dataEnd);
					r.setValueEntime(element.oraEnd);

					// The measure time is the block's end date, with dashes turned into slashes,
					// plus its end time.
					r.setDateMis(Utility.datetimeFromIso(element.dataEnd.replaceAll("-", "/") + " " + element.oraEnd));
					r.setPatient(getPatientEmail());
					r.setInstr(getInstrTag());
					r.setDateSendReq(dstr);
					r.setUserType(pType);
					r.setLastNotify(r.getDateSendReq());
					User u = HKApplication.getInstance().getLoggedUser();
					// Payload: userData from the logged user, DatiSleep holding the serialized
					// TrackingMeasure, an empty DatiActivity, and type "S". Before reparsing,
					// double quotes become single quotes and slashes become dashes, so a
					// yyyy/MM/dd value turns into yyyy-MM-dd.
					mObj = Utility.makeUserDataJson(u.getUserId(), u.getUserPw(), u.getSelectedUnitIcode(), false);
					mObj_tot.put("userData", mObj.get("userData"));
					JSONObject mObj1 = null;
					String jstring = (HKApplication.getInstance().writeValueAsString(getSpecificMeasureRecord(r)));
					mObj1 = new JSONObject(jstring.replaceAll("\"", "'").replaceAll("/", "-"));
					mObj_tot.put("DatiSleep", mObj1);
					mObj_tot.put("DatiActivity", new JSONObject());
					mObj_tot.put("type", "S");
					r.setUserData(mObj_tot.toString());
					r.setDateSend(null);
					datasource.insertOrUpdate(r);
					}
				}
			if (resultActivityData != null)
				{
				Enumeration<AM3S_Driver.ActivityDataBlock> elements = resultActivityData.elements();
				while (elements.hasMoreElements())
					{
					AM3S_Driver.ActivityDataBlock element = elements.nextElement();
					// today's block is skipped: it is stored from the real-time data below
					if (element != null && element.dataStart != null && element.dataStart.equals(datestr.replace("/", "-")) == false)
						{
						AM3S_Driver.ActivityData a = element.lastRecord;
						
						Tracking r = new Tracking();
						// Only the block's lastRecord is used. Its calorie string is parsed as an
						// int and passed with weight, height, gender (0 for "F") and age to
						// calcBMRKcal. A non-numeric value throws into the catch, so no later rows
						// are written and no dialog is shown.
						kcal = Integer.parseInt(a.calorie);
						String cal = AM3S_Driver.calcBMRKcal(kcal, userData.getPatientWeigtKg(), userData.getPatientHeightCm(), user.getGender().equals("F") ? 0 : 1, user.getAge());
						r.setAsActivityRecord();
						r.setValueStdate(element.dataStart);
						r.setValueSttime(element.oraStart);
						r.setValueEndate(element.dataEnd);
						r.setValueEntime(element.oraEnd);
						r.setValueSteps(a.steps);
						r.setValueCal(cal);
						r.setValueDist(a.distance);
						String d = element.dataStart;
						r.setPatient(getPatientEmail());
						// Activity rows are dated at 00:00 of their start day. The payload has the
						// same layout as the sleep rows, with the sections swapped and type "A".
						r.setDateMis(Utility.datetimeFromIso(d.replaceAll("-", "/") + " " + "00:00"));
						r.setInstr(getInstrTag());
						r.setDateSendReq(dstr);
						r.setUserType(pType);
						r.setLastNotify(r.getDateSendReq());
						User u = HKApplication.getInstance().getLoggedUser();
						mObj = Utility.makeUserDataJson(u.getUserId(), u.getUserPw(), u.getSelectedUnitIcode(), false);
						mObj_tot.put("userData", mObj.get("userData"));
						JSONObject mObj1 = null;
						String jstring = (HKApplication.getInstance().writeValueAsString(getSpecificMeasureRecord(r)));
						mObj1 = new JSONObject(jstring.replaceAll("\"", "'").replaceAll("/", "-"));
						mObj_tot.put("DatiActivity", mObj1);
						mObj_tot.put("DatiSleep", new JSONObject());
						mObj_tot.put("type", "A");
						r.setUserData(mObj_tot.toString());
						r.setDateSend(null);
						datasource.insertOrUpdate(r);
						}
					}
				}
			if (resultRealData != null)
				{
				// Today's row spans 00:00 to the current time and is the record handed to the
				// dialog. If no live data arrived, the dialog gets a Tracking left blank.
				record.setAsActivityRecord();
				record.setValueSteps(resultRealData.steps);
				record.setValueCal(resultRealData.calorie);
				record.setValueDist(resultRealData.distance);
				record.setValueStdate(datestr);
				record.setValueSttime("00:00");
				record.setValueEndate(datestr);
				record.setValueEntime(timestr);

				record.setPatient(getPatientEmail());
				record.setDateMis(Utility.datetimeFromIso(datestr + " " + "00:00"));
				record.setInstr(getInstrTag());
				record.setDateSendReq(dstr);
				record.setUserType(pType);
				record.setLastNotify(record.getDateSendReq());
				User u = HKApplication.getInstance().getLoggedUser();
				mObj = Utility.makeUserDataJson(u.getUserId(), u.getUserPw(), u.getSelectedUnitIcode(), false);
				mObj_tot.put("userData", mObj.get("userData"));
				JSONObject mObj1 = null;
				String jstring = (HKApplication.getInstance().writeValueAsString(getSpecificMeasureRecord(record)));
				mObj1 = new JSONObject(jstring.replaceAll("\"", "'").replaceAll("/", "-"));
				mObj_tot.put("DatiActivity", mObj1);
				mObj_tot.put("DatiSleep", new JSONObject());
				mObj_tot.put("type", "A");
				record.setUserData(mObj_tot.toString());
				record.setDateSend(null);
				datasource.insertOrUpdate(record);
				}
			
			resultRealDataDialog = new Dialog(mainActivity);
			// Dismissing the dialog calls onDismiss, which leaves this page.
			resultRealDataDialog.setOnDismissListener(this);
		    float ts = Utility.getScaledFontSize(mainActivity, R.dimen.fontsize_dialog_measure);
		    TrackFragment.getMeasureDialog(resultRealDataDialog, ts, record);
		    resultRealDataDialog.show();
	
			setStatus(measureCompleted);
			}
		catch (Exception e)
			{
			Utility.writeLog(Log.ERROR, e.getMessage());
			setStatus(toBeDiscovered);
			}
		}

	private void checkStatus()
		{
		// Bluetooth state alone picks the starting screen state.
		if (isBluetoothEnabled() == false)
			setStatus(btDisabled);
		else
			setStatus(toBeDiscovered);
		}
	
	private void setStatus(int status)
		{
		// Each case sets the text, speaks it and shows only the buttons valid for that state. The
		// busy states and measureCompleted make the text blink, and measureCompleted keeps the
		// text already shown. Any other value changes only the menu.
		Utility.writeLog(Log.INFO, "status: " + status);
		switch (status)
			{
			case btDisabled:
				tvInfo.clearAnimation();
				tvInfo.setText(R.string.enable_bluetooth_text);
				speakText(R.string.enable_bluetooth_text);
				llBatt.setVisibility(View.GONE);
				bEnable.setVisibility(View.VISIBLE);
				bEnable.setEnabled(true);
				bDiscovery.setVisibility(View.GONE);
				bSync.setVisibility(View.GONE);
				bBack.setVisibility(View.VISIBLE);
				stopProgress();

				break;
			case toBeDiscovered:
				tvInfo.clearAnimation();
				tvInfo.setText(R.string.start_search_ble);
				speakText(R.string.start_search_ble);
				llBatt.setVisibility(View.GONE);
				bEnable.setVisibility(View.GONE);
				bDiscovery.setVisibility(View.VISIBLE);
				bDiscovery.setEnabled(true);
				bSync.setVisibility(View.GONE);
				bBack.setVisibility(View.VISIBLE);
				stopProgress();
				// Clearing connecting makes late user-id replies from an abandoned pairing do
				// nothing.
				connecting = false;
				break;
			case discovering:
				tvInfo.setText(R.string.discovering);
				speakText(R.string.discovering);
				llBatt.setVisibility(View.GONE);
				bEnable.setVisibility(View.GONE);
				bDiscovery.setVisibility(View.GONE);
				bSync.setVisibility(View.GONE);
				bBack.setVisibility(View.GONE);
				animateText(tvInfo);
				break;
			case initCompleted:
				tvInfo.clearAnimation();
				tvInfo.setText(R.string.sync_ready);
				speakText(R.string.sync_ready);
				llBatt.setVisibility(View.VISIBLE);
				bEnable.setVisibility(View.GONE);
				bDiscovery.setVisibility(View.GONE);
				bSync.setVisibility(View.VISIBLE);
				bBack.setVisibility(View.GONE);
				stopProgress();
				break;
			case syncingRealData:
			case syncingActivity:
			case syncingSleep:
				tvInfo.setText(R.string.syncing);
				speakText(R.string.syncing);
				llBatt.setVisibility(View.VISIBLE);
				bEnable.setVisibility(View.GONE);
				bDiscovery.setVisibility(View.GONE);
				bSync.setVisibility(View.GONE);
				bBack.setVisibility(View.GONE);
				animateText(tvInfo);
				break;
			case measureCompleted:
				speakText(R.string.reg_measure);
				llBatt.setVisibility(View.VISIBLE);
				bEnable.setVisibility(View.GONE);
				bDiscovery.setVisibility(View.GONE);
				bSync.setVisibility(View.GONE);
				bBack.setVisibility(View.VISIBLE);
				animateText(tvInfo);
				break;
			}
		updateMenu(status);
		}

	private void animateText(TextView tv)
		{
		if (tv != null)
			{
			// Fades from fully opaque to invisible over 1000 ms and reverses endlessly, so the
			// text pulses every 2 s until clearAnimation runs.
			Animation mAnimation = new AlphaAnimation(1, 0);
	        mAnimation.setDuration(1000);
	        mAnimation.setInterpolator(new LinearInterpolator());
	        mAnimation.setRepeatCount(Animation.INFINITE);
	        mAnimation.setRepeatMode(Animation.REVERSE);
	        tv.startAnimation(mAnimation);
			}
		}
	
	private void updateMenu(int status)
		{
		super.updateMenu();
		if (mMenu != null)
			{
			// The three items are removed before being added again, so repeated setStatus calls do
			// not stack copies.
			mMenu.removeItem(MENU_FLY_MODE);
			mMenu.removeItem(MENU_GETUSERINFO);
			mMenu.removeItem(MENU_INIT);
			if (status >= initCompleted)
				{
				MenuItem mi = mMenu.add(Menu.NONE, MENU_FLY_MODE, 0, getResources().getString(R.string.fly_mode));
				MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_NEVER);
				MenuItemCompat.setShowAsAction(mMenu.add(Menu.NONE, MENU_GETUSERINFO, 0, "Info utente"), MenuItem.SHOW_AS_ACTION_NEVER);
				MenuItemCompat.setShowAsAction(mMenu.add(Menu.NONE, MENU_INIT, 0, "Reset"), MenuItem.SHOW_AS_ACTION_NEVER);
				}
			}
		}
	
	// OVERRIDE
	@Override
	protected EParameterClass getInstrumentType()
		{
		return EParameterClass.TRACKER;
		}

	@Override
	protected String getInstrTag()
		{
		// Stored with every row through setInstr in showResult.
		return "AM3s";
		}

	@Override
	protected Tracking getSpecificRecord()
		{
		return null;
		}
	
	@Override
	protected TrackingMeasure getSpecificMeasureRecord(Tracking record) {
		// Wraps a record for serialization into the JSON payloads built in showResult.
		return new TrackingMeasure(record);
	}

	@Override
	protected void resetForm()
		{
		
		}

	@Override
	protected boolean isDevicePage()
		{
		return true;
		}

	@Override
	protected EPageName getListPageName()
		{
		return EPageName.TRACK_LIST;
		}

	@Override
	protected String getService()
		{
		// Service path returned to the base class.
		return "/RegTracker";
		}
	// END -- OVERRIDE
}
