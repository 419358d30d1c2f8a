package it.torvaren.android.hkhealth;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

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
import it.torvaren.android.hkhealth.ui.login.LoginFragment;
import it.torvaren.android.hkhealth.ui.patientlist.PatientListFragment;
import it.torvaren.android.hkhealth.ui.pressure.ihealthbp5.BP5Fragment;
import it.torvaren.android.hkhealth.ui.pressure.ihealthcardiolab.CardiolabPressFragment;
import it.torvaren.android.hkhealth.ui.pulsox.ihealthpo3.PO3Fragment;
import it.torvaren.android.hkhealth.ui.scan.ScanFragment;
import it.torvaren.android.hkhealth.ui.track.ihealtham3.AM3SFragment;
import it.torvaren.android.hkhealth.ui.weight.ihealthhs3.HS3Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 9: the iHealth instrument pages, each playing a stand-in device given by the run. */
public class DeviceTest extends AppTestBase {

	private static final String MAIL = "anna.bianchi@mail.example", MAC = "8C:DE:52:00:00:01";
	// Icons of the Home page (HomeFragment's view ids)
	private static final int GLYC = 0, PRESS = 1, WEIGHT = 2, TRACK = 4, PULSOX = 5, ABI = 6;

	@Test
	public void bp5IsFoundMeasuresAndTheResultIsSent() throws Exception {
		patient();
		open(EParameterClass.PRESSURE, "ihealth_bp5", PRESS, BP5Fragment.class);
		click(R.id.B_instr_press_bp5_discover);
		waitFor(() -> "Nessun dispositivo trovato".equals(ShadowToast.getTextOfLatestToast()));
		BP5_Driver.give(MAC, 80, 0, 60, 110, 160, 120, 80, 72);
		click(R.id.B_instr_press_bp5_discover);
		waitFor(() -> shown(R.id.B_instr_press_bp5_start));
		assertEquals("Trovato dispositivo BP5: " + MAC, ShadowToast.getTextOfLatestToast());
		assertEquals("80%", text(R.id.TV_instr_press_bp5_batt));

		click(R.id.B_instr_press_bp5_start);
		assertEquals(asList("60", "110", "160"), watch(R.id.TV_instr_press_bp5_value, this::dialogShown));
		assertEquals(asList("120", "80", "72"), asList(inDialog(R.id.TV_press_sist), inDialog(R.id.TV_press_diast), inDialog(R.id.TV_press_freq)));
		JsonNode m = sent(new PressureDataSource(activity), "/RegPressione");
		assertEquals(asList("120", "80", "72", "BP5"), asList(m.path("sistolica").asText(), m.path("diastolica").asText(),
				m.path("frequenza").asText(), m.path("strumento").asText()));
	}

	@Test
	public void bp5ErrorShowsItsMessageAndStopEndsTheMeasure() throws Exception {
		patient();
		open(EParameterClass.PRESSURE, "ihealth_bp5", PRESS, BP5Fragment.class);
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
		click(R.id.B_instr_press_bp5_stop);
		idle(2000);
		assertEquals("", text(R.id.TV_instr_press_bp5_value).trim());
		assertTrue(activity.findViewById(R.id.B_instr_press_bp5_start).isEnabled());
		assertFalse(dialogShown());
		assertEquals(0, new PressureDataSource(activity).getAllRecords(MAIL).size());
	}

