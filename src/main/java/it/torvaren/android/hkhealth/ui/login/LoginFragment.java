/*
 * Runs the login screen. A tap on the login button checks that both fields are filled and the
 * device is online, then sends the user-info request through HKApplication. The reply comes back
 * to onResponse or onErrorResponse. parseResponse maps the service result to an error code and
 * fills the shared user and userData fields, which later steps read. manageResponse then either
 * logs in with a single unit directly or opens a unit-selection dialog, whose choice returns
 * through onActivityResult. manageLoggedUser stores credentials and contact details and moves to
 * the next page.
 */
package it.torvaren.android.hkhealth.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.BaseFragment;
import it.torvaren.android.hkhealth.core.enums.EActivityLevel;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EProgressDialogCancelTag;
import it.torvaren.android.hkhealth.core.enums.EUserType;
import it.torvaren.android.hkhealth.core.interfaces.IAlertDialogCloseListener;
import it.torvaren.android.hkhealth.core.interfaces.IHttpRequestResponseListener;
import it.torvaren.android.hkhealth.core.model.User;
import it.torvaren.android.hkhealth.core.model.UserData;
import it.torvaren.android.hkhealth.core.model.ws.UO;
import it.torvaren.android.hkhealth.core.model.ws.WSResult;
import it.torvaren.android.hkhealth.core.util.Utility;

import org.json.JSONObject;

/**
 * Login Fragment class
 */
