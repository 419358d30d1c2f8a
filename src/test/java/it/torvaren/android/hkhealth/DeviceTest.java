/*
 * Drives each iHealth instrument page from search to saved measure against a driver loaded with a
 * scripted device. Each test logs in, opens the area's page, calls the driver's static give with
 * the device's values before the step that starts it, and then taps through search, start and the
 * result dialog. The assertions follow what a field shows over time (watch), what the result
 * dialog holds, what reaches the portal (sentMeasure), and which readings stored on the device
 * land as unsent records (imported). Where a test needs another run it calls give again before the
 * next search.
 */
package it.torvaren.android.hkhealth;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.zxing.BarcodeFormat;

import it.torvaren.android.hkdrivers.iHealth.ABI_Driver;
import it.torvaren.android.hkdrivers.iHealth.AM3S_Driver;
import it.torvaren.android.hkdrivers.iHealth.BG1_Driver;
import it.torvaren.android.hkdrivers.iHealth.BG5_Driver;
import it.torvaren.android.hkdrivers.iHealth.BP5_Driver;
import it.torvaren.android.hkdrivers.iHealth.HS3_Driver;
import it.torvaren.android.hkdrivers.iHealth.PO3_Driver;
import it.torvaren.android.hkhealth.core.db.Abi;
import it.torvaren.android.hkhealth.core.db.AbiDataSource;
import it.torvaren.android.hkhealth.core.db.Glycemia;
import it.torvaren.android.hkhealth.core.db.GlycemiaDataSource;
import it.torvaren.android.hkhealth.core.db.PressureDataSource;
import it.torvaren.android.hkhealth.core.db.Pulsox;
import it.torvaren.android.hkhealth.core.db.PulsoxDataSource;
import it.torvaren.android.hkhealth.core.db.TrackingDataSource;
import it.torvaren.android.hkhealth.core.db.Weight;
import it.torvaren.android.hkhealth.core.db.WeightDataSource;
import it.torvaren.android.hkhealth.core.db._BaseDataSource;
import it.torvaren.android.hkhealth.core.db._BaseRecord;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.ui.HomeFragment;
import it.torvaren.android.hkhealth.ui.abi.ihealthcardiolab.CardiolabFragment;
import it.torvaren.android.hkhealth.ui.glycemia.GlycemiaListFragment;
import it.torvaren.android.hkhealth.ui.glycemia.ihealthbg.BG1Fragment;
import it.torvaren.android.hkhealth.ui.glycemia.ihealthbg.BG5Fragment;
import it.torvaren.android.hkhealth.ui.patientlist.PatientListFragment;
import it.torvaren.android.hkhealth.ui.pressure.ihealthbp5.BP5Fragment;
import it.torvaren.android.hkhealth.ui.pressure.ihealthcardiolab.CardiolabPressFragment;
import it.torvaren.android.hkhealth.ui.pulsox.ihealthpo3.PO3Fragment;
import it.torvaren.android.hkhealth.ui.track.ihealtham3.AM3SFragment;
import it.torvaren.android.hkhealth.ui.weight.ihealthhs3.HS3Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 9: the iHealth instrument pages, each playing a stand-in device given by the run. */
public class DeviceTest extends AppTestBase {

	/**
	 * Device address handed to each driver that takes one; the BP5 test expects it echoed in the
	 * found-device toast.
	 */
	private static final String MAC = "8C:DE:52:00:00:01";