	@Test
	public void cardiolabCombinesArmAndLegIntoAbiAndMeasuresPressure() throws Exception {
		patient();
		open(EParameterClass.ABI, "ihealth_cardiolab", ABI, CardiolabFragment.class);
		ABI_Driver.give(MAC, 90, 70, 0, new int[] { 80, 150, 120, 80, 70 }, new int[] { 90, 170, 130, 80, 70 });
		click(R.id.B_instr_abi_cardiolab_discover);
		waitFor(() -> text(R.id.TV_instr_abi_cardiolab_batt_lower).endsWith("70 %"));
		assertEquals(activity.getString(R.string.arm) + "90 %", text(R.id.TV_instr_abi_cardiolab_batt_upper));
		click(R.id.B_instr_abi_cardiolab_start);
		assertEquals(asList("90", "170"), watch(R.id.TV_instr_abi_cardiolab_value_leg, this::dialogShown));
		assertEquals(asList("120", "80", "130", "80", "1.08", "50", "101", "85", "6.0"), asList(inDialog(R.id.TV_abi_sist_arm),
				inDialog(R.id.TV_abi_diast_arm), inDialog(R.id.TV_abi_sist_leg), inDialog(R.id.TV_abi_diast_leg), inDialog(R.id.TV_abi_abi),
				inDialog(R.id.TV_abi_pp), inDialog(R.id.TV_abi_map), inDialog(R.id.TV_abi_vs), inDialog(R.id.TV_abi_co)));
		JsonNode m = sent(new AbiDataSource(activity), "/RegCardioLab");
		assertEquals(asList("120", "130", "1.08", "101", "6.0"), asList(m.path("sistbraccio").asText(), m.path("sistcaviglia").asText(),
				m.path("abi").asText(), m.path("map").asText(), m.path("co").asText()));

		// the same instrument as the pressure meter: the arm only
		open(EParameterClass.PRESSURE, "ihealth_cardiolab_press", PRESS, CardiolabPressFragment.class);
		ABI_Driver.give(MAC, 90, 70, 0, new int[] { 80, 150, 125, 85, 66 }, null);
		click(R.id.B_instr_abi_cardiolab_discover);
		waitFor(() -> shown(R.id.B_instr_abi_cardiolab_start));
		click(R.id.B_instr_abi_cardiolab_start);
		waitFor(this::dialogShown);
		m = sent(new PressureDataSource(activity), "/RegPressione");
		assertEquals(asList("125", "85", "66"), asList(m.path("sistolica").asText(), m.path("diastolica").asText(), m.path("frequenza").asText()));
	}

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

