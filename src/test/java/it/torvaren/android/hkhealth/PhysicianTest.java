package it.torvaren.android.hkhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import it.torvaren.android.hkhealth.core.db.PressureDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.model.Patient;
import it.torvaren.android.hkhealth.ui.HomeFragment;
import it.torvaren.android.hkhealth.ui.login.LoginFragment;
import it.torvaren.android.hkhealth.ui.patientlist.PatientListFragment;
import it.torvaren.android.hkhealth.ui.pressure.PressureFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

/** Issue 5: a physician's patient list, its search, and measures taken for the chosen patient. */
public class PhysicianTest extends AppTestBase {

	private static final int[] KEYS = { R.id.TV_numpad_0, R.id.TV_numpad_1, R.id.TV_numpad_2, R.id.TV_numpad_3, R.id.TV_numpad_4,
			R.id.TV_numpad_5, R.id.TV_numpad_6, R.id.TV_numpad_7, R.id.TV_numpad_8, R.id.TV_numpad_9 };

	@Test
	public void patientListIsSearchedAndAPatientChosen() throws Exception {
		login(0);
		assertEquals(asList("Bianchi Anna", "Verdi Marco"), openList());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.SV_patient_list).getVisibility());
		search("VER");
		assertEquals(asList("Verdi Marco"), rows());
		search("marco"); // by surname only
		assertEquals(asList(), rows());
		search("");
		assertEquals(asList("Bianchi Anna", "Verdi Marco"), rows());
		tapRow(1);
		assertEquals(activity.getString(R.string.patient_selected).replace("[%patName]", "Verdi Marco"), ShadowToast.getTextOfLatestToast());
		waitForPage(HomeFragment.class);
		assertEquals("marco.verdi@mail.example", HKApplication.getInstance().getSelectedPatient().getPaEmail());
		// the list marks the chosen patient
		openList();
		assertEquals(asList(false, true), asList(marked(0), marked(1)));
	}

	@Test
	public void offlineTheLastListReceivedShows() throws Exception {
		login(1);
		assertEquals(asList("Neri Luca", "Russo Giulia"), openList());
		openFromMenu(EPageName.HOME);
		portal.stop();
		portal = null;
		setNetwork(false);
		ShadowToast.reset();
		assertEquals(asList("Neri Luca", "Russo Giulia"), openList());
		assertEquals(activity.getString(R.string.hk_error_016), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pressureForTheChosenPatientIsConfirmedSentAndNotKept() throws Exception {
		login(0);
		openList();
		tapRow(1);
		waitForPage(HomeFragment.class);
		homeIcons().get(0).performClick();
		waitForPage(PressureFragment.class);
		assertEquals("Marco Verdi", ((TextView) activity.findViewById(R.id.TV_include_patient)).getText().toString());
		numpad(R.id.TV_press_sist, "130");
		numpad(R.id.TV_press_diast, "85");
		numpad(R.id.TV_press_freq, "66");
		click(R.id.B_mi_reg);
		assertEquals(activity.getString(R.string.patient_confirm_msg).replace("[%patName]", "Marco Verdi"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowToast.reset();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(activity.getString(R.string.connected_reg), ShadowToast.getTextOfLatestToast());
		JsonNode m = new ObjectMapper().readTree(portalData).path("measures").get(0);
		assertEquals("medico1", m.path("userId").asText());
		assertEquals("marco.verdi@mail.example", m.path("pamail").asText());
		assertEquals("130", m.path("misura").path("Misura").path("sistolica").asText());
		assertEquals(0, new PressureDataSource(activity).getAllRecords("marco.verdi@mail.example").size());
	}

	/** A refusal keeps the last list received on the page; an empty answer shows an empty page. */
	@Test
	public void wrongPasswordAndEmptyUnitAtThePortal() throws Exception {
		login(0);
		openList();
		openFromMenu(EPageName.HOME);
		restartPortal(data -> ((ObjectNode) data.path("accounts").get(1)).put("pw", "cambiata"));
		ShadowToast.reset();
		assertEquals(asList("Bianchi Anna", "Verdi Marco"), openList());
		assertEquals(activity.getString(R.string.hk_error_013), ShadowToast.getTextOfLatestToast());

		openFromMenu(EPageName.HOME);
		restartPortal(data -> {
			((ObjectNode) data.path("accounts").get(1)).put("pw", "medico1pw");
			((ObjectNode) data.path("patients")).putArray("U01");
		});
		ShadowToast.reset();
		assertEquals(asList(), openList());
		assertEquals(0, HKApplication.getInstance().getPatientList().getPatient().size());
		assertEquals(View.GONE, activity.findViewById(R.id.SV_patient_list).getVisibility());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	/** Home asks a physician to choose a patient before it shows the areas; a measure page refuses to send without one. */
	@Test
	public void withoutAPatientHomeAsksForOneAndMeasuresAreRefused() throws Exception {
		login(0);
		openFromMenu(EPageName.HOME);
		waitForPage(HomeFragment.class);
		assertEquals(activity.getString(R.string.select_paz_hint), ((TextView) activity.findViewById(R.id.TV_home_sub)).getText().toString());
		assertEquals(0, homeIcons().size());

		openFromMenu(EPageName.PRESSURE);
		waitForPage(PressureFragment.class);
		numpad(R.id.TV_press_sist, "130");
		numpad(R.id.TV_press_diast, "85");
		numpad(R.id.TV_press_freq, "66");
		click(R.id.B_mi_reg);
		assertEquals(activity.getString(R.string.patient_alert_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		click(R.id.B_include_change);
		waitForPage(PatientListFragment.class);
		waitFor(() -> list().getCount() == 2);
		tapRow(0);
		waitForPage(HomeFragment.class);
		assertEquals(activity.getString(R.string.measure_hint), ((TextView) activity.findViewById(R.id.TV_home_sub)).getText().toString());
		assertEquals(1, homeIcons().size());
	}

	/** Logs medico1 in through the login page and takes the unit at the position in the chooser. */
	private void login(int unit) throws Exception {
		startPortal();
		start();
		waitForPage(LoginFragment.class);
		type(R.id.ET_login_id, "medico1");
		type(R.id.ET_login_pw, "medico1pw");
		click(R.id.B_login);
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		View chooser = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
		((Spinner) chooser.findViewById(R.id.S_unit_select)).setSelection(unit);
		chooser.findViewById(R.id.B_unit_select_confirm).performClick();
		waitFor(() -> HKApplication.getInstance().getUser_2() != null);
	}

	/** The portal stand-in again on its data file changed by edit. */
	private void restartPortal(Consumer<ObjectNode> edit) throws Exception {
		portal.stop();
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode data = (ObjectNode) mapper.readTree(portalData);
		edit.accept(data);
		mapper.writeValue(portalData, data);
		portal = new PortalServer(0, portalData);
		portal.start();
		HKApplication.getInstance().setPortalAddress("127.0.0.1:" + portal.getPort());
	}

	/** Opens the patient list from the side menu and waits for the portal's answer; returns the rows shown. */
	private List<String> openList() throws Exception {
		openFromMenu(EPageName.PATIENT_LIST);
		waitForPage(PatientListFragment.class);
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
		return rows();
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.LV_patient_list);
	}

	private List<String> rows() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list().getCount(); i++) {
			Patient p = (Patient) list().getItemAtPosition(i);
			names.add(p.getPaLname() + " " + p.getPaFname());
		}
		return names;
	}

	private boolean marked(int position) {
		View row = list().getChildAt(position - list().getFirstVisiblePosition());
		return ((ColorDrawable) row.getBackground()).getColor() == activity.getResources().getColor(R.color.db_list_background_selected);
	}

	private void search(String text) throws Exception {
		((SearchView) activity.findViewById(R.id.SV_patient_list)).setQuery(text, false);
		idle(300);
	}

	private void tapRow(int position) {
		ListView lv = list();
		lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, lv.getItemIdAtPosition(position));
		idle(100);
	}

	private List<View> homeIcons() {
		ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.LL_home_buttons);
		List<View> icons = new ArrayList<>();
		for (int i = 0; i < buttons.getChildCount(); i++)
			for (int j = 0; j < ((ViewGroup) buttons.getChildAt(i)).getChildCount(); j++)
				icons.add(((ViewGroup) buttons.getChildAt(i)).getChildAt(j));
		return icons;
	}

	private void numpad(int field, String keys) {
		click(field);
		View pad = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().getDecorView();
		for (char c : keys.toCharArray())
			pad.findViewById(KEYS[c - '0']).performClick();
		pad.findViewById(R.id.RL_numpad_enter).performClick();
		idle(100);
	}

	@SafeVarargs
	private static <T> List<T> asList(T... items) {
		return Arrays.asList(items);
	}
}
