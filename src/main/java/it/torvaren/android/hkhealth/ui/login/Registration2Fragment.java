/*
 * Second step of registration. It collects two physician email addresses, stores them in the
 * RegPatient held by the HKApplication singleton and sends the physician request. onResume refills
 * the fields from the shared patient. A success clears that patient and returns to LOGIN, and
 * failures are shown as messages while the user stays on the page.
 */
package it.torvaren.android.hkhealth.ui.login;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.BaseFragment;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EProgressDialogCancelTag;
import it.torvaren.android.hkhealth.core.interfaces.IAlertDialogCloseListener;
import it.torvaren.android.hkhealth.core.interfaces.IHttpRequestResponseListener;
import it.torvaren.android.hkhealth.core.model.RegPatient;
import it.torvaren.android.hkhealth.core.model.ws.WSResult;
import it.torvaren.android.hkhealth.core.util.Utility;

public class Registration2Fragment extends BaseFragment implements OnClickListener, IHttpRequestResponseListener, IAlertDialogCloseListener {

	public static final int			iconRes				= R.drawable.ic_login;
	public static final int			titleRes			= R.string.reg_phys_data;
	public static final EPageName	pageName			= EPageName.REGISTRATION2;
	public static final Class<?>	linkedFragmentClass	= null;

	private EditText				etMEDICO;
	private EditText				etMEDICOHK;
	private Button					bConfirm;
	
	private RegPatient				regPatient;

	/**
	 * Server error codes read from WSResult.getcErr(); parseResponse maps PHYS_AMBIG and
	 * PHYS_REG_ERROR to the same message code 24.
	 */
	private final int				PHYS_UNKNOWN		=	36;
	private final int				PHYS_AMBIG			=	37;
	private final int				PHYS_REG_ERROR		=	38;
	
	/**
	 * Same string as the request tag in Registration1Fragment; here it tags both the request and
	 * any dialog handled in alertClosed.
	 */
	private final String TAG_REQUEST = "REG_PA";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_registration2, container,
				false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		bConfirm = (Button) findViewById(R.id.B_reg2_confirm);
		bConfirm.setOnClickListener(this);
		etMEDICO = (EditText) findViewById(R.id.ET_reg2_medico);
		etMEDICOHK = (EditText) findViewById(R.id.ET_reg2_medicohk);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read again on every resume, so it picks up the patient saved by the first step,
		// including the paIden from its response.
		regPatient = HKApplication.getInstance().getRegPatient();

		if (regPatient != null) {
			etMEDICO.setText(regPatient.getPaMedMail());
			etMEDICOHK.setText(regPatient.getPaHkMedMail());
		}

	}
	
	@Override
	public void onClick(View v) {
	
		// Nothing is checked here: empty fields are sent as empty strings.
		if (v.getId() == R.id.B_reg2_confirm) {
			
			// Hide the keyboard
			InputMethodManager inputManager = (InputMethodManager) mainActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(mainActivity
					.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			
			// **** Start of WS call **** //
			// Save user data
			if (regPatient == null) {
				// Without a shared patient, the new object carries only the two addresses set
				// below.
				regPatient = new RegPatient();
			}
			regPatient.setPaHkMedMail(etMEDICOHK.getText().toString());
			regPatient.setPaMedMail(etMEDICO.getText().toString());

			// Display progress before calling!
			showProgress(getResources().getString(R.string.please_wait),
					getResources().getString(R.string.reg_physician), false,
					null, EProgressDialogCancelTag.TAG_LOGIN);
			// The progress dialog is closed in manageResponse or onErrorResponse.
			HKApplication.getInstance().regNewPatientPhysicianHttpRequest(this, TAG_REQUEST,
					regPatient);

		}
	}
	
	@Override
	public void alertClosed(String tag, String command) {
		if (tag.equals(TAG_REQUEST)) {
			// Go to next fragment!
			mainActivity.displayView(EPageName.LOGIN);
		}
	}

	@Override
	public void onResponse(String requestTag, WSResult result) {
		Utility.writeLog(Log.INFO, result.toString());
		manageResponse(result);
	}

	@Override
	public void onErrorResponse(String requestTag, int errCode) {
		stopProgress();
		showAppErrorMessage(errCode, Toast.LENGTH_LONG);
	}
	
	private void manageResponse(WSResult result) {

		int res = parseResponse(result);

		stopProgress();

		if (res == 0) {

			// OK! Reset reg user
			HKApplication.getInstance().setRegPatient(null);
			
			// Call next fragment
			mainActivity.displayView(EPageName.LOGIN);
			
		} else if (res == 999) {

			showToast(result.getErrMsg());

		} else {
			showAppErrorMessage(res, Toast.LENGTH_LONG);
		}

	}
	
	/**
	 * Returns 0 when the server reports no error and 12 for a null result or an unlisted code. For
	 * example, cErr 36 gives 23, and 37 or 38 both give 24.
	 */
	private int parseResponse(WSResult wsRes) {

		int res = 0;

		if (wsRes == null) {
			res = 12; // APP
		} else {
			int cErr = wsRes.getcErr();
			if (cErr != 0) {
				mintLogEventError(this.getClass().getSimpleName() + ": Service result error [" + cErr +"] - [" + wsRes.getErrMsg() + "]");
				switch (cErr) {

				case PHYS_UNKNOWN:
					res = 23; // PHYS_UNKNOWN
					break;
				case PHYS_AMBIG:
					res = 24; // PHYS_AMBIG
					break;
				case PHYS_REG_ERROR:
					res = 24; // PHYS_REG_ERROR
					break;
					
				default:
					res = 12; // APP
					break;
				}
			}
		}
		return res;
	}
}
