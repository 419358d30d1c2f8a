package it.torvaren.android.hkhealth.core;

import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.db._BaseDataSource;
import it.torvaren.android.hkhealth.core.db._BaseRecord;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.interfaces.IAlertDialogCloseListener;
import it.torvaren.android.hkhealth.core.interfaces.IHttpRequestResponseListener;
import it.torvaren.android.hkhealth.core.model.User;
import it.torvaren.android.hkhealth.core.model.ws.WSResult;
import it.torvaren.android.hkhealth.core.model.ws._MeasureResult;
import it.torvaren.android.hkhealth.core.util.Utility;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base abstract class for registering the Measures
 * 
 * The T is the class of the Record.
 * 
 * The U is the DataSource class for our SQLite Database Table.
 * 
 * The V is the class of the measure serialized for the sendData
 */
public abstract class RegisterMeasureBaseFragment<T extends _BaseRecord, U extends _BaseDataSource<T>, V>
		extends BaseFragment implements IAlertDialogCloseListener,
		IHttpRequestResponseListener {
	/**
	 * These tags route asynchronous callbacks: onResponse/onErrorResponse by request tag and
	 * alertClosed by dialog tag.
	 */
	protected final String TAG_MEASURE = "REG_MEASURE";
	protected final String TAG_PANIC_DIALOG = "PANIC_DIALOG";

	protected final String timeFormat = "HH:mm";
	protected final String dateFormat = "dd/MM/yyyy";
	protected final String dateTimeFormat = "dd/MM/yyyy HH:mm";

	/*
	 * Registration services to the WS
	 */
	public final static String WEIGHT_SERVICE = "/RegPeso";
	public final static String PRESS_SERVICE = "/RegPressione";
	public final static String ECG_SERVICE = "/RegECG";
	public final static String ABI_SERVICE = "/RegCardioLab";
	public final static String TRACKER_SERVICE = "/RegTracker";
	public final static String GLYC_SERVICE = "/RegGlicemia";
	public final static String PULSOX_SERVICE = "/RegOssimetria";

	protected U datasource;
	protected T recordToRegister;

	/*
	 * BaseFragment overrides (Menu)
	 */
	protected static final int MENU_SHOW_DATA = 0;
	protected static final int MENU_USE_DEVICE = 1;

	/**
	 * Send the record to the server if connected to the Internet, otherwise
	 * save it in the database
	 */
	protected void sendData() {
		// Obtain measure to send or save
		recordToRegister = getRecord();

		// When no record is built, nothing is sent or saved.
		if (recordToRegister != null) {

			/*
			 * Send or save if not CanConnect to the Internet
			 */
			if (Utility.CheckInternet(mainActivity)) {
				try {
					// The reply comes back in onResponse or onErrorResponse under TAG_MEASURE.
					// recordToRegister must stay unchanged until then, because those callbacks
					// save it.
					showProgress(R.string.please_wait, R.string.registering,
							false, null, null);
					regMeasure(this, TAG_MEASURE,
							recordToRegister.getUserData());
				} catch (JSONException e) {
					// If the request cannot be built, the record is kept locally instead of being
					// lost.
					mintLogEventError(getClass().getSimpleName()
							+ "-sendData ex[" + e.getMessage() + "]");
					saveData(recordToRegister);
				}
			} else {
				// Offline path: the record is stored locally at once, the form is cleared and the
				// user is told it was not sent.
				saveData(recordToRegister);
				resetForm();
				showToast(R.string.not_connected_reg);
			}
		}
	}

	/**
	 * Called from the registering button on click Ensure that the selected
	 * Patient is correct if the user is a Medical (Patient is null for Patient)
	 * 
	 * If user is OK, check the patient and ask the selected one
	 */
	protected void checkSendData() {

		// If the registration is from the Patient Mode
		if (isPatientMode()) {
			// Proceed directly to register the measure
			sendData();
		} else {
			// check if the HealthCareWorker (Medical) has
			// selected correctly the Patient
			if (HKApplication.getInstance().getSelectedPatient() == null) {
				// In HealthCareWorker mode a patient must be selected first. The alert is shown
				// and nothing is sent.
				mintLogEventWarning("RegisterMeasureBaseFragment: SelectedPatient is null");
				singleButtonAlertDialog(TAG_PATIENT_ALERT,
						R.string.patient_confirm_title, getResources()
								.getString(R.string.patient_alert_msg), this);

				return;
			} else {
				// Prompt to check if it's the selected one
				String patName = HKApplication.getInstance()
						.getSelectedPatient().getPaFname()
						+ " "
						+ HKApplication.getInstance().getSelectedPatient()
								.getPaLname();
				// Replace the Tag within the message template
				String msg = getResources().getString(
						R.string.patient_confirm_msg).replace("[%patName]",
						patName);
				// sendData runs only after this dialog is closed with OK; see alertClosed with tag
				// "CHECK-PATIENT".
				doubleButtonAlertDialog(TAG_CHECK_PATIENT,
						R.string.patient_confirm_title, msg, this);

			}
		}

	}

	/**
	 * Save data in database
	 * 
	 * @param record
	 *            Save the record in the database
	 */
	protected void saveData(T record) {
		// addRecord returning null means the insert failed. The menu is refreshed only on success,
		// so the stored-records count stays accurate.
		if (datasource.addRecord(record) == null) {
			mintLogEventError(getClass().getSimpleName()
					+ "-saveData error");
		} else {
			updateMenu();
		}
	}

	/**
	 * Return the record from the form and calculated vars
	 * 
	 * @return The SpecificMeasureRecord (i.e. BmiHeightWeightRecord) with all
	 *         the logged field set
	 */
	protected T getRecord() {
		T record = getSpecificRecord();
		// Requires a logged user. The user type is stored as a string on the record.
		String userType = String.valueOf(HKApplication.getInstance().getLoggedUser().getUsrtype());

		// EMail of the patient
		record.setPatient(getPatientEmail());

		// Mandatory
		record.setInstr(getInstrTag());
		// Set DateReq to today
		record.setDateSendReq(Utility.getStringFromCalendar(
				Calendar.getInstance(), "dd/MM/yyyy HH:mm"));

		record.setUserType(userType);
		// LastNotify starts equal to the request date.
		record.setLastNotify(record.getDateSendReq());

		// The json to send
		String userData = getRecordJson(getSpecificMeasureRecord(record));
		// The JSON is built last, after the patient, instrument and dates are set, so the specific
		// measure sees them. It is stored on the record so a saved copy can be sent again later
		// (the database keeps it without the password).
		record.setUserData(userData);

		return record;
	}

	/**
	 * After a successufl reg, the C-Err is readed Showing the dialog measure
	 * panic if necessary
	 */
	@Override
	public void onResponse(String requestTag, WSResult result) {
		if (requestTag.equals(TAG_MEASURE)) {
			stopProgress();
			int err = result.getcErr();
			// A non-zero cErr still saves the record locally. Negative codes are shown as the
			// generic 999: -3 shows 999, while 12 shows 12.
			if (err != 0) {

				// Save any case - no need to check errors
				saveData(recordToRegister);

				// Set OutOfRange, the generic 999
				if (err < 0) {
					err = 999;
				}

				// Show the error
				showWsErrorMessage(err, Toast.LENGTH_LONG);
				// Reset form
				resetForm();

				// Log
				mintLogEventError(getClass().getSimpleName() + "-onResponse ["
						+ err + "]");

			} else {
				_MeasureResult mr = HKApplication.getInstance().readJsonValue(
						result.getJsonResult().toString(), _MeasureResult.class);

				// Only in Patient mode is the successful measure stored, with its send date built
				// from server date and time ("data ora"). In HealthCareWorker mode it is not kept
				// locally.
				if (isPatientMode()) {
					recordToRegister.setDateSend(mr.getData() + " "
							+ mr.getOra());
					saveData(recordToRegister);
				}

				showToast(R.string.connected_reg);

				// The server flags a panic value, and the user is warned after the success toast.
				if (mr.getPanic() == true) {
					singleButtonAlertDialog(TAG_PANIC_DIALOG, R.string.warning,
							R.string.measure_panic, this);
				}
				// Ok, reset form
				resetForm();
			}
		}

	}

	/**
	 * In the event of error response, the registration will be alway saved
	 */
	@Override
	public void onErrorResponse(String requestTag, int errCode) {
		// Any transport error saves the record locally and shows 999. The actual errCode is only
		// logged.
		if (requestTag.equals(TAG_MEASURE)) {
			stopProgress();

			// Save the record - we want to always try to register
			saveData(recordToRegister);

			// Show unkown error - 999
			showWsErrorMessage(999, Toast.LENGTH_LONG);

			resetForm();

			// Log
			mintLogEventError(getClass().getSimpleName()
					+ "-onErrorResponse [" + errCode + "]");

		}

	}

	@Override
	public void alertClosed(String tag, String command) {
		// Check if the user wants to register with selected patient
		if (tag.equals(TAG_CHECK_PATIENT) && command.contains("OK")) {
			// the generic sendData
			sendData();
		}
		if (tag.equals(TAG_PANIC_DIALOG)) {
			// Nothing to do
		}
		if (tag.equals(TAG_DATETIME_WARN)) {
			// nothing
		}

	}

	/**
	 * Serialize to a json object to pass as input to be sent to the server,
	 * using 'Misura' as the key of the measure
	 * 
	 * @param record
	 *            The Specific record
	 * @return Json object with user data and measure
	 */
	protected JSONObject getRecordJsonObj(Object record) {
		// "Misura" is the default measure key. Services using another key call the two-argument
		// overload.
		return getRecordJsonObj(record, "Misura");
	}

	protected JSONObject getRecordJsonObj(Object record, String dataKey) {
		String sMeasure = HKApplication.getInstance()
				.writeValueAsString(record);

		// Obtain user for credentials
		User u = HKApplication.getInstance().getLoggedUser();
		// Building Json object
		return Utility.makeUserDataAndMeasureJson(u.getUserId(),
				u.getUserPw(), dataKey, u.getSelectedUnitIcode(), sMeasure);
	}

	// The json string
	protected String getRecordJson(Object record) {
		return getRecordJsonObj(record, "Misura").toString();
	}

	/**
	 * For services where the key is different from "Misura"
	 * 
	 * @param record
	 *            The Specific record
	 * @param dataKey
	 *            The key of the measure
	 * @return the json string
	 */
	protected String getRecordJson(Object record, String dataKey) {
		return getRecordJsonObj(record, dataKey).toString();
	}

	/**
	 * Send the measure requests to the server
	 * 
	 * @param listener
	 *            The one who will receive the response
	 * @throws JSONException
	 * 
	 */
	protected void regMeasure(IHttpRequestResponseListener listener,
			String requestTag, String sInputJson) throws JSONException {
		HKApplication.getInstance().regMeasureHttpRequest(getService(),
				listener, requestTag, sInputJson);
	}

	/** Menu *** */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// These ids must match the items added in parameterPageUpdateMenu.
		switch (item.getItemId()) {
		case MENU_SHOW_DATA:
			mainActivity.displayView(getListPageName());
			break;
		case MENU_USE_DEVICE:
			mainActivity.displayView(getPageNameFromInstrCode(getInstrumentCode(getInstrumentType())));
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is kept so updateMenu can rebuild it later, e.g. after saveData.
		mMenu = menu;
		updateMenu();
	}

	/**
	 * Update the menu options
	 */
	protected void updateMenu() {
		if (datasource != null) {
			List<T> gList = datasource.getAllRecords(getPatientEmail());
			// A null result from getAllRecords is treated as zero records.
			int all = gList == null ? 0 : gList.size();
			parameterPageUpdateMenu(all, getInstrumentCode(getInstrumentType()));
		}
	}

	/**
	 * Re-Build the menu. The device option is shown only if instrCode is set
	 * and different than "none"
	 * 
	 * @param nAll
	 *            number of stored records
	 * @param instrCode
	 *            instrument code of the parameter
	 */
	private void parameterPageUpdateMenu(int nAll, String instrCode) {
		// mMenu is null before onCreateOptionsMenu. isAdded guards the getResources calls below.
		if (mMenu != null && isAdded()) {

			// Clean
			mMenu.removeItem(MENU_SHOW_DATA);
			// Both items are removed before re-adding, so repeated calls never duplicate them.
			mMenu.removeItem(MENU_USE_DEVICE);

			// Show whos data
			if (isPatientMode() && nAll > 0 && !isTablet()) {

				// "Show data" appears only in Patient mode, with at least one stored record and
				// not on tablets.
				MenuItem mi = mMenu.add(Menu.NONE, MENU_SHOW_DATA, Menu.NONE,
						getResources().getString(R.string.menu_show_data));

				MenuItemCompat.setShowAsAction(mi,
						MenuItemCompat.SHOW_AS_ACTION_NEVER);
			}

			// Show me the device (skip if the user is on the use device tab)
			// skip if the instrCode is of none
			if (!isDevicePage() && instrCode != null
					&& !instrCode.equals("none")) {

				// The device item is skipped on the device page itself and when the instrument
				// code is null or "none".
				MenuItem mi = mMenu.add(Menu.NONE, MENU_USE_DEVICE, Menu.NONE,
						getResources().getString(R.string.menu_use_device));
				MenuItemCompat.setShowAsAction(mi,
						MenuItemCompat.SHOW_AS_ACTION_NEVER);
			}
		}
	}

	// ####### Abstract #########

	/**
	 * Return the parameter class for the very Register<Measure>Fragment
	 * 
	 * @return an EParameterClass
	 */
	protected abstract EParameterClass getInstrumentType();

	/**
	 * Return the measure to serialize for the very Register<Measure>Fragment
	 * 
	 * @return V the measure to send
	 */
	protected abstract V getSpecificMeasureRecord(T record);

	/**
	 * Return the Service path to call in the WS Usually the statics declared
	 * above
	 * 
	 * @return An href to the service to call
	 */
	protected abstract String getService();

	/**
	 * Return the InstrTag attached to every single measure to split data in
	 * "sources"
	 * 
	 * @return the instrument tag
	 */
	protected abstract String getInstrTag();

	/**
	 * @return the page with the list of the measures
	 */
	protected abstract EPageName getListPageName();

	/**
	 * Return a new record with some field already in
	 * 
	 */
	protected abstract T getSpecificRecord();

	/**
	 * Reset the form
	 */
	protected abstract void resetForm();

	/**
	 * Return true if the actual Page is a DevicePage
	 * 
	 * @return true for a DevicePage
	 */
	protected abstract boolean isDevicePage();
	

}
