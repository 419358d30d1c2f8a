/*
 * Robolectric tests for a physician account: loading the patient list from the local portal
 * server, filtering it, choosing a patient, and sending a pressure measure on that patient's
 * behalf. restartPortal edits the portal's data file and restarts the server, so that later
 * requests meet a changed password or an empty unit. openList waits until the list request has
 * finished; rows and search read and filter what the page shows. When the portal is unreachable or
 * refuses the login, the tests expect the last list received.
 */
package it.torvaren.android.hkhealth;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.ProgressDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import it.torvaren.android.hkhealth.core.db.PressureDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.model.Patient;
import it.torvaren.android.hkhealth.ui.HomeFragment;
import it.torvaren.android.hkhealth.ui.patientlist.PatientListFragment;
import it.torvaren.android.hkhealth.ui.pressure.PressureFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

/** Issue 5: a physician's patient list, its search, and measures taken for the chosen patient. */
public class PhysicianTest extends AppTestBase {

	@Test
	public void patientListIsSearchedAndAPatientChosen() throws Exception {
		startAndLoginPhysician(0);
		assertEquals(asList("Bianchi Anna", "Verdi Marco"), openList());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.SV_patient_list).getVisibility());
		// An upper-case query still finds the row, so matching ignores case.
		search("VER");
		assertEquals(asList("Verdi Marco"), rows());
		search("marco"); // by surname only
		assertEquals(asList(), rows());
		// An empty query brings back the full list.
		search("");
		assertEquals(asList("Bianchi Anna", "Verdi Marco"), rows());
		clickRow(R.id.LV_patient_list, 1);
		assertEquals(activity.getString(R.string.patient_selected).replace("[%patName]", "Verdi Marco"), ShadowToast.getTextOfLatestToast());
		waitForPage(HomeFragment.class);
		assertEquals("marco.verdi@mail.example", application().getSelectedPatient().getPaEmail());
		// the list marks the chosen patient
		openList();
		// Only the second row is marked as the chosen patient.
		assertEquals(asList(false, true), asList(rowMarked(R.id.LV_patient_list, 0), rowMarked(R.id.LV_patient_list, 1)));
	}

	@Test
	public void offlineTheLastListReceivedShows() throws Exception {
		startAndLoginPhysician(1);
		assertEquals(asList("Neri Luca", "Russo Giulia"), openList());
		openFromMenu(EPageName.HOME);
		// With the portal down and the network off, the list must come from the last answer,
		// alongside the hk_error_016 toast.
		portal.stop();
		portal = null;
		setNetwork(false);
		// Clearing the toasts makes sure that the toast checked below comes from this list
		// opening.
		ShadowToast.reset();
		assertEquals(asList("Neri Luca", "Russo Giulia"), openList());
		assertEquals(activity.getString(R.string.hk_error_016), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pressureForTheChosenPatientIsConfirmedSentAndNotKept() throws Exception {
		startAndLoginPhysician(0);
		openList();
		clickRow(R.id.LV_patient_list, 1);
		waitForPage(HomeFragment.class);
		homeIcons().get(0).performClick();
		waitForPage(PressureFragment.class);
		assertEquals("Marco Verdi", text(R.id.TV_include_patient));
		numpad(R.id.TV_press_sist, "130");
		numpad(R.id.TV_press_diast, "85");
		numpad(R.id.TV_press_freq, "66");
		click(R.id.B_mi_reg);
		// Clearing the toasts makes sure that the toast awaited after the confirmation comes from
		// the send.
		ShadowToast.reset();
		// The physician must confirm the patient's name before anything is sent.
		confirmDialog(activity.getString(R.string.patient_confirm_msg).replace("[%patName]", "Marco Verdi"));
		assertEquals(activity.getString(R.string.connected_reg), waitForToast());
		// The posted measure carries the physician's id, the patient's mail, and the values under
		// misura.Misura.
		JsonNode m = readPortalData().path("measures").get(0);
		assertEquals("medico1", m.path("userId").asText());
		assertEquals("marco.verdi@mail.example", m.path("pamail").asText());
		assertEquals("130", m.path("misura").path("Misura").path("sistolica").asText());
		// After a confirmed send, no record is kept locally for the patient.
		assertEquals(0, new PressureDataSource(activity).getAllRecords("marco.verdi@mail.example").size());
	}

	/** A refusal keeps the last list received on the page; an empty answer shows an empty page. */
	@Test
	public void wrongPasswordAndEmptyUnitAtThePortal() throws Exception {
		startAndLoginPhysician(0);
		openList();
		openFromMenu(EPageName.HOME);
		// Changing the password of the second account makes the portal refuse the login; the page
		// keeps the old list and shows hk_error_013.
		restartPortal(data -> ((ObjectNode) data.path("accounts").get(1)).put("pw", "cambiata"));
		ShadowToast.reset();
		assertEquals(asList("Bianchi Anna", "Verdi Marco"), openList());
		assertEquals(activity.getString(R.string.hk_error_013), ShadowToast.getTextOfLatestToast());

		openFromMenu(EPageName.HOME);
		// The password is restored and unit U01 gets an empty patient array, so the portal answers
		// with no patients.
		restartPortal(data -> {
			((ObjectNode) data.path("accounts").get(1)).put("pw", "medico1pw");
			((ObjectNode) data.path("patients")).putArray("U01");
		});
		ShadowToast.reset();
		assertEquals(asList(), openList());
		// An empty answer also empties the stored list, hides the search box and shows no toast.
		assertEquals(0, application().getPatientList().getPatient().size());
		assertEquals(View.GONE, activity.findViewById(R.id.SV_patient_list).getVisibility());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	/** Home asks a physician to choose a patient before it shows the areas; a measure page refuses to send without one. */
	@Test
	public void withoutAPatientHomeAsksForOneAndMeasuresAreRefused() throws Exception {
		startAndLoginPhysician(0);
		openFromMenu(EPageName.HOME);
		waitForPage(HomeFragment.class);
		// With no patient chosen, Home shows the choose-patient hint and no area icons.
		assertEquals(activity.getString(R.string.select_paz_hint), text(R.id.TV_home_sub));
		assertEquals(0, homeIcons().size());

		openFromMenu(EPageName.PRESSURE);
		waitForPage(PressureFragment.class);
		numpad(R.id.TV_press_sist, "130");
		numpad(R.id.TV_press_diast, "85");
		numpad(R.id.TV_press_freq, "66");
		click(R.id.B_mi_reg);
		// Sending without a chosen patient raises the patient alert instead of posting.
		assertEquals(activity.getString(R.string.patient_alert_msg), latestAlertMessage());

		click(R.id.B_include_change);
		waitForPage(PatientListFragment.class);
		// The list loads asynchronously, so the row click waits until both rows are there.
		waitFor(() -> list().getCount() == 2);
		clickRow(R.id.LV_patient_list, 0);
		waitForPage(HomeFragment.class);
		assertEquals(activity.getString(R.string.measure_hint), text(R.id.TV_home_sub));
		// Once a patient is chosen, the hint changes and one area icon appears.
		assertEquals(1, homeIcons().size());
	}

	/** The portal stand-in again on its data file changed by edit. */
	private void restartPortal(Consumer<ObjectNode> edit) throws Exception {
		// The server is stopped before the file is rewritten, so the restarted server reads the
		// edited data; its port is read back and given to the app.
		portal.stop();
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode data = (ObjectNode) readPortalData();
		edit.accept(data);
		mapper.writeValue(portalData, data);
		portal = new PortalServer(0, portalData);
		portal.start();
		application().setPortalAddress("127.0.0.1:" + portal.getPort());
	}

	/** Opens the patient list from the side menu and waits for the portal's answer; returns the rows shown. */
	private List<String> openList() throws Exception {
		openFromMenu(EPageName.PATIENT_LIST);
		waitForPage(PatientListFragment.class);
		// Waits until no progress dialog is showing, which means the portal's answer has been
		// handled.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		return rows();
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.LV_patient_list);
	}

	/**
	 * Each row is built as surname followed by first name, matching how the tests write the
	 * expected names.
	 */
	private List<String> rows() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list().getCount(); i++) {
			Patient p = (Patient) list().getItemAtPosition(i);
			names.add(p.getPaLname() + " " + p.getPaFname());
		}
		return names;
	}

	/**
	 * setQuery with submit false only filters the list; the 300 ms idle lets the filter take
	 * effect.
	 */
	private void search(String text) throws Exception {
		((SearchView) activity.findViewById(R.id.SV_patient_list)).setQuery(text, false);
		idle(300);
	}

}