	/**
	 * The first search, with no device scripted, must end in the no-device toast, and only after
	 * give does a second search find the meter. The scripted numbers surface as 80 in the battery
	 * text, 60, 110 and 160 one after another in the live value field, and 120/80/72 in the result
	 * dialog and in the measure sent to /RegPressione with instrument BP5.
	 */
	@Test
	public void bp5IsFoundMeasuresAndTheResultIsSent() throws Exception {
		startAndLoginPatient();
		openArea(EParameterClass.PRESSURE, "ihealth_bp5", BP5Fragment.class);
		click(R.id.B_instr_press_bp5_discover);
		waitFor(() -> "Nessun dispositivo trovato".equals(ShadowToast.getTextOfLatestToast()));
		BP5_Driver.give(MAC, 80, 0, 60, 110, 160, 120, 80, 72);
		click(R.id.B_instr_press_bp5_discover);
		waitFor(() -> shown(R.id.B_instr_press_bp5_start));
		assertEquals("Trovato dispositivo BP5: " + MAC, ShadowToast.getTextOfLatestToast());
		assertEquals("80%", text(R.id.TV_instr_press_bp5_batt));

		click(R.id.B_instr_press_bp5_start);
		// watch keeps each new value of the live field until the result dialog opens, so the list
		// proves both the values and their order.
		assertEquals(asList("60", "110", "160"), watch(R.id.TV_instr_press_bp5_value, this::dialogShown));
		assertEquals(asList("120", "80", "72"), asList(dialogText(R.id.TV_press_sist), dialogText(R.id.TV_press_diast), dialogText(R.id.TV_press_freq)));
		JsonNode m = sentMeasure(new PressureDataSource(activity), "/RegPressione", 1);
		assertEquals(asList("120", "80", "72", "BP5"), asList(m.path("sistolica").asText(), m.path("diastolica").asText(),
				m.path("frequenza").asText(), m.path("strumento").asText()));
	}

	/**
	 * Scripting 4 where the good run has 0 makes the start end with the cuff error toast and the
	 * page back at its search button. The second half checks that pause and resume leave a running
	 * measure going, and that stop clears the value, enables start again, opens no dialog and
	 * stores no pressure record.
	 */
	@Test
	public void bp5ErrorShowsItsMessageAndStopEndsTheMeasure() throws Exception {
		startAndLoginPatient();
		openArea(EParameterClass.PRESSURE, "ihealth_bp5", BP5Fragment.class);
		BP5_Driver.give(MAC, 80, 4, 60, 0, 0, 0);
		click(R.id.B_instr_press_bp5_discover);
		waitFor(() -> shown(R.id.B_instr_press_bp5_start));
		click(R.id.B_instr_press_bp5_start);
		waitFor(() -> shown(R.id.B_instr_press_bp5_discover));
		assertEquals("Cuff error", ShadowToast.getTextOfLatestToast());

		BP5_Driver.give(MAC, 80, 0, 60, 110, 160, 120, 80, 72);
		click(R.id.B_instr_press_bp5_discover);
		waitFor(() -> shown(R.id.B_instr_press_bp5_start));
		click(R.id.B_instr_press_bp5_start);
		waitFor(() -> text(R.id.TV_instr_press_bp5_value).trim().equals("60"));
		controller.pause().resume(); // the measure goes on
		assertEquals(activity.getString(R.string.measuring), text(R.id.TV_instr_press_bp5));
		assertFalse(activity.findViewById(R.id.B_instr_press_bp5_start).isEnabled());
		click(R.id.B_instr_press_bp5_stop);
		// Two seconds of idle time let the stop take effect before the page is paused and resumed
		// and its state is checked.
		idle(2000);
		controller.pause().resume();
		assertEquals("", text(R.id.TV_instr_press_bp5_value).trim());
		assertTrue(activity.findViewById(R.id.B_instr_press_bp5_start).isEnabled());
		assertFalse(dialogShown());
		// Zero records for the patient show that the stopped measure was not saved.
		assertEquals(0, new PressureDataSource(activity).getAllRecords(PATIENT_MAIL).size());
	}

