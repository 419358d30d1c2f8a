/*
 * Shows the patient list page. When the device is offline, onResume falls back to the list cached
 * in HKApplication. Otherwise it shows a progress dialog and requests fresh patients for the
 * logged user's selected unit. The reply arrives in onResponse or onErrorResponse, and
 * manageResponse then parses it, caches a good list or reverts to the cached one, and has showList
 * build a new PatientListAdapter. The SearchView stays hidden until a non-empty list is shown,
 * then passes each text change to the adapter's filter; tapping a row stores that patient as
 * selected and moves to the home page.
 */
package it.torvaren.android.hkhealth.ui.patientlist;

import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.type.TypeFactory;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.BaseFragment;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EProgressDialogCancelTag;
import it.torvaren.android.hkhealth.core.interfaces.IHttpRequestResponseListener;
import it.torvaren.android.hkhealth.core.model.Patient;
import it.torvaren.android.hkhealth.core.model.PatientList;
import it.torvaren.android.hkhealth.core.model.ws.WSResult;
import it.torvaren.android.hkhealth.core.util.Utility;

import java.util.List;

import org.json.JSONArray;

public class PatientListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, IHttpRequestResponseListener {
	public static final int iconRes = R.drawable.ic_patient_list;
	public static final int titleRes = R.string.patient_list;
	public static final EPageName pageName = EPageName.PATIENT_LIST;
	public static final Class<?> linkedFragmentClass = null;

	/**
	 * Passed along with the patient request, though the response handlers here ignore the tag they
	 * get back.
	 */
	private final String TAG_REQUEST = "PATIENT_LIST";
	private ListView lvPatientList;
	private PatientListAdapter patientListAdapter;
	private PatientList patientList;
	private SearchView svPatient;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_patient_list,
				container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		lvPatientList = (ListView) findViewById(R.id.LV_patient_list);
		lvPatientList.setOnItemClickListener(this);

		svPatient = (SearchView) findViewById(R.id.SV_patient_list);
		// The search box starts hidden, and showList makes it visible only once there are patients
		// to filter.
		svPatient.setVisibility(View.GONE);
		svPatient.setQueryHint(getResources()
				.getString(R.string.patient_search_hint));

		svPatient
				.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {

					}
				});

		svPatient.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Filtering already happens on every keystroke, so submitting only clears focus
				// and returns false to leave the default handling in place.
				svPatient.clearFocus();
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// The adapter is null until showList creates one, so typing before any list is
				// shown does nothing.
				if (patientListAdapter != null
						&& patientListAdapter.getFilter() != null) {
					patientListAdapter.getFilter().filter(newText);
				}
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// When offline, the fragment shows error 16, sends no request and displays the cached
		// list, if there is one.
		if (!Utility.CheckInternet(mainActivity)) {
			showAppErrorMessage(16, Toast.LENGTH_LONG);
			patientList = HKApplication.getInstance().getPatientList();
			showList();
		} else if (HKApplication.getInstance().getLoggedUser() == null) {
			// With no logged user, the fragment only logs the event: no request is sent, no
			// progress is shown and the list is left as it was.
			mintLogEventDebug("PatientListFragment-onResume user is null");
		} else {
			showProgress(getResources().getString(R.string.please_wait),
					getResources().getString(R.string.get_patient_list), false,
					null, EProgressDialogCancelTag.TAG_GET_PATIENT_LIST);
			// The stored password is decrypted only to be passed to this request.
			HKApplication
					.getInstance()
					.getPatientsHttpRequest(
							this,
							TAG_REQUEST,
							HKApplication.getInstance().getLoggedUser().getUserId(),
							Utility.decrypt(HKApplication.getInstance()
									.getLoggedUser().getUserPw()),
							HKApplication.getInstance().getLoggedUser()
									.getSelectedUnitIcode());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		svPatient.clearFocus();
		// The tag is the Patient that the adapter's getView bound to the row.
		Patient item = (Patient) view.getTag();
		if (item != null) {
			// selected
			String msg = getResources()
					.getString(R.string.patient_selected)
					.replace("[%patName]",
							item.getPaLname() + " " + item.getPaFname());
			showToast(msg);
			HKApplication.getInstance().setSelectedPatient(item);
			mainActivity.displayView(EPageName.HOME);
		}
	}

	private void manageResponse(WSResult result) {
		int res = parseResponse(result);
		// A result of 0 means parseResponse has already put the fresh patients into patientList.
		if (res == 0) {
			HKApplication.getInstance().setPatientList(patientList);
		} else {
			showAppErrorMessage(res, Toast.LENGTH_LONG);
			// On failure, the fragment reverts to the list cached in HKApplication so that
			// showList still has something to display.
			patientList = HKApplication.getInstance().getPatientList();
		}

		showList();
		// The progress dialog is closed only after the list is rebuilt, on both the success and
		// the failure paths.
		stopProgress();
	}

	private int parseResponse(WSResult wsRes) {
		int res = 0;

		if (wsRes == null) {
			// A missing service result is reported as application error 12.
			res = 12;
		} else {
			int cErr = wsRes.getcErr();
			if (cErr != 0) {
				mintLogEventError(this.getClass().getSimpleName()
						+ ": Service result error [" + cErr + "] - ["
						+ wsRes.getErrMsg() + "]");

				// map service error codes to application error codes
				switch (cErr) {
				// Service error -359 maps to 14, -113 maps to 13, and any other nonzero code maps
				// to 15.
				case -359:
					res = 14;
					break;
				case -113:
					res = 13;
					break;
				default:
					res = 15;
					break;
				}
			} else {

				JSONArray jPatientList = wsRes.getJsonResultArray();
				// Jackson reads the JSON array as a List of Patient through a collection type, and
				// a null result is treated as a parse failure.
				List<Patient> pList = HKApplication
						.getInstance()
						.readJsonValue(
								jPatientList.toString(),
								TypeFactory
										.defaultInstance()
										.constructCollectionType(List.class,
												Patient.class));
				if (pList == null) {
					mintLogEventError(this.getClass().getSimpleName()
							+ ": Error parsing patientList");
					res = 15;
				} else {

					if (patientList == null) {
						// patientList may be the instance taken from HKApplication earlier, in
						// which case only its patient list is replaced in place.
						patientList = new PatientList();
					}

					patientList.setPatient(pList);
				}
			}
		}

		return res;
	}

	private void showList() {
		if (patientList != null && patientList.getPatient() != null
				&& patientList.getPatient().size() > 0) {

			// A new adapter is built on each call, so it picks up the currently selected patient
			// for highlighting.
			patientListAdapter = new PatientListAdapter(mainActivity,
					patientList.getPatient(), HKApplication.getInstance()
							.getSelectedPatient());
			lvPatientList.setAdapter(patientListAdapter);
			svPatient.setVisibility(View.VISIBLE);
		} else {
			svPatient.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResponse(String requestTag, WSResult result) {
		manageResponse(result);
	}

	@Override
	public void onErrorResponse(String requestTag, int errCode) {
		// A transport error closes the progress dialog and shows the code it received, leaving the
		// current list as it is.
		stopProgress();
		showAppErrorMessage(errCode, Toast.LENGTH_LONG);
	}
}
