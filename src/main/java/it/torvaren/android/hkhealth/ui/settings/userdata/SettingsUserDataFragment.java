/*
 * Edits the stored user data: height, weight, daily step target and one of three activity levels.
 * onResume loads the UserData from HKApplication into the text views and radio buttons. Tapping a
 * text view opens a numpad dialog targeted at this fragment, whose result arrives in
 * onActivityResult, while tapping a radio button updates the level at once. Every accepted change
 * goes through savePrefs, which stores the whole UserData locally and then sends it to the server
 * under TAG_SETTRACKERINFO; onResponse and onErrorResponse report the outcome by toast. onResume
 * must run before any click or result, since those handlers write into ud.
 */
package it.torvaren.android.hkhealth.ui.settings.userdata;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.MainActivity;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.BaseFragment;
import it.torvaren.android.hkhealth.core.enums.EActivityLevel;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.interfaces.IHttpRequestResponseListener;
import it.torvaren.android.hkhealth.core.model.UserData;
import it.torvaren.android.hkhealth.core.model.ws.WSResult;
import it.torvaren.android.hkhealth.core.parameters.ParameterID;
import it.torvaren.android.hkhealth.core.util.NumpadDialogFragment;
import it.torvaren.android.hkhealth.core.util.Utility;

/**
 * USER DATA SETTINGS
 *
 */
