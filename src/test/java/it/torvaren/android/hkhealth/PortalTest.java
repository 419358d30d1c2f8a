/*
 * Drives the app under Robolectric against a local portal started by startPortal, checking what
 * the user sees at start, news, info, login, logout and help. Each test starts the portal and then
 * the activity, acts through the base class's UI helpers (login, click, waitForPage,
 * confirmDialog) and asserts on the application object, on web view contents and on toasts. Some
 * tests edit the portal's data before the app reads it, or stop it and answer from another HTTP
 * server instead. restartProcess builds a new HKApplication on the same base context, so saved
 * preferences and the database survive the restart.
 */
package it.torvaren.android.hkhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import it.torvaren.android.hkhealth.core.enums.EModality;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.ui.HomeFragment;
import it.torvaren.android.hkhealth.ui.NewsFragment;
import it.torvaren.android.hkhealth.ui.help.HelpFragment;
import it.torvaren.android.hkhealth.ui.info.InfoFragment;
import it.torvaren.android.hkhealth.ui.login.FirstConfFragment;
import it.torvaren.android.hkhealth.ui.login.LoginFragment;
import it.torvaren.android.hkhealth.ui.pressure.PressureFragment;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 3: texts at the splash, news, info, login, logout and help against the portal stand-in. */
public class PortalTest extends AppTestBase {

	/** Logs paziente1 in and waits until the app has the user. */
	private void loginPatient() throws Exception {
		// waitFor polls until the login's answer has set the user; the assert then checks that it
		// is this account.
		login("paziente1", "paziente1pw");
		waitFor(() -> application().getLoggedUser() != null);
		assertEquals("paziente1", application().getLoggedUser().getUserId());
	}

	/** Next start after the process ended: a new application object on the same preferences and database. */
	private void restartProcess() throws Exception {
		controller.pause().stop().destroy();
		// A new application object, so nothing held in memory by the old one carries over.
		HKApplication fresh = new HKApplication();
		// attachBaseContext is protected on ContextWrapper, so it is reached by reflection;
		// passing the running application's base context gives the new object the same files,
		// preferences and database.
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(fresh, RuntimeEnvironment.getApplication().getBaseContext());
		// Runs the app's own startup on that context before the activity starts again.
		fresh.onCreate();
		start();
	}

	private String webText(int id) {
		// Robolectric's WebView shadow records the last loadData call, so the shown HTML can be
		// compared as a string without rendering.
		return shadowOf((WebView) activity.findViewById(id)).getLastLoadData().data;
	}

	@Test
	public void patientWithOneUnitLogsIn() throws Exception {
		startPortal();
		start();
		loginPatient();
		assertEquals(EModality.PATIENT, application().getModality());
		assertEquals("U01", application().getLoggedUser().getSelectedUnitIcode());
		assertEquals(165, application().getUserData().getPatientHeightCm());
		// a first login asks for the configuration first
		confirmDialog(R.string.first_time_message);
		waitForPage(FirstConfFragment.class);
	}

	@Test
	public void splashOpensDueNewsUntilTickedAsRead() throws Exception {
		startPortal();
		start();
		loginPatient();
		// The restart comes after a login, which is what makes the news page open first here.
		restart();
		waitForPage(NewsFragment.class);
		assertTrue(application().getInfoTxt().contains("Portale di prova"));
		assertTrue(application().getTouTxt().contains("Condizioni d'uso"));
		assertTrue(webText(R.id.WV_news).contains("Nuova versione del portale"));
		click(R.id.CB_news);
		click(R.id.B_news_continue);
		assertTrue(page() instanceof HomeFragment);
		// next start: no news, the start page of a patient with one area (pressure, active by default)
		restart();
		waitForPage(PressureFragment.class);
		// Ticking the box and continuing stores the number of the news read, so the second restart
		// skips the news page.
		assertEquals("3", application().getLastNewRead());
	}

	@Test
	public void unreadableNewsAndNoUnitListStillLeadOn() throws Exception {
		startPortal();
		// The portal's private data field is edited in place, so the login below gets the changed
		// news number and unit list.
		ObjectNode data = ReflectionHelpers.getField(portal, "data");
		((ObjectNode) data.path("texts").path("2")).put("progressivo", "tre");
		((ObjectNode) data.path("accounts").get(0).path("user")).putNull("LUO");
		start();
		loginPatient();
		// Reaching the first-configuration dialog shows the login still completed despite both bad
		// values.
		confirmDialog(R.string.first_time_message);
	}

	@Test
	public void infoTogglesToTermsOfUseAndBack() throws Exception {
		startPortal();
		start();
		waitForPage(LoginFragment.class);
		openFromMenu(EPageName.INFO);
		waitForPage(InfoFragment.class);
		Button toggle = (Button) activity.findViewById(R.id.B_info);
		assertEquals(application().getInfoTxt(), webText(R.id.WV_info));
		assertTrue(webText(R.id.WV_info).contains("Portale di prova"));
		// The button's label always names the other text: it reads info while the terms are shown,
		// disclaimer while the info is shown.
		toggle.performClick();
		assertTrue(webText(R.id.WV_info).contains("Condizioni d'uso"));
		assertEquals(activity.getString(R.string.info), toggle.getText().toString());
		toggle.performClick();
		assertTrue(webText(R.id.WV_info).contains("Portale di prova"));
		assertEquals(activity.getString(R.string.disclaimer), toggle.getText().toString());
	}