	/**
	 * The arm reads 120/80 and the leg 130/80, so ABI is 130 / 120 = 1.083, shown as 1.08, and
	 * pulse pressure is 130 − 80 = 50. In each array the first two numbers appear live and the
	 * third and fourth become systolic and diastolic. The same device then serves the pressure
	 * page, where a null leg array is enough and only the arm's 125/85/66 is sent.
	 */
	@Test
	public void cardiolabCombinesArmAndLegIntoAbiAndMeasuresPressure() throws Exception {
		startAndLoginPatient();
		openArea(EParameterClass.ABI, "ihealth_cardiolab", CardiolabFragment.class);
		ABI_Driver.give(MAC, 90, 70, 0, new int[] { 80, 150, 120, 80, 70 }, new int[] { 90, 170, 130, 80, 70 });
		click(R.id.B_instr_abi_cardiolab_discover);
		waitFor(() -> text(R.id.TV_instr_abi_cardiolab_batt_lower).endsWith("70 %"));
		assertEquals(activity.getString(R.string.arm) + "90 %", text(R.id.TV_instr_abi_cardiolab_batt_upper));
		click(R.id.B_instr_abi_cardiolab_start);
		List<Boolean> searchShown = new ArrayList<>(); // the arm's result leaves the screen measuring the leg
		// The condition first records whether the search button is visible, then checks the
		// dialog. ArrayList.add always returns true, so the && always goes on to dialogShown.
		assertEquals(asList("90", "170"), watch(R.id.TV_instr_abi_cardiolab_value_leg,
				() -> searchShown.add(shown(R.id.B_instr_abi_cardiolab_discover)) && dialogShown()));
		// No poll may have found the search button visible while the leg was being measured.
		assertFalse(searchShown.contains(true));
		assertEquals(asList("120", "80", "130", "80", "1.08", "50", "101", "85", "6.0"), asList(dialogText(R.id.TV_abi_sist_arm),
				dialogText(R.id.TV_abi_diast_arm), dialogText(R.id.TV_abi_sist_leg), dialogText(R.id.TV_abi_diast_leg), dialogText(R.id.TV_abi_abi),
				dialogText(R.id.TV_abi_pp), dialogText(R.id.TV_abi_map), dialogText(R.id.TV_abi_vs), dialogText(R.id.TV_abi_co)));
		JsonNode m = sentMeasure(new AbiDataSource(activity), "/RegCardioLab", 1);
		assertEquals(asList("120", "130", "1.08", "101", "6.0"), asList(m.path("sistbraccio").asText(), m.path("sistcaviglia").asText(),
				m.path("abi").asText(), m.path("map").asText(), m.path("co").asText()));

		// the same instrument as the pressure meter: the arm only
		openArea(EParameterClass.PRESSURE, "ihealth_cardiolab_press", CardiolabPressFragment.class);
		ABI_Driver.give(MAC, 90, 70, 0, new int[] { 80, 150, 125, 85, 66 }, null);
		click(R.id.B_instr_abi_cardiolab_discover);
		waitFor(() -> shown(R.id.B_instr_abi_cardiolab_start));
		click(R.id.B_instr_abi_cardiolab_start);
		waitFor(this::dialogShown);
		m = sentMeasure(new PressureDataSource(activity), "/RegPressione", 1);
		assertEquals(asList("125", "85", "66"), asList(m.path("sistolica").asText(), m.path("diastolica").asText(), m.path("frequenza").asText()));
	}

	/**
	 * calc returns false while the arm systolic is missing or is not a number, as in the letter O
	 * in place of a zero. With arm 100 and leg 130/80 it gives ABI 130 / 100 = 1.30 and pulse
	 * pressure 130 − 80 = 50. MAP, VS and CO match the Cardiolab run, whose leg values are the
	 * same.
	 */
	@Test
	public void abiValuesNeedTheLegAndTheArmSystolic() {
		Abi a = new Abi();
		a.setValueSistLeg("130");
		a.setValueDiastLeg("80");
		a.setValueFreqLeg("70");
		assertFalse(a.calc());
		a.setValueSistArm("12O");
		assertFalse(a.calc());
		a.setValueSistArm("100");
		assertTrue(a.calc());
		assertEquals(asList("1.30", "50", "101", "85", "6.0"), asList(a.getValueAbi(), a.getValuePp(), a.getValueMap(), a.getValueVs(), a.getValueCo()));
	}