public class SettingsUserDataFragment extends BaseFragment implements
        View.OnClickListener, IHttpRequestResponseListener {

    // reference to page resource id
    public final static int iconRes      = R.drawable.ic_patient;
    public final static int titleRes     = R.string.user_data;
    public final static EPageName pageName = EPageName.SETTINGS_USER_DATA;
    // reference to linked fragment
    public final static Class<?> linkedFragmentClass = null;

    private MainActivity mainActivity;
	
	// TextView user Height
	private TextView tvUserHeight;
	// TextView user Weight
	private TextView tvUserWeight;
	// TextView user Target
	private TextView tvUserTarget;
	// Radio button user activity level
	private RadioButton rb0, rb1, rb2;

    // UserData
	private UserData ud;
	
	/**
	 * Tag passed with the server request in savePrefs and compared in onResponse and
	 * onErrorResponse, so only replies to that request are handled here.
	 */
	String TAG_SETTRACKERINFO = "SETTRACKERINFO";

    public SettingsUserDataFragment() {
		// Empty constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings_user_data,
				container, false);
		return rootView;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mainActivity = (MainActivity) getActivity();

		
		tvUserHeight = (TextView) findViewById(R.id.TV_settings_user_data_height);
		tvUserHeight.setOnClickListener(this);
		tvUserWeight = (TextView) findViewById(R.id.TV_settings_user_data_weight);
		tvUserWeight.setOnClickListener(this);
		tvUserTarget = (TextView) findViewById(R.id.TV_settings_user_data_target);
		tvUserTarget.setOnClickListener(this);
		rb0 = (RadioButton) findViewById(R.id.RB_settings_user_data_level_activity_0);
		rb0.setOnClickListener(this);
		rb1 = (RadioButton) findViewById(R.id.RB_settings_user_data_level_activity_1);
		rb1.setOnClickListener(this);
		rb2 = (RadioButton) findViewById(R.id.RB_settings_user_data_level_activity_2);
		rb2.setOnClickListener(this);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

        ud = HKApplication.getInstance().getUserData();

        tvUserHeight.setText(ud.getPatientHeightCmString());
		tvUserWeight.setText(ud.getPatientWeigtKgString());
		tvUserTarget.setText(ud.getPatientStepsTragetString());
		// Levels other than these three leave the radio buttons as they were.
		switch (ud.getPatientActivityLevel()) {
			case SEDENTARY:	// Sedentario (poco o nessun esercizio)
				setRBchecked(0);
				break;
			case MODERATE_ACTIVITY:	// Attività moderata (attività leggere quali passeggiate)
				setRBchecked(1);
				break;
			case VERY_ACTIVE:	// Attivo (attività pesanti quali il nuoto)
				setRBchecked(2);
				break;
		}
	}

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.TV_settings_user_data_height) {
            showNumpad(ParameterID.Height);
        }
        if (v.getId() == R.id.TV_settings_user_data_weight) {
            showNumpad(ParameterID.Weight);
        }
        if (v.getId() == R.id.TV_settings_user_data_target) {
            showNumpad(ParameterID.Target);
        }
        // setRBchecked keeps exactly one of the three buttons checked, and each level change is
        // stored and sent at once through savePrefs.
        if (v.getId() == R.id.RB_settings_user_data_level_activity_0) {
            setRBchecked(0);
            ud.setPatientActivityLevel(EActivityLevel.SEDENTARY);
            savePrefs();
        }
        if (v.getId() == R.id.RB_settings_user_data_level_activity_1) {
            setRBchecked(1);
            ud.setPatientActivityLevel(EActivityLevel.MODERATE_ACTIVITY);
            savePrefs();
        }
        if (v.getId() == R.id.RB_settings_user_data_level_activity_2) {
            setRBchecked(2);
            ud.setPatientActivityLevel(EActivityLevel.VERY_ACTIVE);
            savePrefs();
        }
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// requestCode is read as a ParameterID ordinal, the same number showNumpad passes to
		// NumpadDialogFragment.newInstance. A code outside the enum's range throws
		// ArrayIndexOutOfBoundsException before resultCode is checked.
		ParameterID param = ParameterID.values()[requestCode];

		// A result other than RESULT_OK leaves the views and ud unchanged, and nothing is saved.
		if (resultCode == Activity.RESULT_OK) {
            String sValue = data.getStringExtra("value");
			switch (param) {
				case Height:	// User Height
					tvUserHeight.setText(sValue);
                    // An empty entry is stored as 0; otherwise the text is parsed, so "175" gives
                    // 175. Text that is not a whole number makes parseInt throw
                    // NumberFormatException.
                    int intValue = (sValue.length() == 0)? 0 : Integer.parseInt(sValue);
					ud.setPatientHeightCm(intValue);
					break;
				case Weight:	// User Weight
					tvUserWeight.setText(sValue);
                    // Weight keeps a decimal, so "72.5" gives 72.5f.
                    float weight = (sValue.length() == 0)? 0f : Float.parseFloat(sValue);
					ud.setPatientWeigtKg(weight);
					break;
				case Target:	// User Target
					tvUserTarget.setText(sValue);
                    // Reuses intValue declared in the Height case, which is in scope because all
                    // cases share the switch block.
                    intValue = (sValue.length() == 0)? 0 : Integer.parseInt(sValue);
					ud.setPatientStepsTraget(intValue);
					break;
				default:
					// Returns before savePrefs, so an unrecognised parameter changes nothing.
					return;
			}
			savePrefs();
		}
	}
	
	/**
	 * Stores the whole UserData locally first, then sends all four values as strings to the server
	 * under TAG_SETTRACKERINFO, with this fragment as listener. The activity level is sent in its
	 * integer form. A failed send does not undo the local save.
	 */
	private void savePrefs() {
		// save user data
        HKApplication.getInstance().setUserData(ud);

		// send to server
		HKApplication HKApp = (HKApplication) HKApplication.getInstance();
		HKApp.setTrackerUserDara(this, 
							TAG_SETTRACKERINFO,
							HKApp.getLoggedUser(),
							ud.getPatientHeightCmString(),
							ud.getPatientWeigtKgString(), 
							ud.getPatientStepsTragetString(), 
							String.valueOf(ud.getPatientActivityLevelInt()));
	}
	
	/**
	 * Prefills the dialog with the text currently shown for the parameter and passes per-field
	 * limits: 3 and 0 for height, 3 and 1 for weight, and 5 and 0 for the step target. Any other
	 * parameter gets an empty title, an empty value and zero limits.
	 */
	protected void showNumpad(ParameterID param) {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		String title = "";
		String value = "";
		int maxInt = 0;
		int maxDec = 0; 

		switch (param) {
			case Height:	// user height (cm)
				title = mainActivity.getResources().getString(R.string.patient_height);
				value = tvUserHeight.getText().toString();
				maxInt = 3;
				maxDec = 0;
				break;
			case Weight:	// user weight (Kg)
				title = mainActivity.getResources().getString(R.string.patient_weight);
				value = tvUserWeight.getText().toString();
				maxInt = 3;
				maxDec = 1;
				break;
			case Target:	// user target (steps)
				title = mainActivity.getResources().getString(R.string.patient_steps_target);
				value = tvUserTarget.getText().toString();
				maxInt = 5;
				maxDec = 0;
				break;
			default:
				break;
		}
		// Create and show the dialog.
		DialogFragment numpadFragment = NumpadDialogFragment.newInstance(param.ordinal(), title, value, maxInt, maxDec);
		// Sets this fragment as the dialog's target with request code 0; the parameter itself
		// travels as the ordinal given to newInstance.
		numpadFragment.setTargetFragment(this,0);
		numpadFragment.show(ft, "dialog");
	}

	/**
	 * Unchecks all three first so that only one stays checked; an index outside 0 to 2 leaves all
	 * of them unchecked.
	 */
	private void setRBchecked(int index) {
		rb0.setChecked(false);
		rb1.setChecked(false);
		rb2.setChecked(false);
		
		switch (index) {
			case 0:
				rb0.setChecked(true);
				break;
			case 1:
				rb1.setChecked(true);
				break;
			case 2:
				rb2.setChecked(true);
				break;
		}
	}

	/* (non-Javadoc)
	 * @see it.torvaren.android.hkhealth.core.interfaces.IHttpRequestResponseListener#onResponse(java.lang.String, it.torvaren.android.hkhealth.core.model.ws.WSResult)
	 */
	@Override
	public void onResponse(String requestTag, WSResult result) {
		if (TAG_SETTRACKERINFO.equals(requestTag)) {
			// check c_err
			if (result.getcErr() == 0) {				
				Toast.makeText(mainActivity, 
						mainActivity.getResources().getString(R.string.settings_updated), 
						Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(mainActivity, 
						result.getErrMsg(), 
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/* (non-Javadoc)
	 * @see it.torvaren.android.hkhealth.core.interfaces.IHttpRequestResponseListener#onErrorResponse(java.lang.String, int)
	 */
	@Override
	public void onErrorResponse(String requestTag, int errCode) {
		// The local save in savePrefs has already happened, so only the server update is reported
		// as failed. The error is also written to the log.
		if (TAG_SETTRACKERINFO.equals(requestTag)) {
			Toast.makeText(mainActivity, 
					"Si è verificato un errore durante il salvataggio dei dati", 
					Toast.LENGTH_SHORT).show();
			Utility.writeLog(
					Log.ERROR,
					"SettingsUserDataFragment->setTrackerUserData: " + errCode);
		}
	}

}