	@Test
	public void physicianPicksOneOfHisUnits() throws Exception {
		startPortal();
		start();
		login("medico1", "medico1pw");
		// This physician has more than one unit, so the login stops at a chooser dialog tagged
		// "dialog" before any user is set.
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		View chooser = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
		assertEquals(activity.getString(R.string.phys_unit_select), ((TextView) chooser.findViewById(R.id.TV_unit_select)).getText().toString());
		Spinner units = (Spinner) chooser.findViewById(R.id.S_unit_select);
		assertEquals(2, units.getCount());
		// Position 1 is the second unit; the asserts below show it becomes the selected unit and
		// supplies the contact phone.
		units.setSelection(1);
		chooser.findViewById(R.id.B_unit_select_confirm).performClick();
		idle(100);
		assertEquals(EModality.PHYSICIAN, application().getModality());
		assertEquals("U02", application().getLoggedUser().getSelectedUnitIcode());
		assertEquals("06 0000002", application().getContactPhone());
		confirmDialog(R.string.first_time_message);
	}

	@Test
	public void loginRefusalsShowTheirMessages() throws Exception {
		startPortal();
		start();
		// Paired by index with messages below: a wrong password and an unknown user both give
		// error 13, the account medico2 gives error 14, and an empty user or password gives its
		// own message.
		String[][] logins = { { "paziente1", "sbagliata" }, { "nessuno", "x" }, { "medico2", "medico2pw" }, { "", "paziente1pw" }, { "paziente1", "" } };
		int[] messages = { R.string.hk_error_013, R.string.hk_error_013, R.string.hk_error_014, R.string.missing_user, R.string.missing_pw };
		for (int i = 0; i < logins.length; i++) {
			// Clearing earlier toasts makes waitForToast return the one this login shows.
			ShadowToast.reset();
			login(logins[i][0], logins[i][1]);
			assertEquals(activity.getString(messages[i]), waitForToast());
		}
		// With the network off the same valid login is refused with error 16 and no user is kept.
		setNetwork(false);
		ShadowToast.reset();
		login("paziente1", "paziente1pw");
		assertEquals(activity.getString(R.string.hk_error_016), waitForToast());
		assertEquals(null, application().getLoggedUser());
	}

	@Test
	public void rememberMeKeepsTheUserForTheNextStart() throws Exception {
		startPortal();
		start();
		waitForPage(LoginFragment.class);
		click(R.id.CB_login_save);
		loginPatient();
		// After this first restart the login page still opens; only after logging in again does
		// the next restart go straight to the news with the user already set.
		restartProcess();
		waitForPage(LoginFragment.class);
		loginPatient();
		restartProcess();
		waitForPage(NewsFragment.class);
		assertEquals("paziente1", application().getLoggedUser().getUserId());
	}

	@Test
	public void logoutFromSideMenuAsksToLogInAgain() throws Exception {
		startPortal();
		start();
		loginPatient();
		openFromMenu(EPageName.LOGOUT);
		waitForPage(HomeFragment.class);
		assertEquals(null, application().getLoggedUser());
		// After logout the first child of the home button row is the login button.
		Button login = (Button) ((LinearLayout) activity.findViewById(R.id.LL_home_buttons)).getChildAt(0);
		assertEquals(activity.getString(R.string.login), login.getText().toString());
		login.performClick();
		waitForPage(LoginFragment.class);
		// A restart after logout still shows no user, so logging out also ended the saved session.
		restart();
		waitForPage(LoginFragment.class);
		assertEquals(null, application().getLoggedUser());
	}

	@Test
	public void helpShowsUnitContactsAndMailsSupport() throws Exception {
		startPortal();
		start();
		loginPatient();
		openFromMenu(EPageName.HELP);
		waitForPage(HelpFragment.class);
		assertEquals(activity.getString(R.string.hk_phone) + " 06 0000001", text(R.id.TV_help_phone));
		assertEquals(activity.getString(R.string.hk_mail) + " cardiologia@ospedale.example", text(R.id.TV_help_mail));
		click(R.id.TV_help_mail);
		// Tapping the mail starts a chooser wrapping an ACTION_SEND; its recipient and subject
		// come from the app's resources, not from the unit's mail shown above.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(activity.getString(R.string.hk_mail_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(activity.getString(R.string.hk_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** Portal stopped or no address set, or answering something other than the envelope: app error 12, never a response without c_err. */
	@Test
	public void portalFaultsGiveServiceError() throws Exception {
		startPortal();
		portal.stop();
		portal = null;
		start();
		waitForPage(LoginFragment.class);
		login("paziente1", "paziente1pw");
		assertEquals(activity.getString(R.string.hk_error_012), waitForToast());
		// An empty address must give the same error 12 as an unreachable portal.
		application().setPortalAddress("");
		ShadowToast.reset();
		login("paziente1", "paziente1pw");
		assertEquals(activity.getString(R.string.hk_error_012), waitForToast());
		// Three bodies: not JSON, JSON without c_err, and c_err set to null.
		for (final String answer : new String[] { "<html>portale</html>", "{\"err_msg\":\"\",\"result\":{}}", "{\"c_err\":null}" }) {
			// Port 0 lets the system pick a free port, read back below through getAddress.
			HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			other.createContext("/", ex -> {
				byte[] body = answer.getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			});
			other.start();
			// The address is set without a scheme.
			application().setPortalAddress("127.0.0.1:" + other.getAddress().getPort());
			ShadowToast.reset();
			login("paziente1", "paziente1pw");
			// The answer is the assert message, so a failure names the body that caused it.
			assertEquals(answer, activity.getString(R.string.hk_error_012), waitForToast());
			// Stopping with no delay frees the server before the next body gets a new one.
			other.stop(0);
		}
		assertEquals(null, application().getLoggedUser());
	}
}
