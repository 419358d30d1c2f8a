package it.torvaren.android.hkhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import it.torvaren.android.hkhealth.core.BaseHKApplication;
import it.torvaren.android.hkhealth.core.db._BaseDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.ui.HomeFragment;
import it.torvaren.android.hkhealth.ui.login.LoginFragment;
import it.torvaren.android.hkhealth.ui.scan.ScanFragment;
import it.torvaren.android.hkhealth.ui.settings.SettingsItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import portal.PortalServer;

/**
 * Shared steps of the tests: the portal stand-in on a copy of its sample data, the network
 * state, starting MainActivity and waiting on the main looper, logging in, and what a user taps and reads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The e-mail of paziente1, the patient of the portal stand-in's sample data. */
	protected static final String PATIENT_MAIL = "anna.bianchi@mail.example";
	private static final int[] NUMPAD_DIGITS = { R.id.TV_numpad_0, R.id.TV_numpad_1, R.id.TV_numpad_2, R.id.TV_numpad_3, R.id.TV_numpad_4,
			R.id.TV_numpad_5, R.id.TV_numpad_6, R.id.TV_numpad_7, R.id.TV_numpad_8, R.id.TV_numpad_9 };

	protected PortalServer portal;
	protected File portalData;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	/** Starts the portal stand-in on a copy of its sample data and points the app at it. */
	protected void startPortal() throws Exception {
		portalData = File.createTempFile("portal", ".json");
		Files.copy(new File("stubs/portal/portal-data.json").toPath(), portalData.toPath(), StandardCopyOption.REPLACE_EXISTING);
		portal = new PortalServer(0, portalData);
		portal.start();
		application().setPortalAddress("127.0.0.1:" + portal.getPort());
	}

	/** Stops the portal stand-in, if running. */
	@After
	public void stopPortal() {
		if (portal != null)
			portal.stop();
	}

	/** The portal stand-in's data file as it is now. */
	protected JsonNode readPortalData() throws Exception {
		return new ObjectMapper().readTree(portalData);
	}

	/** Waits until the area has n records sent; returns the last measure stored on the path (received on the newest's send date). */
	protected JsonNode sentMeasure(_BaseDataSource<?> records, String path, int n) throws Exception {
		waitFor(() -> records.getAllSentRecords(PATIENT_MAIL).size() == n);
		assertEquals(n, records.getAllSentRecords(PATIENT_MAIL).size());
		JsonNode measure = null;
		for (JsonNode each : readPortalData().path("measures"))
			if (each.path("path").asText().equals(path))
				measure = each;
		assertEquals(measure.path("received").asText(), records.getAllSentRecords(PATIENT_MAIL).get(0).getDateSend());
		return measure.path("misura").path("Misura");
	}

	private NetworkInfo network;

	/** Switches the network on or off. */
	protected void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (network == null)
			network = cm.getActiveNetworkInfo(); // kept to switch the network on again
		shadowOf(cm).setActiveNetworkInfo(connected ? network : null);
	}

	/** Gives the phone a camera with autofocus, which the code-reading pages need. */
	protected static void addAutofocusCamera() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
	}

	/** Shows text as a code of the format to the camera of the scan page (one NV21 preview frame of the camera's size). */
	protected void showToCamera(String text, BarcodeFormat format) throws Exception {
		waitForPage(ScanFragment.class);
		Camera camera = ReflectionHelpers.getField(page(), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new MultiFormatWriter().encode(text, format, size.width, size.height);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
		shadowOf(camera).invokePreviewCallback(frame);
		idle(100);
	}

	/** The running application object. */
	protected static BaseHKApplication application() {
		return HKApplication.getInstance();
	}

	/** Starts MainActivity and lets the splash pass. */
	protected MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle(4000);
		return activity;
	}

	/** Next start of the app: the activity is new, the application object lives on as on a device. */
	protected void restart() {
		controller.pause().stop().destroy();
		start();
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

	/** The page shown in the main frame. */
	protected Fragment page() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.FL_main);
	}

	/** Waits for the page of the class and asserts it is shown. */
	protected void waitForPage(Class<?> pageClass) throws Exception {
		waitFor(() -> pageClass.isInstance(page()));
		assertTrue(pageClass.getSimpleName() + " shown", pageClass.isInstance(page()));
	}

	/** Types the user and password on the login page and taps Login. */
	protected void login(String user, String password) throws Exception {
		waitForPage(LoginFragment.class);
		type(R.id.ET_login_id, user);
		type(R.id.ET_login_pw, password);
		click(R.id.B_login);
	}

	/** Starts the portal and the app, logs paziente1 in for the first time (its message confirmed) and turns Bluetooth on. */
	protected void startAndLoginPatient() throws Exception {
		startPortal();
		start();
		login("paziente1", "paziente1pw");
		confirmDialog(R.string.first_time_message);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** Starts the portal and the app and logs medico1 in, taking the unit at the position in the chooser. */
	protected void startAndLoginPhysician(int unit) throws Exception {
		startPortal();
		start();
		login("medico1", "medico1pw");
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		View chooser = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
		((Spinner) chooser.findViewById(R.id.S_unit_select)).setSelection(unit);
		chooser.findViewById(R.id.B_unit_select_confirm).performClick();
		waitFor(() -> application().getLoggedUser() != null);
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

	/** Activates the area and chooses its instrument ("none": by hand) as the settings do, taps its icon on Home, waits for the page. */
	protected void openArea(EParameterClass area, String instrument, Class<?> page) throws Exception {
		application().setParamActive(area, true);
		application().setInstrumentCode(area, instrument);
		activity.displayView(EPageName.HOME);
		waitForPage(HomeFragment.class);
		activity.findViewById(R.id.LL_home_buttons).findViewById(area.ordinal()).performClick(); // HomeFragment's icon ids follow the areas' order
		waitForPage(page);
	}

	/** Home's area icons, row by row. */
	protected List<View> homeIcons() {
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.LL_home_buttons);
		List<View> icons = new ArrayList<>();
		for (int r = 0; r < rows.getChildCount(); r++)
			for (int i = 0; i < ((ViewGroup) rows.getChildAt(r)).getChildCount(); i++)
				icons.add(((ViewGroup) rows.getChildAt(r)).getChildAt(i));
		return icons;
	}

	/** Types into a field as a user does: the field takes the focus first. */
	protected void type(int id, String text) {
		TextView field = (TextView) activity.findViewById(id);
		field.requestFocus();
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
	}

	/** Taps the view and runs what it posted. */
	protected void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the field, then on the numpad the keys (digits, '.' the point, '<' backspace) and Enter. */
	protected void numpad(int field, String keys) {
		click(field);
		View pad = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().getDecorView();
		for (char key : keys.toCharArray())
			pad.findViewById(key == '.' ? R.id.TV_numpad_point : key == '<' ? R.id.RL_numpad_bs : NUMPAD_DIGITS[key - '0']).performClick();
		pad.findViewById(R.id.RL_numpad_enter).performClick();
		idle(100);
	}

	/** The list's row view at the position (it must be on screen). */
	protected View row(int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps the list's row at the position. */
	protected void clickRow(int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		list.performItemClick(row(listId, position), position, list.getItemIdAtPosition(position));
		idle(100);
	}

	/** Whether the list's row at the position has the background of the chosen one. */
	protected boolean rowMarked(int listId, int position) {
		return ((ColorDrawable) row(listId, position).getBackground()).getColor() == activity.getResources().getColor(R.color.db_list_background_selected);
	}

	/** The text the view shows. */
	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text the view in the latest dialog shows. */
	protected static String dialogText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/** The message of the latest alert dialog. */
	protected static String latestAlertMessage() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Waits for a toast; returns the latest one's text. */
	protected String waitForToast() throws Exception {
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for the alert dialog with the message (not a progress dialog) and taps its positive button. */
	protected void confirmDialog(int messageId) throws Exception {
		confirmDialog(activity.getString(messageId));
	}

	/** Waits for the alert dialog with the message (not a progress dialog) and taps its positive button. */
	protected void confirmDialog(String message) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message.equals(latestAlertMessage()));
		assertEquals(message, latestAlertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sleeps for ms of real time. */
	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
