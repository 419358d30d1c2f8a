/*
 * Robolectric tests that drive the patient's measure pages through the app's UI, then check what
 * the local data sources kept and what reached the portal. Most tests log a patient in, open an
 * area, type values with the numpad helper and press the register button. sentMeasure then gives
 * back the JSON posted to a portal path, so the sent fields can be compared with what was typed.
 * The offline tests switch the network off and on and cycle the activity through pause and resume,
 * so that queued records are first reminded and then resent. Plain static checks cover the date
 * helpers and how a record formats its dates.
 */
package it.torvaren.android.hkhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import it.torvaren.android.hkhealth.core.db.Abi;
import it.torvaren.android.hkhealth.core.db.AbiDataSource;
import it.torvaren.android.hkhealth.core.db.GlycemiaDataSource;
import it.torvaren.android.hkhealth.core.db.Pressure;
import it.torvaren.android.hkhealth.core.db.PressureDataSource;
import it.torvaren.android.hkhealth.core.db.Pulsox;
import it.torvaren.android.hkhealth.core.db.PulsoxDataSource;
import it.torvaren.android.hkhealth.core.db.Tracking;
import it.torvaren.android.hkhealth.core.db.Weight;
import it.torvaren.android.hkhealth.core.db.WeightDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.model.User;
import it.torvaren.android.hkhealth.core.model.ws.AbiMeasure;
import it.torvaren.android.hkhealth.core.util.DecodeErrorCodes;
import it.torvaren.android.hkhealth.core.util.Utility;
import it.torvaren.android.hkhealth.ui.abi.AbiFragment;
import it.torvaren.android.hkhealth.ui.abi.ihealthcardiolab.CardiolabFragment;
import it.torvaren.android.hkhealth.ui.ecg.ECGFragment;
import it.torvaren.android.hkhealth.ui.ecg.gima.PC80BFragment;
import it.torvaren.android.hkhealth.ui.glycemia.GlycemiaFragment;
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

	@Test
	public void pressureByHandIsSavedAndSent() throws Exception {
		startAndLoginPatient();
		openArea(EParameterClass.PRESSURE, "none", PressureFragment.class);
		// The date and time fields are joined and parsed with one pattern, so the preset value can
		// be compared with the clock in milliseconds.
		long shown = Utility.getCalFromString(text(R.id.ET_press_date) + " " + text(R.id.ET_main_press_time), "dd/MM/yyyy HH:mm").getTimeInMillis();
		// 120000 ms is two minutes of slack, covering the time spent opening the page and the
		// seconds dropped by the HH:mm field.
		assertTrue(Math.abs(System.currentTimeMillis() - shown) < 120000); // preset to now
		Calendar day = Calendar.getInstance();
		// A day in the future must be refused with the date/time alert.
		day.add(Calendar.DAY_OF_MONTH, 1);
		pickDate(R.id.ET_press_date, day);
		assertEquals(activity.getString(R.string.datetime_alert_msg), latestAlertMessage());
		// Going back two days from tomorrow gives yesterday, a past day that the field must accept
		// and show.
		day.add(Calendar.DAY_OF_MONTH, -2);
		pickDate(R.id.ET_press_date, day);
		assertEquals(Utility.getStringFromCalendar(day, "dd/MM/yyyy"), text(R.id.ET_press_date));

		// 310 is above the 300.0 alarm threshold quoted in the alert; the positive button keeps
		// the value anyway.
		numpad(R.id.TV_press_sist, "310");
		assertTrue(latestAlertMessage().startsWith("Valore impostato superiore alla soglia di allarme (300.0)"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		numpad(R.id.TV_press_diast, "90");
		numpad(R.id.TV_press_freq, "70");
		click(R.id.B_mi_reg);
		// Reads back the single pressure measure posted to /RegPressione, so its JSON fields can
		// be compared with the typed values.
		JsonNode m = sentMeasure(new PressureDataSource(activity), "/RegPressione", 1);
		assertEquals("310", m.path("sistolica").asText());
		assertEquals("90", m.path("diastolica").asText());
		assertEquals("70", m.path("frequenza").asText());
		// The portal gets the day with dashes, although the page shows it with slashes.
		assertEquals(Utility.getStringFromCalendar(day, "dd-MM-yyyy"), m.path("data").asText());
		assertEquals(activity.getString(R.string.connected_reg), ShadowToast.getTextOfLatestToast());
		// The panic alert follows the successful send because the systolic value passed the alarm
		// threshold.
		assertEquals(activity.getString(R.string.measure_panic), latestAlertMessage());
	}

	@Test
	public void numpadValueReachesThePressurePageRecreatedMeanwhile() throws Exception {
		startAndLoginPatient();
		openArea(EParameterClass.PRESSURE, "none", PressureFragment.class);
		click(R.id.TV_press_sist);
		// The controller now holds a new activity, so the field must be reassigned; the old
		// reference points to the destroyed instance and its views.
		controller.recreate(); // e.g. the phone is turned while the numpad is open
		activity = controller.get();
		idle(100);
		// The numpad is found as the DialogFragment tagged "dialog" that the fragment manager
		// restored after recreation.
		View pad = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().getDecorView();
		// Keys 1, 2, 0 and enter must deliver "120" to the rebuilt pressure page, not to the
		// destroyed one.
		for (int key : new int[] { R.id.TV_numpad_1, R.id.TV_numpad_2, R.id.TV_numpad_0, R.id.RL_numpad_enter })
			pad.findViewById(key).performClick();
		idle(100);
		assertEquals("120", text(R.id.TV_press_sist));
	}

	@Test
	public void measureDialogsShowTheRecordsDate() throws Exception {
		// No login is needed, because each getMeasureDialog is static and only fills the given
		// Dialog.
		start();
		Dialog d = new Dialog(activity);
		Abi abi = new Abi();
		abi.setDateMis("05/01/2025 09:07");
		// One Dialog is reused for every area; each call fills its own layout's fields, splitting
		// the record's date-and-time string into a date field and a time field.
		AbiFragment.getMeasureDialog(d, 12, abi);
		assertEquals("05/01/2025 09:07", fieldText(d, R.id.ET_abi_date) + " " + fieldText(d, R.id.ET_abi_time));
		Pulsox pulsox = new Pulsox();
		pulsox.setDateMis("05/01/2025 09:07");
		PulsoxFragment.getMeasureDialog(d, 12, pulsox);
		assertEquals("05/01/2025 09:07", fieldText(d, R.id.ET_pulsox_date) + " " + fieldText(d, R.id.ET_pulsox_time));
		Pressure pressure = new Pressure();
		pressure.setDateMis("05/01/2025 09:07");
		PressureFragment.getMeasureDialog(d, 12, pressure);
		assertEquals("05/01/2025 09:07", fieldText(d, R.id.ET_press_date) + " " + fieldText(d, R.id.ET_main_press_time));
		Weight weight = new Weight();
		weight.setDateMis("05/01/2025 09:07");
		WeightFragment.getMeasureDialog(d, 12, weight);
		assertEquals("05/01/2025 09:07", fieldText(d, R.id.ET_weight_date) + " " + fieldText(d, R.id.ET_weight_time));
		Tracking tracking = new Tracking();
		tracking.setDateMis("05/01/2025 00:00");
		// A tracking record carries only a day, so only its date field is checked.
		TrackFragment.getMeasureDialog(d, 12, tracking);
		assertEquals("05/01/2025", fieldText(d, R.id.ET_track_date));
	}

	/**
	 * Reads the text of a TextView inside the dialog; an id missing from its layout gives a null
	 * view and a NullPointerException.
	 */
	private static String fieldText(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void glycemiaPulsoxAndWeightAreSent() throws Exception {
		startAndLoginPatient();
		openArea(EParameterClass.GLYCEMIA, "none", GlycemiaFragment.class);
		// With no value typed, the register button is hidden, and the click only shows the
		// insert-value toast; the next line checks that nothing was stored.
		assertEquals(View.GONE, activity.findViewById(R.id.B_mi_reg).getVisibility());
		click(R.id.B_mi_reg);
		assertEquals(activity.getString(R.string.insert_value) + " " + activity.getString(R.string.glicemia), ShadowToast.getTextOfLatestToast());
		assertEquals(0, new GlycemiaDataSource(activity).getAllRecords(PATIENT_MAIL).size());
		numpad(R.id.TV_glyc_value, "250");
		((Spinner) activity.findViewById(R.id.S_glyc_med)).setSelection(1);
		((Spinner) activity.findViewById(R.id.S_glyc_meal)).setSelection(2);
		click(R.id.B_mi_reg);
		// Spinner positions are sent as their labels: medicine at position 1 becomes "Insulina",
		// meal at position 2 becomes "Dopo il pasto".
		JsonNode m = sentMeasure(new GlycemiaDataSource(activity), "/RegGlicemia", 1);
		assertEquals("250", m.path("glicemia").asText());
		assertEquals("Insulina", m.path("medicina").asText());
		assertEquals("Dopo il pasto", m.path("pasto").asText());

		openArea(EParameterClass.PULSOX, "none", PulsoxFragment.class);
		numpad(R.id.TV_pulsox_sat, "100");
		assertEquals("100", text(R.id.TV_pulsox_sat)); // full saturation can be typed
		// The three "<" keys remove the three digits of 100 before 97.5 is typed, as the later
		// sent value of 97.5 shows.
		numpad(R.id.TV_pulsox_sat, "<<<97.5");
		// With saturation but no frequency the button stays hidden, and the click asks for the
		// frequency.
		assertEquals(View.GONE, activity.findViewById(R.id.B_mi_reg).getVisibility());
		click(R.id.B_mi_reg);
		assertEquals(activity.getString(R.string.insert_value) + " " + activity.getString(R.string.frequenza), ShadowToast.getTextOfLatestToast());
		numpad(R.id.TV_pulsox_freq, "72");
		click(R.id.B_mi_reg);
		m = sentMeasure(new PulsoxDataSource(activity), "/RegOssimetria", 1);
		assertEquals("97.5", m.path("saturazione").asText());
		assertEquals("72", m.path("frequenza").asText());

		openArea(EParameterClass.WEIGHT, "none", WeightFragment.class);
		numpad(R.id.TV_weight_value, "62.5");
		// BMI is 62.5 / 1.65² = 62.5 / 2.7225 ≈ 22.96, shown to one decimal as 23.0.
		assertEquals("23.0", text(R.id.TV_weight_bmi)); // with the height 165 cm of the patient's profile
		click(R.id.TV_weight_bmi);
		assertEquals(activity.getString(R.string.bmi_info), latestAlertMessage());
		click(R.id.B_mi_reg);
		m = sentMeasure(new WeightDataSource(activity), "/RegPeso", 1);
		assertEquals("62.5", m.path("peso").asText());
		assertEquals("23.0", m.path("bmi").asText());
	}

	@Test
	public void offlineMeasuresAreRemindedAndSentAtNextResume() throws Exception {
		startAndLoginPatient();
		openArea(EParameterClass.PRESSURE, "none", PressureFragment.class);
		// With the network off, register stores the record unsent and shows the not-connected
		// toast.
		setNetwork(false);
		numpad(R.id.TV_press_sist, "120");
		numpad(R.id.TV_press_diast, "80");
		numpad(R.id.TV_press_freq, "60");
		click(R.id.B_mi_reg);
		assertEquals(activity.getString(R.string.not_connected_reg), ShadowToast.getTextOfLatestToast());
		PressureDataSource ds = new PressureDataSource(activity);
		Pressure p = ds.getAllUnsentRecords(PATIENT_MAIL).get(0);
		assertFalse(p.getUserData().contains("\"pw\"")); // the password is not kept: the resend below uses the user's
		// An ABI measure left unsent, as the CardioLab page saves it offline
		User u = application().getLoggedUser();
		Abi abi = new Abi();
		abi.setValueSistArm("120");
		abi.setValueDiastArm("80");
		abi.setValueFreqArm("70");
		abi.setValueSistLeg("130");
		abi.setValueDiastLeg("80");
		abi.setValueFreqLeg("70");
		// calc derives the index from the leg and arm systolic values: 130 / 120 ≈ 1.083, which
		// the resend later posts as "1.08".
		abi.calc();
		abi.setPatient(PATIENT_MAIL);
		abi.setInstr("CARDIOLAB");
		// The dates are copied from the pressure record, so both unsent records share the same
		// request and notify times.
		abi.setDateMis(p.getDateMis());
		abi.setDateSendReq(p.getDateSendReq());
		abi.setLastNotify(p.getDateSendReq());
		abi.setUserType("1");
		// The user data wraps the user id, password, selected unit and the AbiMeasure JSON under
		// the label "Misura".
		abi.setUserData(Utility.makeUserDataAndMeasureJson(u.getUserId(), u.getUserPw(), "Misura", u.getSelectedUnitIcode(),
				application().writeValueAsString(new AbiMeasure(abi))).toString());
		new AbiDataSource(activity).addRecord(abi);

		// Still offline 13 hours later: a reminder
		Calendar before = Calendar.getInstance();
		// Setting the last notification 13 hours back makes the record overdue, so the next resume
		// must post a reminder.
		before.add(Calendar.HOUR, -13);
		p.setLastNotify(Utility.getStringFromCalendar(before, "dd/MM/yyyy HH:mm"));
		ds.updateRecord(p);
		controller.pause().resume();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The notification's channel must be registered with the manager, not just named.
		assertNotNull(nm.getNotificationChannel(n.getChannelId()));
		// The text template gets the pressure label in place of [%param] and the short request
		// date in place of [%dateSendReq].
		assertEquals(activity.getString(R.string.send_timeout_notif).replace("[%param]", activity.getString(R.string.pressione))
				.replace("[%dateSendReq]", p.getDateSendReqShort()), shadowOf(n).getContentText());

		setNetwork(true);
		// Once the network is back, resume starts the offline send, and both the pressure record
		// and the ABI record are posted.
		controller.pause().resume();
		assertEquals("Invio misurazioni offline in corso", latestAlertMessage());
		sentMeasure(ds, "/RegPressione", 1);
		JsonNode a = sentMeasure(new AbiDataSource(activity), "/RegCardioLab", 1);
		assertEquals("1.08", a.path("abi").asText());
	}

	@Test
	public void ecgAbiAndTrackPagesOfferTheirInstruments() throws Exception {
		startAndLoginPatient();
		// Each row holds an area, its page, an instrument code, and the page that instrument
		// opens.
		Object[][] areas = { { EParameterClass.ECG, ECGFragment.class, "gima_pc80b_ecg", PC80BFragment.class },
				{ EParameterClass.ABI, AbiFragment.class, "ihealth_cardiolab", CardiolabFragment.class },
				{ EParameterClass.TRACKER, TrackFragment.class, "ihealth_am3s", AM3SFragment.class } };
		for (Object[] a : areas) {
			// The toast count taken before opening proves that exactly one no-instrument toast is
			// shown per area.
			int toasts = ShadowToast.shownToastCount();
			openArea((EParameterClass) a[0], "none", (Class<?>) a[1]);
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals(activity.getString(R.string.no_instr), ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, activity.findViewById(R.id.B_mi_reg).getVisibility());
			assertEquals(View.GONE, activity.findViewById(R.id.B_mi_list).getVisibility()); // no measures yet
			// Reopening the area with the instrument code must land on that instrument's page.
			openArea((EParameterClass) a[0], (String) a[2], (Class<?>) a[3]);
		}
	}

	@Test
	public void menuShowsDataAndUsesDevice() throws Exception {
		startAndLoginPatient();
		openArea(EParameterClass.PRESSURE, "none", PressureFragment.class);
		// Menu item 0 does not exist while the patient has no saved measure.
		assertNull(shadowOf(activity).getOptionsMenu().findItem(0));
		numpad(R.id.TV_press_sist, "120");
		numpad(R.id.TV_press_diast, "80");
		numpad(R.id.TV_press_freq, "60");
		click(R.id.B_mi_reg);
		sentMeasure(new PressureDataSource(activity), "/RegPressione", 1);
		// After one sent measure, item 0 becomes "show data" and the list button turns visible.
		assertEquals(activity.getString(R.string.menu_show_data), shadowOf(activity).getOptionsMenu().findItem(0).getTitle());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.B_mi_list).getVisibility());
		shadowOf(activity).clickMenuItem(0);
		waitForPage(PressureListFragment.class);

		// Giving pressure an instrument code adds item 1, "use device", which leads to the BP5
		// page.
		application().setInstrumentCode(EParameterClass.PRESSURE, "ihealth_bp5");
		openFromMenu(EPageName.PRESSURE);
		waitForPage(PressureFragment.class);
		assertEquals(activity.getString(R.string.menu_use_device), shadowOf(activity).getOptionsMenu().findItem(1).getTitle());
		shadowOf(activity).clickMenuItem(1);
		waitForPage(BP5Fragment.class);
	}

	@Test
	public void diastolicNotBelowSystolicIsRefusedAndAnUnreachablePortalKeepsTheRecord() throws Exception {
		startAndLoginPatient();
		openArea(EParameterClass.PRESSURE, "none", PressureFragment.class);
		numpad(R.id.TV_press_sist, "120");
		// A diastolic value equal to the systolic one is refused with the error, and the field is
		// cleared.
		numpad(R.id.TV_press_diast, "120");
		assertEquals(activity.getString(R.string.dias_error), latestAlertMessage());
		assertEquals("", text(R.id.TV_press_diast));
		numpad(R.id.TV_press_diast, "80");
		numpad(R.id.TV_press_freq, "60");
		// With the portal stopped, the send fails with the message decoded for code 999, and the
		// record stays unsent with no send date.
		portal.stop();
		click(R.id.B_mi_reg);
		String msg = DecodeErrorCodes.decodeWsErrorCode(activity, 999);
		// The failure arrives asynchronously, so the toast is awaited before it is checked.
		waitFor(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(msg, ShadowToast.getTextOfLatestToast());
		Pressure p = new PressureDataSource(activity).getAllUnsentRecords(PATIENT_MAIL).get(0);
		assertEquals("80", p.getValueDiast());
		assertNull(p.getDateSend());
	}

	@Test
	public void datesAreStoredSortableAndTheSendDateIsRead() {
		// The day/month/year order is turned into year/month/day, so plain string comparison sorts
		// by time: the last minute of a year sorts before the first minute of the next year.
		assertEquals("2024/12/31 23:59", Utility.datetimeToIso("31/12/2024 23:59"));
		assertTrue(Utility.datetimeToIso("31/12/2024 23:59").compareTo(Utility.datetimeToIso("01/01/2025 00:00")) < 0);
		assertEquals("01/01/2025 00:00", Utility.datetimeFromIso("2025/01/01 00:00"));
		// Null passes through both conversions unchanged.
		assertNull(Utility.datetimeToIso(null));
		assertNull(Utility.datetimeFromIso(null));
		assertEquals("05/01/2025 09:07", Utility.getDateTimeString("05/01/2025", "09:07", "dd/MM/yyyy"));
		// the portal's answer "data ora" is the record's send date
		Pressure p = new Pressure();
		p.setDateMis("05/01/2025 09:07");
		p.setDateSend("06/01/2025 10:15");
		// The short send date uses a two-digit year, while the measure date uses dashes.
		assertEquals("06/01/25 10:15", p.getDateSendShort());
		assertEquals("05-01-2025", p.getMisDate());
		assertEquals("09:07", p.getMisTime());
		assertNull(p.getSendReqDate()); // no send request yet
		assertNull(p.getSendReqTime());
	}

	/**
	 * Opens the field's date picker, sets the day, confirms it, and idles 100 ms so the page can
	 * handle the choice.
	 */
	private void pickDate(int field, Calendar day) {
		click(field);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
	}

}
