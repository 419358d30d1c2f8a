/*
 * Checks the side menu, the settings pages and how they change app state, always after starting
 * the local portal and the activity. Tests log in through loginFromMenu, move between pages with
 * menu, and assert on the entries of SettingsItem lists, on toasts, on application settings and on
 * the portal's saved data file. pages turns a list view's rows into page names, openEachMenuPage
 * opens every entry and compares the fragment shown with the class the pages configuration gives,
 * and sendUserData waits for the toast that answers each change sent to the portal.
 */
package it.torvaren.android.hkhealth;

import static it.torvaren.android.hkhealth.core.enums.EPageName.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import it.torvaren.android.hkhealth.core.enums.EActivityLevel;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.ui.glycemia.GlycemiaFragment;
import it.torvaren.android.hkhealth.ui.glycemia.ihealthbg.BG1Fragment;
import it.torvaren.android.hkhealth.ui.settings.SettingsItem;
import it.torvaren.android.hkhealth.ui.settings.userdata.SettingsUserDataFragment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

	@Test
	public void sideMenuFollowsLoginStateAndOpensEachPage() throws Exception {
		startPortal();
		start();
		// The drawer can be opened even before anyone logs in.
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) activity.findViewById(R.id.DL_main)).getDrawerLockMode(GravityCompat.START));
		assertEquals(asList(HELP, INFO, LOGIN, SETTINGS_PORTAL), menuPages());
		openEachMenuPage();

		loginFromMenu("paziente1");
		// A patient's menu adds home, the pressure area and every settings page, ending with the
		// logout entry and the settings pages.
		assertEquals(asList(HOME, PRESSURE, HELP, INFO, SETTINGS, LOGOUT, SETTINGS_PORTAL, SETTINGS_USER_DATA, SETTINGS_AREA,
				SETTINGS_GLYC, SETTINGS_PRESS, SETTINGS_ECG, SETTINGS_PULSOX, SETTINGS_WEIGHT, SETTINGS_ABI, SETTINGS_TRACK, SETTINGS_OTHERS), menuPages());
		openEachMenuPage();
		menu(SETTINGS);
		// Indices 6 to 16 of the patient menu, from SETTINGS_PORTAL to SETTINGS_OTHERS, are the
		// settings page's rows; row 1 is SETTINGS_USER_DATA.
		assertEquals(menuPages().subList(6, 17), pages(R.id.LV_settings));
		clickRow(R.id.LV_settings, 1);
		assertTrue(page() instanceof SettingsUserDataFragment);
		menu(LOGOUT);
		assertNull(application().getLoggedUser());
		assertEquals(asList(HELP, INFO, LOGIN, SETTINGS_PORTAL), menuPages());

		loginFromMenu("medico1");
		// A physician's menu adds PATIENT_LIST and has neither SETTINGS_USER_DATA nor
		// SETTINGS_TRACK.
		assertEquals(asList(HOME, PATIENT_LIST, PRESSURE, HELP, INFO, SETTINGS, LOGOUT, SETTINGS_PORTAL, SETTINGS_AREA,
				SETTINGS_GLYC, SETTINGS_PRESS, SETTINGS_ECG, SETTINGS_PULSOX, SETTINGS_WEIGHT, SETTINGS_ABI, SETTINGS_OTHERS), menuPages());
		openEachMenuPage();
	}

	@Test
	public void portalAddressIsSavedWithoutSchemeAndUsedNext() throws Exception {
		startPortal();
		String address = application().getPortalAddress();
		// The app is pointed at another address before start, so the login at the end only
		// succeeds if the address saved below is used.
		application().setPortalAddress("127.0.0.1:1");
		start();
		menu(SETTINGS_PORTAL);
		// A scheme with nothing after it is refused with the empty-portal toast and the earlier
		// address is kept.
		type(R.id.ET_settings_portal, "https://");
		click(R.id.B_settings_portal);
		assertEquals(activity.getString(R.string.empty_portal), ShadowToast.getTextOfLatestToast());
		assertEquals("127.0.0.1:1", application().getPortalAddress());

		type(R.id.ET_settings_portal, "http://" + address);
		click(R.id.B_settings_portal);
		assertEquals(activity.getString(R.string.settings_updated), ShadowToast.getTextOfLatestToast());
		// The field shows the saved form, with the scheme removed.
		assertEquals(address, text(R.id.ET_settings_portal));
		loginFromMenu("paziente1");
	}

	@Test
	public void areasTurnOnAndOffAndHomeIconsFollow() throws Exception {
		startPortal();
		start();
		loginFromMenu("paziente1");
		menu(SETTINGS_AREA);
		clickRow(R.id.LV_settings_parameters, 1);
		clickRow(R.id.LV_settings_parameters, 0);
		// Row 0 is unticked and row 1 ticked; the menu check below shows row 1 is glycemia and row
		// 0 pressure.
		assertFalse(((CheckBox) row(R.id.LV_settings_parameters, 0).findViewById(R.id.CB_parameter_list_item)).isChecked());
		assertTrue(((CheckBox) row(R.id.LV_settings_parameters, 1).findViewById(R.id.CB_parameter_list_item)).isChecked());
		assertTrue(menuPages().contains(GLYCEMIA) && !menuPages().contains(PRESSURE));

		menu(HOME);
		List<View> icons = homeIcons();
		// One active area gives one home icon, which opens that area's page.
		assertEquals(1, icons.size());
		icons.get(0).performClick();
		idle(100);
		assertTrue(page() instanceof GlycemiaFragment);
	}

	@Test
	public void chosenInstrumentIsMarkedAndOpenedFromHome() throws Exception {
		startPortal();
		start();
		loginFromMenu("paziente1");
		application().setParamActive(EParameterClass.GLYCEMIA, true);
		menu(SETTINGS_GLYC);
		assertEquals(3, ((ListView) activity.findViewById(R.id.LV_settings_instr)).getCount());
		// Row 2 is marked before any choice, while the glycemia instrument code is still "none".
		assertTrue(rowMarked(R.id.LV_settings_instr, 2) && !rowMarked(R.id.LV_settings_instr, 1));

		// BG1 reads its strip code with the camera: refused without one
		clickRow(R.id.LV_settings_instr, 1);
		assertEquals(activity.getString(R.string.not_autofocus_camera), ShadowToast.getTextOfLatestToast());
		assertEquals("none", application().getInstrumentCode(EParameterClass.GLYCEMIA));

		// With an autofocus camera present the same row is accepted and the mark moves from row 2
		// to row 1.
		addAutofocusCamera();
		clickRow(R.id.LV_settings_instr, 1);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.selected)));
		assertEquals("ihealth_bg1", application().getInstrumentCode(EParameterClass.GLYCEMIA));
		assertTrue(rowMarked(R.id.LV_settings_instr, 1) && !rowMarked(R.id.LV_settings_instr, 2));

		menu(HOME);
		// With pressure and glycemia both active, icon 1 opens the glycemia instrument page.
		homeIcons().get(1).performClick();
		idle(100);
		assertTrue(page() instanceof BG1Fragment);
		// Voice is off by default, so the instrument page speaks nothing.
		assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	@Test
	public void userDataIsKeptAndSentToThePortal() throws Exception {
		startPortal();
		start();
		loginFromMenu("paziente1");
		menu(SETTINGS_USER_DATA);
		// Height and activity level come from the account's data received at login.
		assertEquals("165", text(R.id.TV_settings_user_data_height));
		assertTrue(((RadioButton) activity.findViewById(R.id.RB_settings_user_data_level_activity_1)).isChecked());

		sendUserData(() -> numpad(R.id.TV_settings_user_data_height, "<<<172"));
		sendUserData(() -> numpad(R.id.TV_settings_user_data_weight, "<<<0.5"));
		sendUserData(() -> numpad(R.id.TV_settings_user_data_target, "<<<<9000"));
		sendUserData(() -> click(R.id.RB_settings_user_data_level_activity_2));
		assertEquals(activity.getString(R.string.settings_updated), ShadowToast.getTextOfLatestToast());
		// Whitespace is stripped from the portal's data file so the check does not depend on its
		// formatting; the four values are stored as strings in this order.
		String stored = new String(Files.readAllBytes(portalData.toPath()), "UTF-8").replaceAll("\\s", "");
		assertTrue(stored, stored.contains("\"height\":\"172\",\"weight\":\"60.5\",\"activityTarget\":\"9000\",\"activityLevel\":\"2\""));

		// the app starts again (the same database), the saved user is still logged in
		controller.pause().stop().destroy();
		// The same application object runs its startup again, so it reloads its state from the
		// database.
		application().onCreate();
		start();
		menu(SETTINGS_USER_DATA);
		assertEquals(asList("172", "60.5", "9000"), asList(text(R.id.TV_settings_user_data_height), text(R.id.TV_settings_user_data_weight),
				text(R.id.TV_settings_user_data_target)));
		assertTrue(((RadioButton) activity.findViewById(R.id.RB_settings_user_data_level_activity_2)).isChecked());

		// portal unreachable: kept here, the failure shown
		portal.stop();
		portal = null;
		sendUserData(() -> click(R.id.RB_settings_user_data_level_activity_0));
		assertEquals("Si è verificato un errore durante il salvataggio dei dati", ShadowToast.getTextOfLatestToast());
		// The level chosen stays in the app's user data even though sending it failed.
		assertEquals(EActivityLevel.SEDENTARY, application().getUserData().getPatientActivityLevel());
	}

	@Test
	public void voiceNeedsASpeechEngineAndThenSpeaksMeasurePrompts() throws Exception {
		startPortal();
		start();
		loginFromMenu("paziente1");
		menu(SETTINGS_OTHERS);
		CheckBox voice = (CheckBox) activity.findViewById(R.id.CB_settings_others_voice);
		click(R.id.CB_settings_others_voice);
		// With no engine ready the tick is refused, leaving the box clear and voice off.
		assertEquals(activity.getString(R.string.no_tts), ShadowToast.getTextOfLatestToast());
		assertFalse(voice.isChecked() || application().isVoiceActive());

		// the speech engine reports it is ready
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The app's own init listener on the last created engine is called with SUCCESS, so the
		// next tick is accepted.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		click(R.id.CB_settings_others_voice);
		assertEquals(activity.getString(R.string.settings_updated), ShadowToast.getTextOfLatestToast());
		assertTrue(voice.isChecked() && application().isVoiceActive());

		application().setParamActive(EParameterClass.GLYCEMIA, true);
		application().setInstrumentCode(EParameterClass.GLYCEMIA, "ihealth_bg1");
		addAutofocusCamera();
		menu(HOME);
		homeIcons().get(1).performClick();
		idle(100);
		assertTrue(page() instanceof BG1Fragment);
		// With voice on, the instrument page speaks its prompt for the strip code.
		assertEquals(activity.getString(R.string.bg1_get_code), shadowOf(tts).getLastSpokenText());
	}

	/** Logs in through the login page, taking the first unit where the unit chooser appears. */
	private void loginFromMenu(String id) throws Exception {
		menu(LOGIN);
		login(id, id + "pw");
		// A physician with several units gets the chooser dialog instead of a user, so either
		// outcome ends the first wait.
		waitFor(() -> application().getLoggedUser() != null || activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		if (application().getLoggedUser() == null)
			((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(R.id.B_unit_select_confirm).performClick();
		waitFor(() -> application().getLoggedUser() != null);
	}

	private List<EPageName> menuPages() {
		return pages(R.id.LV_drawer);
	}

	/** The pages of a list of SettingsItem rows (side menu, settings page). */
	private List<EPageName> pages(int listId) {
		ListView lv = (ListView) activity.findViewById(listId);
		List<EPageName> names = new ArrayList<>();
		for (int i = 0; i < lv.getCount(); i++)
			names.add(((SettingsItem) lv.getItemAtPosition(i)).getPageName());
		return names;
	}

	private void menu(EPageName name) {
		openFromMenu(name);
		// The idle time lets the page change run before callers look at the page.
		idle(100);
	}

	/** Every side menu entry but Logout shows its page. */
	private void openEachMenuPage() {
		for (EPageName name : menuPages()) {
			// Opening logout would end the session and change the menu, so later entries would no
			// longer match.
			if (name == LOGOUT)
				continue;
			menu(name);
			// The page name is the assert message, so a failure names the entry that opened the
			// wrong fragment.
			assertEquals(name.name(), application().getPagesConf().getPage(name).getFragmentClass(), page().getClass());
		}
	}

	/** Runs the step that sends the user data and waits for the answer's toast. */
	private void sendUserData(Runnable step) throws Exception {
		// Toasts are counted rather than reset, and the wait ends once a newer toast than those
		// before the step has been shown.
		int toasts = ShadowToast.shownToastCount();
		step.run();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
	}

}
