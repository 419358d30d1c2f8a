/*
 * First step of patient registration. It collects personal data, checks it field by field, copies
 * it into the RegPatient held by the HKApplication singleton and sends the registration request;
 * the confirmation dialog shown on success opens REGISTRATION2 when closed. onActivityCreated
 * binds the views that onResume then fills from the shared patient and from a scanned code, which
 * decodeCF turns into gender, birth date and city. The city list is read once from a raw resource
 * into two parallel lists whose indexes match, so a code and its description share one index.
 */
package it.torvaren.android.hkhealth.ui.login;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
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
import it.torvaren.android.hkhealth.core.model.ws._RegPatientResult;
import it.torvaren.android.hkhealth.core.util.Utility;
import it.torvaren.android.hkhealth.core.util.Validation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Registration1Fragment extends BaseFragment implements
		OnClickListener, IAlertDialogCloseListener,
		IHttpRequestResponseListener {

	public static final int				iconRes				= R.drawable.ic_login;
	public static final int				titleRes			= R.string.reg_patient_data;
	public static final EPageName		pageName			= EPageName.REGISTRATION1;
	public static final Class<?>		linkedFragmentClass	= null;

	private EditText					etNOME;
	private EditText					etCOGNOME;
	private EditText					etCF;
	private Button						bCfHelp;
	private EditText					etMAIL;
	private EditText					etMAIL2;
	private EditText					etTELEFONO;
	private EditText					etTELEFONO2;
	private AutoCompleteTextView		etCITY;
	private EditText					etDATE;
	private RadioButton					rbMALE;
	private RadioButton					rbFEMALE;
	private CheckBox					cbCONFIRM;
	private Button						bConfirm;

	protected DatePickerDialog			datePickerDialog;

	private RegPatient					regPatient;

	/**
	 * Server error codes read from WSResult.getcErr(); parseResponse maps each to an application
	 * message code.
	 */
	private final int					PA_CITY_UNKNOWN		= 31;
	private final int					PA_EXISTS			= 32;
	private final int					PA_REG_ERROR		= 33;
	private final int					PA_SEND_SMS			= 34;
	private final int					PA_EMAIL_EXISTS		= 35;
	private final int					PA_WRONG_CF			= 39;

	/**
	 * Set only when the form is confirmed and never reset, so it keeps its last value ("" at
	 * first) when neither radio button is checked.
	 */
	private String						sex					= "";
	protected final String				dateFormat			= "dd/MM/yyyy";

	/**
	 * Parallel to citiesCode: entry i of both lists comes from the same line of the raw file,
	 * which decodeCF relies on to turn a code into a name.
	 */
	private ArrayList<String>			citiesDescr			= new ArrayList<String>();
	private List<String>				citiesCode			= new ArrayList<String>();
	/**
	 * Used both as the request tag and as the success dialog tag, so alertClosed can tell that
	 * dialog from the scan help dialog.
	 */
	private final String				TAG_REQUEST			= "REG_PA";
	private final String				TAG_SCAN_CF			= "SCAN_CF";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_registration1, container,
				false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		bConfirm = (Button) findViewById(R.id.B_reg1_confirm);
		bConfirm.setOnClickListener(this);

		etNOME = (EditText) findViewById(R.id.ET_reg1_nome);
		etCOGNOME = (EditText) findViewById(R.id.ET_reg1_cognome);
		etCF = (EditText) findViewById(R.id.ET_reg1_cf);

		bCfHelp = (Button) findViewById(R.id.B_reg1_cf_help);
		// The scan help button is shown and given a listener only when the camera is available.
		if (HKApplication.getInstance().isCameraOK()) {
			bCfHelp.setVisibility(View.VISIBLE);
			bCfHelp.setOnClickListener(this);
		} else {
			bCfHelp.setVisibility(View.GONE);
		}

		etMAIL = (EditText) findViewById(R.id.ET_reg1_email);
		etMAIL2 = (EditText) findViewById(R.id.ET_reg1_email2);
		etTELEFONO = (EditText) findViewById(R.id.ET_reg1_telefono);
		etTELEFONO2 = (EditText) findViewById(R.id.ET_reg1_telefono2);
		etCITY = (AutoCompleteTextView) findViewById(R.id.ET_reg1_city);
		// Suggestions appear only after three characters are typed.
		etCITY.setThreshold(3);
		cbCONFIRM = (CheckBox) findViewById(R.id.CB_reg1_confirm);
		cbCONFIRM.setChecked(false);
		rbMALE = (RadioButton) findViewById(R.id.RB_reg1_male);
		rbFEMALE = (RadioButton) findViewById(R.id.RB_reg1_female);
		etDATE = (EditText) findViewById(R.id.ET_reg1_birthdate);
		// The date cannot be typed: the field takes no focus, and a click reaches onClick, which
		// opens the date picker.
		etDATE.setFocusable(false);
		etDATE.setClickable(true);
		etDATE.setOnClickListener(this);

		// With copy and paste off, both confirmation fields must be typed by hand before
		// Validation.match compares them.
		Utility.disableCopyAndPaste(etMAIL);
		Utility.disableCopyAndPaste(etMAIL2);
		Utility.disableCopyAndPaste(etTELEFONO);
		Utility.disableCopyAndPaste(etTELEFONO2);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Load the city list only if it is still empty
		if (citiesDescr.size() == 0) {
			loadRawData();
		}

		int pad = (int) (getResources()
				.getDimension(R.dimen.padding_patient_item));
		// A new adapter is built on each resume, over a copy of citiesDescr (its filter rewrites its list).
		CityAdapter adapter = new CityAdapter(mainActivity,
				android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(citiesDescr), pad);
		etCITY.setAdapter(adapter);

		// Prefills from the shared patient when one exists. The birth date is not restored, and
		// any gender other than "M" (including "") checks the female button.
		regPatient = HKApplication.getInstance().getRegPatient();
		if (regPatient != null) {
			etNOME.setText(regPatient.getPaFname());
			etCOGNOME.setText(regPatient.getPaLname());
			etMAIL.setText(regPatient.getPaEmail());
			etTELEFONO.setText(regPatient.getPaCell());
			etCITY.setText(regPatient.getPaCity());

			etCF.setText(regPatient.getPaFiscale());

			if (regPatient.getPaSesso().equalsIgnoreCase("M")) {
				rbMALE.setChecked(true);
			} else {
				rbFEMALE.setChecked(true);
			}
		}

		// A code read by the scan page is used once: it is cleared first so a later resume does
		// not decode it again. It runs after the prefill, so its values replace those.
		String barcodeRead = getBarcodeRead();
		if (barcodeRead.length() > 0) {
			// Reset globals
			setBarcodeRead("");
			etCF.setText(barcodeRead);

			// Decode CF
			decodeCF();
		}

	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.ET_reg1_birthdate) {
			clickDate();
		}

		if (v.getId() == R.id.B_reg1_cf_help) {
			// Hide the keyboard
			InputMethodManager inputManager = (InputMethodManager) mainActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(mainActivity
					.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			doubleButtonAlertDialog(TAG_SCAN_CF, R.string.reg_hint_cfiscale,
					R.string.reg_cf_help, this);
		}

		if (v.getId() == R.id.B_reg1_confirm) {

			// The && chain stops at the first failing check. Birth date and gender are not
			// checked.
			boolean ok = Validation.hasText(etNOME)
					&& Validation.hasText(etCOGNOME)
					&& Validation.isValidCF(etCF)
					&& Validation.hasText(etCITY)
					&& Validation.hasText(etMAIL)
					&& Validation.isEmailAddress(etMAIL, true)
					&& Validation.match(etMAIL, etMAIL2)
					&& Validation.hasText(etTELEFONO)
					&& Validation.match(etTELEFONO, etTELEFONO2);

			if (ok) {
				// Check mandatory confirm
				if (!cbCONFIRM.isChecked()) {
					cbCONFIRM
							.setError(getResources()
									.getString(R.string.missing_confirm));
				} else {

					if (rbMALE.isChecked()) {
						sex = "M";
					}
					if (rbFEMALE.isChecked()) {
						sex = "F";
					}
					// Hide the keyboard
					InputMethodManager inputManager = (InputMethodManager) mainActivity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(
							mainActivity.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

					// **** Start of WS call **** //
					// Save user data
					if (regPatient == null) {
						regPatient = new RegPatient();
					}
					regPatient.setPaFname(etNOME.getText().toString());
					regPatient.setPaLname(etCOGNOME.getText().toString());
					regPatient.setPaCity(etCITY.getText().toString());
					regPatient.setPaBirth(etDATE.getText().toString());
					regPatient.setPaSesso(sex);
					regPatient.setPaEmail(etMAIL.getText().toString());
					regPatient.setPaCell(etTELEFONO.getText().toString());
					regPatient.setPaFiscale(etCF.getText().toString());

					// Display progress before calling!
					showProgress(getResources().getString(R.string.please_wait),
							getResources().getString(R.string.check_user), false,
							null, EProgressDialogCancelTag.TAG_LOGIN);
					HKApplication.getInstance()
							.regNewPatientHttpRequest(this, TAG_REQUEST,
									regPatient);

				}
			}
		}
	}

	@Override
	public void alertClosed(String tag, String command) {
		if (tag.equals(TAG_SCAN_CF)) {
			// Only an "OK" command from the help dialog opens the scan page; other commands just
			// close it.
			if (command.contains("OK")) {
				// Go to scanner fragment
				mainActivity.displayView(EPageName.SCAN);
			}
		}
		// This dialog opens only after a successful response in manageResponse.
		if (tag.equals(TAG_REQUEST)) {
			// Go to next fragment!
			mainActivity.displayView(EPageName.REGISTRATION2);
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

	/**
	 * Opens the picker at the date already in the field if it has at least the 10 characters of
	 * dd/MM/yyyy, otherwise at today. For example, "05/03/1980" opens on day 5, month index 2,
	 * year 1980.
	 */
	private void clickDate() {
		Calendar c;
		String dt = etDATE.getText().toString();
		if (dt.length() < 10) {
			c = Calendar.getInstance();
		} else {
			c = Utility.getCalFromString(dt, dateFormat);
		}
		int day = c.get(Calendar.DAY_OF_MONTH);
		int month = c.get(Calendar.MONTH);
		int year = c.get(Calendar.YEAR);
		datePickerDialog = new DatePickerDialog(mainActivity,
				mDateSetListener, year, month, day);
		datePickerDialog.show();
	}

	private void loadRawData() {
		InputStream inputStream = getResources().openRawResource(R.raw.comuni);
		BufferedReader br = new BufferedReader(
				new InputStreamReader(inputStream));
		String[] splitted;
		String line;
		try {
			while ((line = br.readLine()) != null) {
				// Each line holds a code and a description separated by a comma; only the first
				// two parts are kept, trimmed, so any text after a second comma is dropped.
				splitted = line.split(",");
				citiesCode.add(splitted[0].trim());
				citiesDescr.add(splitted[1].trim());
			}
			br.close();
		} catch (IOException e) {
			mintLogEventError(this.getClass().getSimpleName()
					+ "-loadRawData - " + e.getMessage());
		}
	}

	/**
	 * Fills gender, birth date and city from the code in etCF. Characters 7-8 hold the year, 9 a
	 * month letter, 10-11 the day (plus 40 for female) and 12-15 the city code. It returns at the
	 * first unreadable part, and fields already set are kept; a code shorter than 15 is not read.
	 */
	private void decodeCF() {
		String cf = etCF.getText().toString();
		if (cf.length() < 15)
			return;
		Calendar c = Calendar.getInstance();
		// Decode day of birth
		int dayOfBirth;
		try {
			// Characters at indexes 9 and 10 hold the day.
			dayOfBirth = Integer.valueOf(cf.substring(9, 11));
		} catch (NumberFormatException nfe) {
			// Wrong format -> abort
			return;
		}
		// Gender is set before the year and month are read, so a later abort leaves it changed.
		// Example: "45" checks female and gives day 5; "12" checks male and gives day 12.
		if (dayOfBirth >= 0 && dayOfBirth <= 71) {
			if (dayOfBirth > 40) {
				// Female
				rbFEMALE.setChecked(true);
				dayOfBirth -= 40;
			} else {
				// Male
				rbMALE.setChecked(true);
			}
		} else {
			// Value out of range -> abort
			return;
		}

		// Decode year of birth
		int yearOfBirth;
		try {
			yearOfBirth = Integer.valueOf(cf.substring(6, 8));
			if (yearOfBirth < 0 || yearOfBirth > 99) {
				// Value out of range -> abort
				return;
			}
		} catch (NumberFormatException nfe) {
			// Wrong format -> abort
			return;
		}
		// Two-digit year pivot: if 2000 + yy would be after the current year it is read as 19yy.
		// For example, 80 becomes 1980, and 05 becomes 2005.
		if (yearOfBirth + 2000 > c.get(Calendar.YEAR)) {
			yearOfBirth += 1900;
		} else {
			yearOfBirth += 2000;
		}

		// Decode month of birth
		int monthOfBirth;
		char m = cf.charAt(8);
		// Month letters map to zero-based Calendar months: A to E are 0 to 4, then H, L, M, P, R,
		// S, T are 5 to 11. Any other character, lowercase included, aborts before the date is
		// set.
		switch (m) {
		case 'A':
			monthOfBirth = 0;
			break;
		case 'B':
			monthOfBirth = 1;
			break;
		case 'C':
			monthOfBirth = 2;
			break;
		case 'D':
			monthOfBirth = 3;
			break;
		case 'E':
			monthOfBirth = 4;
			break;
		case 'H':
			monthOfBirth = 5;
			break;
		case 'L':
			monthOfBirth = 6;
			break;
		case 'M':
			monthOfBirth = 7;
			break;
		case 'P':
			monthOfBirth = 8;
			break;
		case 'R':
			monthOfBirth = 9;
			break;
		case 'S':
			monthOfBirth = 10;
			break;
		case 'T':
			monthOfBirth = 11;
			break;
		default:
			// Wrong format -> abort
			return;
		}

		// Complete and set date of birth
		c.set(Calendar.DAY_OF_MONTH, dayOfBirth);
		c.set(Calendar.MONTH, monthOfBirth);
		c.set(Calendar.YEAR, yearOfBirth);

		etDATE.setText(Utility.getStringFromCalendar(c, dateFormat));

		// Decode city of birth
		String cityCode = cf.substring(11, 15);
		int index = citiesCode.indexOf(cityCode);
		if (index >= 0) {
			etCITY.setText(citiesDescr.get(index));
		}
	}

	private void manageResponse(WSResult result) {

		// parseResponse runs before the progress dialog closes and may move focus to the field the
		// server rejected.
		int res = parseResponse(result);

		stopProgress();

		if (res == 0) {

			// OK! Set ID in singleton
			_RegPatientResult rpr = HKApplication
					.getInstance().readJsonValue(
							result.getJsonResult().toString(),
							_RegPatientResult.class);
			// If the JSON cannot be read into a result, neither paIden nor the singleton is
			// updated here.
			if (rpr != null) {
				regPatient.setPaIden(rpr.getPaIden());
				HKApplication.getInstance().setRegPatient(regPatient);
			}

			// Show confirmation; the next fragment opens when it is closed
			singleButtonAlertDialog(TAG_REQUEST, R.string.registration,
					R.string.reg_ok, this);

		} else if (res == 999) {

			showToast(result.getErrMsg());

		} else {
			showAppErrorMessage(res, Toast.LENGTH_LONG);
		}

	}

	/**
	 * Returns 0 when the server reports no error and 12 for a null result or an unlisted code.
	 * Listed codes give 18 to 22 or 25, and the city, email and CF errors also move focus to their
	 * field. Example: cErr 35 focuses the email field and returns 22.
	 */
	private int parseResponse(WSResult wsRes) {

		int res = 0;

		if (wsRes == null) {
			res = 12; // APP
		} else {
			int cErr = wsRes.getcErr();
			if (cErr != 0) {
				mintLogEventError(this.getClass().getSimpleName()
						+ ": Service result error [" + cErr + "] - ["
						+ wsRes.getErrMsg() + "]");
				switch (cErr) {

				case PA_CITY_UNKNOWN:
					etCITY.requestFocus();
					res = 18; // PA_CITY_UNKNOWN
					break;

				case PA_EXISTS:
					res = 19; // PA_EXISTS
					break;

				case PA_REG_ERROR:
					res = 20; // PA_REG_ERROR
					break;

				case PA_SEND_SMS:
					res = 21; // PA_SEND_SMS
					break;

				case PA_EMAIL_EXISTS:
					etMAIL.requestFocus();
					res = 22; // PA_EMAIL_EXISTS
					break;

				case PA_WRONG_CF:
					etCF.requestFocus();
					res = 25; // PA_WRONG_CF
					break;

				default:
					res = 12; // APP
					break;
				}
			}
		}
		return res;
	}

	// the callback received when the user "sets" the Date in the
	// DatePickerDialog
	protected OnDateSetListener	mDateSetListener	= new OnDateSetListener() {

														// The picker's month is zero-based, as Calendar.set
														// expects. The date is written back as dd/MM/yyyy,
														// the same format clickDate reads.
														public void onDateSet(
																DatePicker view,
																int year,
																int monthOfYear,
																int dayOfMonth) {
															Calendar c = Calendar
																	.getInstance();
															c.set(year, monthOfYear,
																	dayOfMonth);
															String sDate = Utility
																	.getStringFromCalendar(
																			c,
																			dateFormat);

															etDATE.setText(sDate);

														}
													};

}