public class LoginFragment extends BaseFragment 
	implements View.OnClickListener, IAlertDialogCloseListener, IHttpRequestResponseListener,
	CompoundButton.OnCheckedChangeListener {

	public static final int iconRes = R.drawable.ic_login;
	public static final int titleRes = R.string.login;
	public static final EPageName pageName = EPageName.LOGIN;
	public static final Class<?> linkedFragmentClass = null;
	private Button bLogin, bReg;
	private EditText etID, etPW;
	private CheckBox cbSave, cbShowPw;

	/**
	 * Tag passed with the user-info request; onResponse and onErrorResponse do not look at it.
	 */
	private final String TAG_REQUEST = "USER_INFO";
	/**
	 * Tag of the first-login alert; alertClosed navigates only when it sees this tag.
	 */
	private final String TAG_FIRST_TIME = "FIRST_TIME";

	
	/**
	 * Replaced by parseResponse on each successful service reply and left null when parsing fails;
	 * onActivityResult and manageLoggedUser assume it is set.
	 */
	private User user;
	private UserData userData;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		etID = (EditText) findViewById(R.id.ET_login_id);
		etPW = (EditText) findViewById(R.id.ET_login_pw);

		cbSave = (CheckBox) findViewById(R.id.CB_login_save);
		// Saving is on by default, and the box's state at login time is passed to setUser.
		cbSave.setChecked(true);
		cbShowPw = (CheckBox) findViewById(R.id.CB_login_show_pw);
		cbShowPw.setOnCheckedChangeListener(this);
		
		bLogin = (Button) findViewById(R.id.B_login);
		bLogin.setOnClickListener(this);
		
		bReg = (Button) findViewById(R.id.B_login_reg);
		bReg.setOnClickListener(this);
	}
		
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.B_login) {
			// Each check shows a toast and returns before any network work, so an empty ID or
			// password never reaches the request.
			if (etID.getText().length() == 0) {
				showToast(R.string.missing_user);
				return;
			}
			if (etPW.getText().length() == 0) {
				showToast(R.string.missing_pw);
				return;
			}
			// Without connectivity, application error 16 is shown and no request is sent.
			if (!Utility.CheckInternet(mainActivity)) {
				showAppErrorMessage(16, Toast.LENGTH_LONG);
			} else {
				// Hide keyboard
				InputMethodManager inputManager = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputManager.hideSoftInputFromWindow(mainActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				// Start loading
				showProgress(getResources().getString(R.string.please_wait), 
						getResources().getString(R.string.check_user), false, null, EProgressDialogCancelTag.TAG_LOGIN); 
				// Send User request
				HKApplication.getInstance().getUserInfoHttpRequest(this, TAG_REQUEST, etID.getText().toString(), etPW.getText().toString());
			}
		}
		if (v.getId() == R.id.B_login_reg) {
			mainActivity.displayView(EPageName.REGISTRATION1);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.CB_login_show_pw) {
			if (isChecked) {
				// Only the variation flag changes between the two branches, toggling between
				// visible and masked password text.
				etPW.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			} else {
				etPW.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		}
	}
		
	@Override
	public void alertClosed(String tag, String command) {
		// Closing any other alert does nothing.
		if (tag.equals(TAG_FIRST_TIME)) {
			mainActivity.displayView(EPageName.FIRST_CONF);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 // The unit dialog returns the chosen unit code under the "unit" extra. It is matched
		 // against each unit's spIcode and the first match is logged in. If nothing matches, or
		 // the result is not OK, the screen stays as it is with the progress already stopped.
		 if (resultCode == Activity.RESULT_OK && data != null) {
			  String unitId = data.getStringExtra("unit");
			  for(int i=0; i<user.getLUO().size(); i++) {
				  if (user.getLUO().get(i).getSpIcode().equals(unitId)) {
					  manageLoggedUser(user.getLUO().get(i)); 
					  return;
				  } 
			  }
		 }
	}
			
	
	@Override
	public void onResponse(String requestTag, WSResult result) {
		// The raw result is logged before parsing, including error replies.
		Utility.writeLog(Log.INFO, result.toString());
		
		manageResponse(result);
	}

	@Override
	public void onErrorResponse(String requestTag, int errCode) {
		stopProgress();
		showAppErrorMessage(errCode, Toast.LENGTH_LONG);
	}
	
	
	/**
	 * Manage server response
	 * @param result Service result
	 */
	private void manageResponse(WSResult result) {
		// Parsing happens before stopProgress, so the progress dialog closes in both the success
		// and the error path.
		int res = parseResponse(result);
		stopProgress();
		if (res == 0) {
			// Check Logged User UO list
			if (user.getLUO() != null && user.getLUO().size()>1) {
				// More LUOs selection
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// The title defaults to the patient text and is replaced only when the user type
				// equals the PHYSICIAN ordinal.
				String title = mainActivity.getResources().getString(R.string.pat_unit_select);
				if (user.getUsrtype() == EUserType.PHYSICIAN.ordinal())
					title = mainActivity.getResources().getString(R.string.phys_unit_select);
				DialogFragment unitSelectFragment = UnitSelectDialogFragment.newInstance(0, title, user.getLUO());
				// Setting this fragment as target lets the dialog deliver its selection to
				// onActivityResult with request code 0.
				unitSelectFragment.setTargetFragment(this, 0);
				unitSelectFragment.show(ft, "dialog");
			} else if (user.getLUO() == null) {
				// No unit list: a default unit
				manageLoggedUser(new UO());
			} else {
				// An empty list gets one default UO added, so get(0) is valid. For example, a size
				// of 0 becomes 1, and the blank unit is used.
				if (user.getLUO().size()==0) 
					user.getLUO().add(new UO());
				manageLoggedUser(user.getLUO().get(0));
			}
		} else 
			showAppErrorMessage(res, Toast.LENGTH_LONG);
	}
	
	/**
	 * Parses the service result and reads the user
	 * @param wsRes Service result
	 * @return 0 if ok, otherwise the application error code
	 */
	private int parseResponse(WSResult wsRes) {
		int res = 0;
		// A null result gives the same code, 12, as an unknown service error.
		if (wsRes == null)
			return 12;
		int cErr = wsRes.getcErr();

		if (cErr != 0) {
			mintLogEventError(getClass().getSimpleName() + ": Service result error [" + cErr + "] - [" + wsRes.getErrMsg() + "]");
			// Service codes are mapped: -359 gives 14, -204 and -113 give 13, and any other
			// nonzero code gives 12.
			switch(cErr) {
			case -359 :
				res = 14;
				break;
			case -204 :
			case -113 :
				res = 13;
				break;
			default :
				res = 12;
			}
		} else {
			// Clearing the field first stops a user from an earlier attempt being reused when the
			// reply carries no JSON.
			user = null;
			// Valid Login
			JSONObject jUser = wsRes.getJsonResult();
			if (jUser != null) {
				// Read user data
				user = HKApplication.getInstance().readJsonValue(jUser.toString(), User.class);
			}
			if (user == null) {
				mintLogEventError(getClass().getSimpleName() + ": Error parsing user");
				res = 12;
			} else {
				// Profile values arrive as strings and are parsed, e.g. "172" becomes 172 cm. A
				// missing key or bad number jumps to the catch, leaving later fields unset while
				// the result stays 0.
				userData = new UserData();
				userData.setPatientAge(user.getAge());
				try {
					userData.setPatientHeightCm(Integer.parseInt(jUser.getString("height")));
					userData.setPatientWeigtKg(Float.parseFloat(jUser.getString("weight")));
					userData.setPatientStepsTraget(Integer.parseInt(jUser.getString("activityTarget")));
					EActivityLevel level = EActivityLevel.SEDENTARY;
					// Activity level values 0, 1 and 2 select a level; any other value keeps
					// SEDENTARY.
					switch (Integer.parseInt(jUser.getString("activityLevel"))) {
					case 0: level = EActivityLevel.SEDENTARY; break;
					case 1: level = EActivityLevel.MODERATE_ACTIVITY; break;
					case 2: level = EActivityLevel.VERY_ACTIVE; break;
					}
					userData.setPatientActivityLevel(level);
				} catch (Exception e) {
					Utility.writeLog(Log.ERROR, e.getMessage());
				}
			}
		}
		return res;
	}
	

	/**
	 * Registers the logged user and navigates to the next page (first time shows a warning before the configuration page)
	 * @param selectedUnit Selected UO
	 */
	private void manageLoggedUser(UO selectedUnit) {
		// Credentials are taken from the fields at the moment of login, and the password is passed
		// through Utility.crypt before being stored on the user.
		user.setUserId(etID.getText().toString());
		user.setUserPw(Utility.crypt(etPW.getText().toString()));
		user.setSelectedUnitIcode(selectedUnit.getSpIcode());
		
		// Read contact data from the unit notes
		String unitNote = selectedUnit.getSpNotes();
		// Contact phone and mail are overwritten only when the unit notes contain the key;
		// otherwise the previous values stay.
		String tel = getKeyValue(unitNote, "tel");
		if (tel != null)
			HKApplication.getInstance().setContactPhone(tel);
		String email = getKeyValue(unitNote, "email");
		if (email != null)
			HKApplication.getInstance().setContactMail(email);

		// A true return from setUser shows the first-time alert, whose closing leads to the
		// configuration page. A false return goes straight to NEWS or HOME depending on
		// isNewsToShow. userData is stored after either branch.
		if (HKApplication.getInstance().setUser(user, cbSave.isChecked())) {
			// First time login
			singleButtonAlertDialog(TAG_FIRST_TIME, R.string.warning, R.string.first_time_message, this);
		} else {
			// Re-login
			if (isNewsToShow())
				mainActivity.displayView(EPageName.NEWS);
			else
				mainActivity.displayView(EPageName.HOME);
		}
		// Save user data
		HKApplication.getInstance().setUserData(userData);
	}

	/**
	 * Gets the values corresponding to a key in a string field
	 * @param field Field value
	 * @param key Key 
	 * @return String Key corresponding value or null if not found
	 */
	private String getKeyValue(String field, String key) {
		String keyValue = null;
		if (field != null) {
			String keyToFind = key;
			// A bare key gets ":[" appended, so "tel" is searched as "tel:[", while a key already
			// containing a colon is used as given. For example, for "tel:[12345]" the tag is at 0,
			// '[' at 4 and ']' at 10, giving substring(5, 10) = "12345".
			if(!keyToFind.contains(":"))
				keyToFind += ":[";
			if (field.contains(keyToFind)) {
				int tagStart = field.indexOf(keyToFind);
				int valueStart = field.indexOf('[', tagStart);
				int valueEnd = field.indexOf(']', valueStart);
				keyValue = field.substring(valueStart+1, valueEnd);
			}
		}
		return keyValue;
	}
}
