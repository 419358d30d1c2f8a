package it.torvaren.android.hkhealth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.ui.settings.SettingsItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalServer;

/**
 * Shared steps of the tests: the portal stand-in on a copy of its sample data, the network
 * state, starting MainActivity and waiting on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected PortalServer portal;
	protected File portalData;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	protected void startPortal() throws Exception {
		portalData = File.createTempFile("portal", ".json");
		Files.copy(new File("stubs/portal/portal-data.json").toPath(), portalData.toPath(), StandardCopyOption.REPLACE_EXISTING);
		portal = new PortalServer(0, portalData);
		portal.start();
		HKApplication.getInstance().setPortalAddress("127.0.0.1:" + portal.getPort());
	}

	@After
	public void stopPortal() {
		if (portal != null)
			portal.stop();
	}

	private NetworkInfo network;

	protected void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (network == null)
			network = cm.getActiveNetworkInfo(); // kept to switch the network on again
		shadowOf(cm).setActiveNetworkInfo(connected ? network : null);
	}

	/** Starts MainActivity and lets the splash pass. */
	protected MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle(4000);
		return activity;
	}

	/** Runs the main looper for ms of its clock, giving the portal's threads real time too. */
	protected void idle(long ms) {
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles until the condition holds, at most 10 s of real time. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected Fragment page() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.FL_main);
	}

	protected void waitForPage(final Class<?> pageClass) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pageClass.isInstance(page());
			}
		});
	}

	/** Types into a field as a user does: the field takes the focus first. */
	protected void type(int id, String text) {
		TextView field = (TextView) activity.findViewById(id);
		field.requestFocus();
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
	}

	protected void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the alert dialog with the message (not a progress dialog) and taps its positive button. */
	protected void confirmDialog(final int messageId) throws Exception {
		final String message = activity.getString(messageId);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals(message, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the side menu's entry for the page. */
	protected void openFromMenu(EPageName page) {
		ListView menu = (ListView) activity.findViewById(R.id.LV_drawer);
		for (int i = 0; i < menu.getCount(); i++)
			if (((SettingsItem) menu.getItemAtPosition(i)).getPageName() == page) {
				menu.performItemClick(null, i, i);
				break;
			}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