	/**
	 * The page asks for the strip code first. Scanning the QR code stores the code in the
	 * application and shows the code image. The meter then holds two stored readings and a live
	 * 105. The watched status runs through search, strip, blood and measuring before the dialog
	 * opens. After the live measure is sent, the stored readings must show up as unsent records,
	 * their dates rewritten as dd/MM/yyyy HH:mm.
	 */
	@Test
	public void bg5ReadsTheStripCodeMeasuresAndImportsTheMeterReadings() throws Exception {
		startAndLoginPatient();
		addAutofocusCamera();
		openArea(EParameterClass.GLYCEMIA, "ihealth_bg5", BG5Fragment.class);
		assertEquals(activity.getString(R.string.bg1_get_code), text(R.id.TV_instr_glyc_bg5));
		click(R.id.B_instr_glyc_bg5_scan);
		showToCamera("BG5-0A1B2C", BarcodeFormat.QR_CODE);
		waitForPage(BG5Fragment.class);
		assertEquals("BG5-0A1B2C", application().getBg5Code());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.IV_instr_glyc_bg5_code).getVisibility());

		BG5_Driver.give(MAC, 0, 105, stored(98, "2025-01-05 08:30"), stored(143, "2025-01-06 13:10"));
		click(R.id.B_instr_glyc_bg5_discover);
		assertEquals(asList(activity.getString(R.string.discovering), activity.getString(R.string.insert_strip), activity.getString(R.string.get_blood),
				activity.getString(R.string.measuring)), watch(R.id.TV_instr_glyc_bg5, this::dialogShown));
		measureDialogOk("105");
		JsonNode m = sentMeasure(new GlycemiaDataSource(activity), "/RegGlicemia", 1);
		assertEquals(asList("105", "Insulina", "Dopo il pasto", "BG5"), asList(m.path("glicemia").asText(), m.path("medicina").asText(),
				m.path("pasto").asText(), m.path("strumento").asText()));

		List<String> stored = new ArrayList<>();
		for (Glycemia g : imported(new GlycemiaDataSource(activity), 2))
			stored.add(g.getValue() + " " + g.getDateMis());
		// containsAll leaves the order of the two imported readings open.
		assertTrue(stored.toString(), stored.containsAll(asList("98 05/01/2025 08:30", "143 06/01/2025 13:10")));
		// The saved-readings toast can come after the records, so the test waits for it before
		// comparing its full text, with 2 put in place of [nrec].
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Salvate"));
		assertEquals(activity.getString(R.string.offline_multi_data_saved).replace("[nrec]", "2"), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * With a code kept from before, the page asks whether to read a new one. Declining keeps the
	 * old code, and the meter, scripted with 11 where the good run has 0, fails with the
	 * missing-strip-code error. The page then goes back to its scan step, and a new scan replaces
	 * the stored code and resets the prompt to the search text.
	 */
	@Test
	public void bg5WithoutTheStripCodeAsksForIt() throws Exception {
		startAndLoginPatient();
		addAutofocusCamera();
		application().setBg5Code("OLD-CODE");
		openArea(EParameterClass.GLYCEMIA, "ihealth_bg5", BG5Fragment.class);
		// a code is kept: read a new one? No
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// A short idle lets the declined dialog close before the search button is tapped.
		idle(100);
		BG5_Driver.give(MAC, 11, 0);
		click(R.id.B_instr_glyc_bg5_discover);
		waitFor(() -> shown(R.id.B_instr_glyc_bg5_scan));
		assertEquals("Errore: Strip code missing", ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.bg1_get_code), text(R.id.TV_instr_glyc_bg5));
		click(R.id.B_instr_glyc_bg5_scan);
		showToCamera("BG5-NEW", BarcodeFormat.QR_CODE);
		waitForPage(BG5Fragment.class);
		assertEquals("BG5-NEW", application().getBg5Code());
		assertEquals(activity.getString(R.string.start_search_text), text(R.id.TV_instr_glyc_bg5));
	}

	/**
	 * The BG1 reading is scripted before the scan, because no start button is tapped: once the
	 * code is read, the watched status runs from connect to power off and the dialog opens.
	 */
	@Test
	public void bg1ReadsTheStripCodeAndMeasuresWhenPlugged() throws Exception {
		startAndLoginPatient();
		addAutofocusCamera();
		openArea(EParameterClass.GLYCEMIA, "ihealth_bg1", BG1Fragment.class);
		assertEquals(activity.getString(R.string.bg1_get_code), text(R.id.TV_instr_glyc_bg1));
		BG1_Driver.give(0, 98);
		click(R.id.B_instr_glyc_bg1_scan);
		showToCamera("BG1-77F0", BarcodeFormat.QR_CODE);
		waitForPage(BG1Fragment.class);
		assertEquals("BG1-77F0", application().getBg1Code());
		assertEquals(asList(activity.getString(R.string.bg1_connect), activity.getString(R.string.insert_strip), activity.getString(R.string.get_blood),
				activity.getString(R.string.measuring), activity.getString(R.string.bg1_power_off)), watch(R.id.TV_instr_glyc_bg1, this::dialogShown));
		measureDialogOk("98");
		JsonNode m = sentMeasure(new GlycemiaDataSource(activity), "/RegGlicemia", 1);
		assertEquals(asList("98", "Insulina", "Dopo il pasto", "BG1"), asList(m.path("glicemia").asText(), m.path("medicina").asText(),
				m.path("pasto").asText(), m.path("strumento").asText()));
	}

	/**
	 * The leading all-zero live reading is missing from the expected list, so the SpO2 field must
	 * never show it. The wait ends when the PI shows the last reading's 4.3. The get button takes
	 * that latest reading (98, 72, PI 4.3) into the dialog and the sent measure, and the history
	 * record becomes one unsent record.
	 */
	@Test
	public void po3ShowsTheLiveReadingTakesItAndImportsTheHistory() throws Exception {
		startAndLoginPatient();
		openArea(EParameterClass.PULSOX, "ihealth_po3", PO3Fragment.class);
		PO3_Driver.OfflineData h = new PO3_Driver.OfflineData();
		h.bloodOxygen = 95;
		h.pulseRate = 80;
		h.pi = "3.2";
		h.datetime = "2025-01-05 22:15";
		PO3_Driver.give(MAC, 70, 0, new PO3_Driver.RealTimeData[] { live("0", "0", "0"), live("97", "71", "4.1"), live("98", "72", "4.3") }, h);
		click(R.id.B_instr_pulsox_po3_discover);
		assertEquals(asList("97", "98"), watch(R.id.TV_instr_pulsox_po3_spo2, () -> text(R.id.TV_instr_pulsox_po3_pi).equals("4.3")));
		assertEquals("72", text(R.id.TV_instr_pulsox_po3_pr));
		assertEquals("70 %", text(R.id.TV_instr_pulsox_po3_batt));
		click(R.id.B_instr_pulsox_po3_get);
		assertEquals(asList("98", "72"), asList(dialogText(R.id.TV_pulsox_sat), dialogText(R.id.TV_pulsox_freq)));
		JsonNode m = sentMeasure(new PulsoxDataSource(activity), "/RegOssimetria", 1);
		assertEquals(asList("98", "72", "4.3"), asList(m.path("saturazione").asText(), m.path("frequenza").asText(), m.path("perfusione").asText()));
		Pulsox p = imported(new PulsoxDataSource(activity), 1).get(0);
		assertEquals("95 80 3.2 05/01/2025 22:15", p.getValueSat() + " " + p.getValueFreq() + " " + p.getValuePi() + " " + p.getDateMis());
	}

	/**
	 * The live weight of 62.5 opens the dialog with BMI 23.0 and is sent. The weighing stored on
	 * the scale is imported as 63.1, with the seconds dropped from its date.
	 */
	@Test
	public void hs3WeighingShowsTheBmiIsSentAndStoredWeighingsImported() throws Exception {
		startAndLoginPatient();
		openArea(EParameterClass.WEIGHT, "ihealth_hs3", HS3Fragment.class);
		HS3_Driver.Result r = new HS3_Driver.Result();
		r.weight = "63.1";
		r.date = "2025-01-04 07:05:40";
		HS3_Driver.give(MAC, 0, "62.5", r);
		click(R.id.B_instr_weight_hs3_discover);
		waitFor(this::dialogShown);
		assertEquals(asList("62.5", "23.0"), asList(dialogText(R.id.TV_weight_value), dialogText(R.id.TV_weight_bmi)));
		JsonNode m = sentMeasure(new WeightDataSource(activity), "/RegPeso", 1);
		assertEquals(asList("62.5", "23.0", "HS3"), asList(m.path("peso").asText(), m.path("bmi").asText(), m.path("strumento").asText()));
		Weight w = imported(new WeightDataSource(activity), 1).get(0);
		assertEquals("63.1 04/01/2025 07:05", w.getValue() + " " + w.getDateMis());
	}

	/**
	 * The tracker asks for the code it shows, and typing the scripted code pairs it, so the
	 * battery reads 85%. A full sync shows the day's totals (3200, 150, 2.3) and stores three
	 * unsent records: the sleep block, the activity block and the totals. After the dialog closes
	 * and the page is paused and resumed, the test waits until no tracker record is left unsent.
	 */
	@Test
	public void am3sPairsSyncsStoresTrackingAndTheResendSendsIt() throws Exception {
		startAndLoginPatient();
		openArea(EParameterClass.TRACKER, "ihealth_am3s", AM3SFragment.class);
		AM3S_Driver.SleepDataBlock s = new AM3S_Driver.SleepDataBlock();
		s.sleepTime = "420";
		s.sleepEfficiency = "88";
		s.sleepAwakenings = "2";
		s.jsonData = "[]";
		s.dataStart = "2025-01-05";
		s.oraStart = "23:10";
		s.dataEnd = "2025-01-06";
		s.oraEnd = "06:10";
		AM3S_Driver.ActivityDataBlock a = new AM3S_Driver.ActivityDataBlock();
		a.dataStart = a.dataEnd = "2025-01-06";
		a.oraStart = "00:00";
		a.oraEnd = "23:59";
		a.lastRecord = totals("9500", "400", "6.8");
		AM3S_Driver.give(MAC, "4711", 85, 0, new Vector<>(asList(s)), new Vector<>(asList(a)), totals("3200", "150", "2.3"));
		click(R.id.B_instr_track_am3s_discover);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog code = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Inserisci il codice mostrato sul dispositivo", shadowOf(code).getTitle().toString());
		((EditText) shadowOf(code).getView()).setText("4711");
		code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(R.id.TV_instr_track_am3s_batt).equals("85%"));
		assertTrue(shown(R.id.B_instr_track_am3s_sync));
		activity.findViewById(R.id.B_instr_track_am3s_sync).performClick();
		ShadowDialog.getLatestDialog().cancel(); // at once: a sync canceled stores nothing; the tracker is searched again
		idle(2000);
		assertFalse(dialogShown());
		assertEquals(0, new TrackingDataSource(activity).getAllUnsentRecords(PATIENT_MAIL).size());
		// The canceled sync dropped the pairing, so the device is scripted again and searched
		// anew.
		AM3S_Driver.give(MAC, "4711", 85, 0, new Vector<>(asList(s)), new Vector<>(asList(a)), totals("3200", "150", "2.3"));
		click(R.id.B_instr_track_am3s_discover);
		waitFor(() -> shown(R.id.B_instr_track_am3s_sync));

		click(R.id.B_instr_track_am3s_sync);
		waitFor(this::dialogShown);
		assertEquals(asList("3200", "150", "2.3"), asList(dialogText(R.id.TV_track_value_steps), dialogText(R.id.TV_track_value_cal), dialogText(R.id.TV_track_value_dist)));
		TrackingDataSource ds = new TrackingDataSource(activity);
		assertEquals(3, imported(ds, 3).size());

		ShadowDialog.getLatestDialog().dismiss();
		controller.pause().resume();
		imported(ds, 0);
		List<String> sent = new ArrayList<>();
		// Each sent tracker measure is reduced to its type plus its sleep time or its steps. The
		// path missing on the other kind reads as an empty text, so a sleep post gives S 420 and
		// an activity post gives A 9500.
		for (JsonNode m : readPortalData().path("measures"))
			if (m.path("path").asText().equals("/RegTracker"))
				sent.add(m.path("misura").path("type").asText() + " " + m.path("misura").path("DatiSleep").path("sltim").asText()
						+ m.path("misura").path("DatiActivity").path("passi").asText());
		assertTrue(sent.toString(), sent.containsAll(asList("S 420", "A 9500", "A 3200")));
	}

	/**
	 * A physician picks the second patient of the list. The measure is confirmed for that patient
	 * by name and sent with the physician's id and the patient's mail, and no glycemia record is
	 * stored under that mail.
	 */
	@Test
	public void physicianBg5ReadingIsConfirmedAndSentForThePatient() throws Exception {
		startAndLoginPhysician(0);
		openFromMenu(EPageName.PATIENT_LIST);
		waitForPage(PatientListFragment.class);
		waitFor(() -> ((ListView) activity.findViewById(R.id.LV_patient_list)).getCount() == 2);
		clickRow(R.id.LV_patient_list, 1);
		waitForPage(HomeFragment.class);

		addAutofocusCamera();
		application().setBg5Code("BG5-0A1B2C");
		openArea(EParameterClass.GLYCEMIA, "ihealth_bg5", BG5Fragment.class);
		// Declining the new-code question keeps the preset strip code.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		BG5_Driver.give(MAC, 0, 180);
		click(R.id.B_instr_glyc_bg5_discover);
		waitFor(this::dialogShown);
		measureDialogOk("180");
		confirmDialog(activity.getString(R.string.patient_confirm_msg).replace("[%patName]", "Marco Verdi"));
		waitFor(() -> activity.getString(R.string.connected_reg).equals(ShadowToast.getTextOfLatestToast()));
		JsonNode m = readPortalData().path("measures").get(0);
		assertEquals(asList("medico1", "marco.verdi@mail.example", "180"), asList(m.path("userId").asText(), m.path("pamail").asText(),
				m.path("misura").path("Misura").path("glicemia").asText()));
		assertEquals(0, new GlycemiaDataSource(activity).getAllRecords("marco.verdi@mail.example").size());
	}

	/** The glycemia dialog shows the value; insulin and after the meal are picked, then OK */
	private void measureDialogOk(String value) throws Exception {
		assertEquals(value, dialogText(R.id.TV_glyc_value));
		Dialog d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.S_glyc_med)).setSelection(1);
		((Spinner) d.findViewById(R.id.S_glyc_meal)).setSelection(2);
		// OK must take the app to the glycemia list. The tests then find the chosen spinner
		// entries in the sent measure as Insulina and Dopo il pasto.
		d.findViewById(R.id.B_dialog_glyc_ok).performClick();
		waitForPage(GlycemiaListFragment.class);
	}

	/** The distinct values a field shows, in their order, until the condition holds */
	private List<String> watch(int id, Callable<Boolean> until) throws Exception {
		List<String> seen = new ArrayList<>();
		waitFor(() -> {
			String t = text(id).trim();
			// A value is kept only while the field is visible and not blank, and only when it
			// differs from the last one kept. A value seen on many polls is kept once, but one
			// that returns after another value is kept again.
			if (activity.findViewById(id).isShown() && !t.isEmpty() && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(t)))
				seen.add(t);
			// The condition is checked after the sample, so the poll that ends the wait still
			// records what the field shows.
			return until.call();
		});
		return seen;
	}

	private boolean shown(int id) {
		View v = activity.findViewById(id);
		// Returns false for a view missing from the current page, so a check can run before the
		// page is built.
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	private boolean dialogShown() {
		Dialog d = ShadowDialog.getLatestDialog();
		// AlertDialogs, such as confirmations and code prompts, are left out, so only the measure
		// dialogs count.
		return d != null && d.isShowing() && !(d instanceof AlertDialog);
	}

	/**
	 * Fills the driver's data class with the fields the tests vary; the live and totals builders
	 * below do the same.
	 */
	private static BG5_Driver.OfflineData stored(int value, String date) {
		BG5_Driver.OfflineData o = new BG5_Driver.OfflineData();
		o.val = value;
		o.date = date;
		return o;
	}

	private static PO3_Driver.RealTimeData live(String spo2, String rate, String pi) {
		PO3_Driver.RealTimeData d = new PO3_Driver.RealTimeData();
		d.bloodOxygen = spo2;
		d.pulseRate = rate;
		d.pi = pi;
		return d;
	}

	private static AM3S_Driver.ActivityData totals(String steps, String calorie, String distance) {
		AM3S_Driver.ActivityData d = new AM3S_Driver.ActivityData();
		d.steps = steps;
		d.calorie = calorie;
		d.distance = distance;
		return d;
	}

	/** Waits until the patient has n unsent records of the area (the instrument's stored readings); returns them */
	private <T extends _BaseRecord> List<T> imported(_BaseDataSource<T> ds, int n) throws Exception {
		// Reads the records again after the wait, so the caller gets the list that met the count.
		// With n = 0 it waits until every record is sent.
		waitFor(() -> ds.getAllUnsentRecords(PATIENT_MAIL).size() == n);
		return ds.getAllUnsentRecords(PATIENT_MAIL);
	}
}