	@Test
	public void bg5ReadsTheStripCodeMeasuresAndImportsTheMeterReadings() throws Exception {
		patient();
		camera();
		open(EParameterClass.GLYCEMIA, "ihealth_bg5", GLYC, BG5Fragment.class);
		assertEquals(activity.getString(R.string.bg1_get_code), text(R.id.TV_instr_glyc_bg5));
		click(R.id.B_instr_glyc_bg5_scan);
		showToCamera("BG5-0A1B2C");
		waitForPage(BG5Fragment.class);
		assertEquals("BG5-0A1B2C", HKApplication.getInstance().getBg5Code());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.IV_instr_glyc_bg5_code).getVisibility());

		BG5_Driver.give(MAC, 0, 105, stored(98, "2025-01-05 08:30"), stored(143, "2025-01-06 13:10"));
		click(R.id.B_instr_glyc_bg5_discover);
		assertEquals(asList(activity.getString(R.string.discovering), activity.getString(R.string.insert_strip), activity.getString(R.string.get_blood),
				activity.getString(R.string.measuring)), watch(R.id.TV_instr_glyc_bg5, this::dialogShown));
		measureDialogOk("105");
		JsonNode m = sent(new GlycemiaDataSource(activity), "/RegGlicemia");
		assertEquals(asList("105", "Insulina", "Dopo il pasto", "BG5"), asList(m.path("glicemia").asText(), m.path("medicina").asText(),
				m.path("pasto").asText(), m.path("strumento").asText()));

		List<String> stored = new ArrayList<>();
		for (Glycemia g : imported(new GlycemiaDataSource(activity), 2))
			stored.add(g.getValue() + " " + g.getDateMis());
		assertTrue(stored.toString(), stored.containsAll(asList("98 05/01/2025 08:30", "143 06/01/2025 13:10")));
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Salvate"));
		assertEquals(activity.getString(R.string.offline_multi_data_saved).replace("[nrec]", "2"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bg5WithoutTheStripCodeAsksForIt() throws Exception {
		patient();
		camera();
		HKApplication.getInstance().setBg5Code("OLD-CODE");
		open(EParameterClass.GLYCEMIA, "ihealth_bg5", GLYC, BG5Fragment.class);
		// a code is kept: read a new one? No
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(100);
		BG5_Driver.give(MAC, 11, 0);
		click(R.id.B_instr_glyc_bg5_discover);
		waitFor(() -> shown(R.id.B_instr_glyc_bg5_scan));
		assertEquals("Errore: Strip code missing", ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.bg1_get_code), text(R.id.TV_instr_glyc_bg5));
		click(R.id.B_instr_glyc_bg5_scan);
		showToCamera("BG5-NEW");
		waitForPage(BG5Fragment.class);
		assertEquals("BG5-NEW", HKApplication.getInstance().getBg5Code());
		assertEquals(activity.getString(R.string.start_search_text), text(R.id.TV_instr_glyc_bg5));
	}

	@Test
	public void bg1ReadsTheStripCodeAndMeasuresWhenPlugged() throws Exception {
		patient();
		camera();
		open(EParameterClass.GLYCEMIA, "ihealth_bg1", GLYC, BG1Fragment.class);
		assertEquals(activity.getString(R.string.bg1_get_code), text(R.id.TV_instr_glyc_bg1));
		BG1_Driver.give(0, 98);
		click(R.id.B_instr_glyc_bg1_scan);
		showToCamera("BG1-77F0");
		waitForPage(BG1Fragment.class);
		assertEquals("BG1-77F0", HKApplication.getInstance().getBg1Code());
		assertEquals(asList(activity.getString(R.string.bg1_connect), activity.getString(R.string.insert_strip), activity.getString(R.string.get_blood),
				activity.getString(R.string.measuring), activity.getString(R.string.bg1_power_off)), watch(R.id.TV_instr_glyc_bg1, this::dialogShown));
		measureDialogOk("98");
		JsonNode m = sent(new GlycemiaDataSource(activity), "/RegGlicemia");
		assertEquals(asList("98", "Insulina", "Dopo il pasto", "BG1"), asList(m.path("glicemia").asText(), m.path("medicina").asText(),
				m.path("pasto").asText(), m.path("strumento").asText()));
	}

	@Test
	public void po3ShowsTheLiveReadingTakesItAndImportsTheHistory() throws Exception {
		patient();
		open(EParameterClass.PULSOX, "ihealth_po3", PULSOX, PO3Fragment.class);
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
		assertEquals(asList("98", "72"), asList(inDialog(R.id.TV_pulsox_sat), inDialog(R.id.TV_pulsox_freq)));
		JsonNode m = sent(new PulsoxDataSource(activity), "/RegOssimetria");
		assertEquals(asList("98", "72", "4.3"), asList(m.path("saturazione").asText(), m.path("frequenza").asText(), m.path("perfusione").asText()));
		Pulsox p = imported(new PulsoxDataSource(activity), 1).get(0);
		assertEquals("95 80 3.2 05/01/2025 22:15", p.getValueSat() + " " + p.getValueFreq() + " " + p.getValuePi() + " " + p.getDateMis());
	}

	@Test
	public void hs3WeighingShowsTheBmiIsSentAndStoredWeighingsImported() throws Exception {
		patient();
		open(EParameterClass.WEIGHT, "ihealth_hs3", WEIGHT, HS3Fragment.class);
		HS3_Driver.Result r = new HS3_Driver.Result();
		r.weight = "63.1";
		r.date = "2025-01-04 07:05:40";
		HS3_Driver.give(MAC, 0, "62.5", r);
		click(R.id.B_instr_weight_hs3_discover);
		waitFor(this::dialogShown);
		assertEquals(asList("62.5", "23.0"), asList(inDialog(R.id.TV_weight_value), inDialog(R.id.TV_weight_bmi)));
		JsonNode m = sent(new WeightDataSource(activity), "/RegPeso");
		assertEquals(asList("62.5", "23.0", "HS3"), asList(m.path("peso").asText(), m.path("bmi").asText(), m.path("strumento").asText()));
		Weight w = imported(new WeightDataSource(activity), 1).get(0);
		assertEquals("63.1 04/01/2025 07:05", w.getValue() + " " + w.getDateMis());
	}

	@Test
	public void am3sPairsSyncsStoresTrackingAndTheResendSendsIt() throws Exception {
		patient();
		open(EParameterClass.TRACKER, "ihealth_am3s", TRACK, AM3SFragment.class);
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

		click(R.id.B_instr_track_am3s_sync);
		waitFor(this::dialogShown);
		assertEquals(asList("3200", "150", "2.3"), asList(inDialog(R.id.TV_track_value_steps), inDialog(R.id.TV_track_value_cal), inDialog(R.id.TV_track_value_dist)));
		TrackingDataSource ds = new TrackingDataSource(activity);
		assertEquals(3, imported(ds, 3).size());

		ShadowDialog.getLatestDialog().dismiss();
		controller.pause().resume();
		imported(ds, 0);
		List<String> sent = new ArrayList<>();
		for (JsonNode m : new ObjectMapper().readTree(portalData).path("measures"))
			if (m.path("path").asText().equals("/RegTracker"))
				sent.add(m.path("misura").path("type").asText() + " " + m.path("misura").path("DatiSleep").path("sltim").asText()
						+ m.path("misura").path("DatiActivity").path("passi").asText());
		assertTrue(sent.toString(), sent.containsAll(asList("S 420", "A 9500", "A 3200")));
	}

	@Test
	public void physicianBg5ReadingIsConfirmedAndSentForThePatient() throws Exception {
		startPortal();
		start();
		waitForPage(LoginFragment.class);
		type(R.id.ET_login_id, "medico1");
		type(R.id.ET_login_pw, "medico1pw");
		click(R.id.B_login);
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.B_unit_select_confirm).performClick();
		waitFor(() -> HKApplication.getInstance().getUser_2() != null);
		openFromMenu(EPageName.PATIENT_LIST);
		waitForPage(PatientListFragment.class);
		ListView list = (ListView) activity.findViewById(R.id.LV_patient_list);
		waitFor(() -> list.getCount() == 2);
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		waitForPage(HomeFragment.class);

		camera();
		HKApplication.getInstance().setBg5Code("BG5-0A1B2C");
		open(EParameterClass.GLYCEMIA, "ihealth_bg5", GLYC, BG5Fragment.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		BG5_Driver.give(MAC, 0, 180);
		click(R.id.B_instr_glyc_bg5_discover);
		waitFor(this::dialogShown);
		measureDialogOk("180");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.patient_confirm_msg).replace("[%patName]", "Marco Verdi"), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> activity.getString(R.string.connected_reg).equals(ShadowToast.getTextOfLatestToast()));
		JsonNode m = new ObjectMapper().readTree(portalData).path("measures").get(0);
		assertEquals(asList("medico1", "marco.verdi@mail.example", "180"), asList(m.path("userId").asText(), m.path("pamail").asText(),
				m.path("misura").path("Misura").path("glicemia").asText()));
		assertEquals(0, new GlycemiaDataSource(activity).getAllRecords("marco.verdi@mail.example").size());
	}

	private void patient() throws Exception {
		startPortal();
		start();
		waitForPage(LoginFragment.class);
		type(R.id.ET_login_id, "paziente1");
		type(R.id.ET_login_pw, "paziente1pw");
		click(R.id.B_login);
		confirmDialog(R.string.first_time_message);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	private void camera() {
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
	}

	/** Activates the area, chooses its instrument as its settings page does and taps the area's icon on Home */
	private void open(EParameterClass area, String instrument, int homeId, Class<?> page) throws Exception {
		HKApplication.getInstance().setParamActive(area, true);
		HKApplication.getInstance().setInstrumentCode(area, instrument);
		activity.displayView(EPageName.HOME);
		waitForPage(HomeFragment.class);
		activity.findViewById(R.id.LL_home_buttons).findViewById(homeId).performClick();
		waitForPage(page);
	}

	/** Shows text as a QR code to the camera of the scan page (one NV21 preview frame) */
	private void showToCamera(String text) throws Exception {
		waitForPage(ScanFragment.class);
		Camera camera = ReflectionHelpers.getField(page(), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
		shadowOf(camera).invokePreviewCallback(frame);
		idle(100);
	}

	/** The glycemia dialog shows the value; insulin and after the meal are picked, then OK */
	private void measureDialogOk(String value) throws Exception {
		assertEquals(value, inDialog(R.id.TV_glyc_value));
		Dialog d = ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.S_glyc_med)).setSelection(1);
		((Spinner) d.findViewById(R.id.S_glyc_meal)).setSelection(2);
		d.findViewById(R.id.B_dialog_glyc_ok).performClick();
		waitForPage(GlycemiaListFragment.class);
	}

	/** The distinct values a field shows, in their order, until the condition holds */
	private List<String> watch(int id, Callable<Boolean> until) throws Exception {
		List<String> seen = new ArrayList<>();
		waitFor(() -> {
			String t = text(id).trim();
			if (activity.findViewById(id).isShown() && !t.isEmpty() && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(t)))
				seen.add(t);
			return until.call();
		});
		return seen;
	}

	private boolean shown(int id) {
		View v = activity.findViewById(id);
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	private boolean dialogShown() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && !(d instanceof AlertDialog);
	}

	private String inDialog(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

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
		waitFor(() -> ds.getAllUnsentRecords(MAIL).size() == n);
		return ds.getAllUnsentRecords(MAIL);
	}

	/** Waits until the area's one record is marked sent with the portal's date; returns the measure the stand-in stored */
	private JsonNode sent(final _BaseDataSource<?> ds, String path) throws Exception {
		waitFor(() -> ds.getAllSentRecords(MAIL).size() == 1);
		JsonNode m = null;
		for (JsonNode each : new ObjectMapper().readTree(portalData).path("measures"))
			if (each.path("path").asText().equals(path))
				m = each;
		assertEquals(m.path("received").asText(), ds.getAllSentRecords(MAIL).get(0).getDateSend());
		return m.path("misura").path("Misura");
	}
}
