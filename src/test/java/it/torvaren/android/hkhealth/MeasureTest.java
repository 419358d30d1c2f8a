package it.torvaren.android.hkhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.torvaren.android.hkhealth.core.db.Abi;
import it.torvaren.android.hkhealth.core.db.AbiDataSource;
import it.torvaren.android.hkhealth.core.db.GlycemiaDataSource;
import it.torvaren.android.hkhealth.core.db.Pressure;
import it.torvaren.android.hkhealth.core.db.PressureDataSource;
import it.torvaren.android.hkhealth.core.db.PulsoxDataSource;
import it.torvaren.android.hkhealth.core.db.WeightDataSource;
import it.torvaren.android.hkhealth.core.db._BaseDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.model.User;
import it.torvaren.android.hkhealth.core.model.ws.AbiMeasure;
import it.torvaren.android.hkhealth.core.util.DecodeErrorCodes;
import it.torvaren.android.hkhealth.core.util.Utility;
import it.torvaren.android.hkhealth.ui.HomeFragment;
import it.torvaren.android.hkhealth.ui.abi.AbiFragment;
import it.torvaren.android.hkhealth.ui.abi.ihealthcardiolab.CardiolabFragment;
import it.torvaren.android.hkhealth.ui.ecg.ECGFragment;
import it.torvaren.android.hkhealth.ui.ecg.gima.PC80BFragment;
import it.torvaren.android.hkhealth.ui.glycemia.GlycemiaFragment;
import it.torvaren.android.hkhealth.ui.login.LoginFragment;
import it.torvaren.android.hkhealth.ui.pressure.PressureFragment;
import it.torvaren.android.hkhealth.ui.pressure.PressureListFragment;
import it.torvaren.android.hkhealth.ui.pressure.ihealthbp5.BP5Fragment;
import it.torvaren.android.hkhealth.ui.pulsox.PulsoxFragment;
import it.torvaren.android.hkhealth.ui.track.TrackFragment;
import it.torvaren.android.hkhealth.ui.track.ihealtham3.AM3SFragment;
import it.torvaren.android.hkhealth.ui.weight.WeightFragment;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MeasureTest extends AppTestBase {

	private static final String MAIL = "anna.bianchi@mail.example";
	private static final int[] KEYS = { R.id.TV_numpad_0, R.id.TV_numpad_1, R.id.TV_numpad_2, R.id.TV_numpad_3, R.id.TV_numpad_4,
			R.id.TV_numpad_5, R.id.TV_numpad_6, R.id.TV_numpad_7, R.id.TV_numpad_8, R.id.TV_numpad_9 };
	// Icons of the Home page (HomeFragment's view ids)
	private static final int GLYC = 0, PRESS = 1, WEIGHT = 2, ECG_ID = 3, TRACK = 4, PULSOX = 5, ABI = 6;

	@Test
	public void pressureByHandIsSavedAndSent() throws Exception {
		login();
		openArea(EParameterClass.PRESSURE, PRESS, PressureFragment.class);
		long shown = Utility.getCalFromString(text(R.id.ET_press_date) + " " + text(R.id.ET_main_press_time), "dd/MM/yyyy HH:mm").getTimeInMillis();
		assertTrue(Math.abs(System.currentTimeMillis() - shown) < 120000); // preset to now
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		pickDate(R.id.ET_press_date, day);
		assertEquals(activity.getString(R.string.datetime_alert_msg), latestAlert());
		day.add(Calendar.DAY_OF_MONTH, -2);
		pickDate(R.id.ET_press_date, day);
		assertEquals(Utility.getStringFromCalendar(day, "dd/MM/yyyy"), text(R.id.ET_press_date));

		numpad(R.id.TV_press_sist, "310");
		assertTrue(latestAlert().startsWith("Valore impostato superiore alla soglia di allarme (300.0)"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		numpad(R.id.TV_press_diast, "90");
		numpad(R.id.TV_press_freq, "70");
		click(R.id.B_mi_reg);
		JsonNode m = sent(new PressureDataSource(activity), "/RegPressione");
		assertEquals("310", m.path("sistolica").asText());
		assertEquals("90", m.path("diastolica").asText());
		assertEquals("70", m.path("frequenza").asText());
		assertEquals(Utility.getStringFromCalendar(day, "dd-MM-yyyy"), m.path("data").asText());
		assertEquals(activity.getString(R.string.connected_reg), ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.measure_panic), latestAlert());
	}

	@Test
	public void glycemiaPulsoxAndWeightAreSent() throws Exception {
		login();
		openArea(EParameterClass.GLYCEMIA, GLYC, GlycemiaFragment.class);
		assertEquals(View.GONE, activity.findViewById(R.id.B_mi_reg).getVisibility());
		click(R.id.B_mi_reg);
		assertEquals(activity.getString(R.string.insert_value) + " " + activity.getString(R.string.glicemia), ShadowToast.getTextOfLatestToast());
		assertEquals(0, new GlycemiaDataSource(activity).getAllRecords(MAIL).size());
		numpad(R.id.TV_glyc_value, "250");
		((Spinner) activity.findViewById(R.id.S_glyc_med)).setSelection(1);
		((Spinner) activity.findViewById(R.id.S_glyc_meal)).setSelection(2);
		click(R.id.B_mi_reg);
		JsonNode m = sent(new GlycemiaDataSource(activity), "/RegGlicemia");
		assertEquals("250", m.path("glicemia").asText());
		assertEquals("Insulina", m.path("medicina").asText());
		assertEquals("Dopo il pasto", m.path("pasto").asText());

		openArea(EParameterClass.PULSOX, PULSOX, PulsoxFragment.class);
		numpad(R.id.TV_pulsox_sat, "97.5");
		assertEquals(View.GONE, activity.findViewById(R.id.B_mi_reg).getVisibility());
		click(R.id.B_mi_reg);
		assertEquals(activity.getString(R.string.insert_value) + " " + activity.getString(R.string.frequenza), ShadowToast.getTextOfLatestToast());
		numpad(R.id.TV_pulsox_freq, "72");
		click(R.id.B_mi_reg);
		m = sent(new PulsoxDataSource(activity), "/RegOssimetria");
		assertEquals("97.5", m.path("saturazione").asText());
		assertEquals("72", m.path("frequenza").asText());

		openArea(EParameterClass.WEIGHT, WEIGHT, WeightFragment.class);
		numpad(R.id.TV_weight_value, "62.5");
		assertEquals("23.0", text(R.id.TV_weight_bmi)); // with the height 165 cm of the patient's profile
		click(R.id.TV_weight_bmi);
		assertEquals(activity.getString(R.string.bmi_info), latestAlert());
		click(R.id.B_mi_reg);
		m = sent(new WeightDataSource(activity), "/RegPeso");
		assertEquals("62.5", m.path("peso").asText());
		assertEquals("23.0", m.path("bmi").asText());
	}

	@Test
	public void offlineMeasuresAreRemindedAndSentAtNextResume() throws Exception {
		login();
		openArea(EParameterClass.PRESSURE, PRESS, PressureFragment.class);
		setNetwork(false);
		numpad(R.id.TV_press_sist, "120");
		numpad(R.id.TV_press_diast, "80");
		numpad(R.id.TV_press_freq, "60");
		click(R.id.B_mi_reg);
		assertEquals(activity.getString(R.string.not_connected_reg), ShadowToast.getTextOfLatestToast());
		PressureDataSource ds = new PressureDataSource(activity);
		Pressure p = ds.getAllUnsentRecords(MAIL).get(0);
		// An ABI measure left unsent, as the CardioLab page saves it offline
		User u = HKApplication.getInstance().getUser_2();
		Abi abi = new Abi();
		abi.setValueSistArm("120");
		abi.setValueDiastArm("80");
		abi.setValueFreqArm("70");
		abi.setValueSistLeg("130");
		abi.setValueDiastLeg("80");
		abi.setValueFreqLeg("70");
		abi.calc();
		abi.setPatient(MAIL);
		abi.setInstr("CARDIOLAB");
		abi.setDateMis(p.getDateMis());
		abi.setDateSendReq(p.getDateSendReq());
		abi.setLastNotify(p.getDateSendReq());
		abi.setUserType("1");
		abi.setUserData(Utility.makeUserDataAndMeasureJson(u.getUserId(), u.getUserPw(), "Misura", u.getSelectedUnitIcode(),
				HKApplication.getInstance().writeValueAsString(new AbiMeasure(abi))).toString());
		new AbiDataSource(activity).addRecord(abi);

		// Still offline 13 hours later: a reminder
		Calendar before = Calendar.getInstance();
		before.add(Calendar.HOUR, -13);
		p.setLastNotify(Utility.getStringFromCalendar(before, "dd/MM/yyyy HH:mm"));
		ds.updateRecord(p);
		controller.pause().resume();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertNotNull(nm.getNotificationChannel(n.getChannelId()));
		assertEquals(activity.getString(R.string.send_timeout_notif).replace("[%param]", activity.getString(R.string.pressione))
				.replace("[%dateSendReq]", p.getDateSendReqShort()), shadowOf(n).getContentText());

		setNetwork(true);
		controller.pause().resume();
		assertEquals("Invio misurazioni offline in corso", latestAlert());
		sent(ds, "/RegPressione");
		JsonNode a = sent(new AbiDataSource(activity), "/RegCardioLab");
		assertEquals("1.08", a.path("abi").asText());
	}

	@Test
	public void ecgAbiAndTrackPagesOfferTheirInstruments() throws Exception {
		login();
		Object[][] areas = { { EParameterClass.ECG, ECG_ID, ECGFragment.class, "gima_pc80b_ecg", PC80BFragment.class },
				{ EParameterClass.ABI, ABI, AbiFragment.class, "ihealth_cardiolab", CardiolabFragment.class },
				{ EParameterClass.TRACKER, TRACK, TrackFragment.class, "ihealth_am3s", AM3SFragment.class } };
		for (Object[] a : areas) {
			int toasts = ShadowToast.shownToastCount();
			openArea((EParameterClass) a[0], (Integer) a[1], (Class<?>) a[2]);
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals(activity.getString(R.string.no_instr), ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, activity.findViewById(R.id.B_mi_reg).getVisibility());
			assertEquals(View.GONE, activity.findViewById(R.id.B_mi_list).getVisibility()); // no measures yet
			HKApplication.getInstance().setInstrumentCode((EParameterClass) a[0], (String) a[3]);
			openArea((EParameterClass) a[0], (Integer) a[1], (Class<?>) a[4]);
		}
	}

	@Test
	public void menuShowsDataAndUsesDevice() throws Exception {
		login();
		openArea(EParameterClass.PRESSURE, PRESS, PressureFragment.class);
		assertNull(shadowOf(activity).getOptionsMenu().findItem(0));
		numpad(R.id.TV_press_sist, "120");
		numpad(R.id.TV_press_diast, "80");
		numpad(R.id.TV_press_freq, "60");
		click(R.id.B_mi_reg);
		sent(new PressureDataSource(activity), "/RegPressione");
		assertEquals(activity.getString(R.string.menu_show_data), shadowOf(activity).getOptionsMenu().findItem(0).getTitle());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.B_mi_list).getVisibility());
		shadowOf(activity).clickMenuItem(0);
		waitForPage(PressureListFragment.class);

		HKApplication.getInstance().setInstrumentCode(EParameterClass.PRESSURE, "ihealth_bp5");
		openFromMenu(EPageName.PRESSURE);
		waitForPage(PressureFragment.class);
		assertEquals(activity.getString(R.string.menu_use_device), shadowOf(activity).getOptionsMenu().findItem(1).getTitle());
		shadowOf(activity).clickMenuItem(1);
		waitForPage(BP5Fragment.class);
	}

	@Test
	public void diastolicNotBelowSystolicIsRefusedAndAnUnreachablePortalKeepsTheRecord() throws Exception {
		login();
		openArea(EParameterClass.PRESSURE, PRESS, PressureFragment.class);
		numpad(R.id.TV_press_sist, "120");
		numpad(R.id.TV_press_diast, "120");
		assertEquals(activity.getString(R.string.dias_error), latestAlert());
		assertEquals("", text(R.id.TV_press_diast));
		numpad(R.id.TV_press_diast, "80");
		numpad(R.id.TV_press_freq, "60");
		portal.stop();
		click(R.id.B_mi_reg);
		String msg = DecodeErrorCodes.decodeWsErrorCode(activity, 999);
		waitFor(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(msg, ShadowToast.getTextOfLatestToast());
		Pressure p = new PressureDataSource(activity).getAllUnsentRecords(MAIL).get(0);
		assertEquals("80", p.getValueDiast());
		assertNull(p.getDateSend());
	}

	@Test
	public void datesAreStoredSortableAndTheSendDateIsRead() {
		assertEquals("2024/12/31 23:59", Utility.datetimeToIso("31/12/2024 23:59"));
		assertTrue(Utility.datetimeToIso("31/12/2024 23:59").compareTo(Utility.datetimeToIso("01/01/2025 00:00")) < 0);
		assertEquals("01/01/2025 00:00", Utility.datetimeFromIso("2025/01/01 00:00"));
		assertNull(Utility.datetimeToIso(null));
		assertNull(Utility.datetimeFromIso(null));
		assertEquals("05/01/2025 09:07", Utility.getDateTimeString("05/01/2025", "09:07", "dd/MM/yyyy"));
		// the portal's answer "data ora" is the record's send date
		Pressure p = new Pressure();
		p.setDateMis("05/01/2025 09:07");
		p.setDateSend("06/01/2025 10:15");
		assertEquals("06/01/25 10:15", p.getDateSendShort());
		assertEquals("05-01-2025", p.getMisDate());
		assertEquals("09:07", p.getMisTime());
	}

	private void login() throws Exception {
		startPortal();
		start();
		waitForPage(LoginFragment.class);
		type(R.id.ET_login_id, "paziente1");
		type(R.id.ET_login_pw, "paziente1pw");
		click(R.id.B_login);
		confirmDialog(R.string.first_time_message);
	}

	/** Activates the area as the settings page does and taps its icon on Home */
	private void openArea(EParameterClass area, int homeId, Class<?> page) throws Exception {
		HKApplication.getInstance().setParamActive(area, true);
		activity.displayView(EPageName.HOME);
		waitForPage(HomeFragment.class);
		activity.findViewById(R.id.LL_home_buttons).findViewById(homeId).performClick();
		waitForPage(page);
	}

	/** Taps the value field, then the keys and enter on the numpad */
	private void numpad(int field, String keys) {
		click(field);
		View pad = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().getDecorView();
		for (char c : keys.toCharArray())
			pad.findViewById(c == '.' ? R.id.TV_numpad_point : KEYS[c - '0']).performClick();
		pad.findViewById(R.id.RL_numpad_enter).performClick();
		idle(100);
	}

	private void pickDate(int field, Calendar day) {
		click(field);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String latestAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Waits until the area's one record is marked sent with the portal's date; returns the measure the stand-in stored */
	private JsonNode sent(final _BaseDataSource<?> ds, String path) throws Exception {
		waitFor(() -> ds.getAllSentRecords(MAIL).size() == 1);
		JsonNode measures = new ObjectMapper().readTree(portalData).path("measures");
		JsonNode m = null;
		for (JsonNode each : measures)
			if (each.path("path").asText().equals(path))
				m = each;
		assertEquals(m.path("received").asText(), ds.getAllSentRecords(MAIL).get(0).getDateSend());
		return m.path("misura").path("Misura");
	}
}
