package it.torvaren.android.hkhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.zxing.BarcodeFormat;

import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.ui.login.LoginFragment;
import it.torvaren.android.hkhealth.ui.login.Registration1Fragment;
import it.torvaren.android.hkhealth.ui.login.Registration2Fragment;
import it.torvaren.android.hkhealth.ui.settings.portal.SettingsPortalFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 4, jobs 1 to 3: a new patient registers (Registration1), names the physician (Registration2);
 * a code read by the camera fills the fiscal code (decoded into gender, birth date and city) or the portal address.
 */
public class RegistrationTest extends AppTestBase {

	private void openRegistration() throws Exception {
		startPortal();
		start();
		waitForPage(LoginFragment.class);
		click(R.id.B_login_reg);
		waitForPage(Registration1Fragment.class);
	}

	/**
	 * Types a prefix in the city field and picks name among the suggestions, as the keyboard's completion does.
	 * Robolectric reports the window as not shown, so the platform never opens the list by itself: it is opened here.
	 */
	private void pickCity(final String prefix, String name) throws Exception {
		final AutoCompleteTextView city = (AutoCompleteTextView) activity.findViewById(R.id.ET_reg1_city);
		type(R.id.ET_reg1_city, prefix);
		waitFor(() -> city.getAdapter().getCount() < 100 && city.getAdapter().getItem(0).toString().startsWith(prefix.toUpperCase()));
		city.showDropDown();
		for (int i = 0; i < city.getAdapter().getCount(); i++)
			if (city.getAdapter().getItem(i).equals(name))
				city.onCommitCompletion(new CompletionInfo(i, i, name));
		idle(100);
		assertEquals(name, text(R.id.ET_reg1_city));
	}

	/** Fills Registration1 with a patient whose e-mail and phone are typed twice alike, and ticks the confirmation. */
	private void fillPatient(String cf, String email, String city) throws Exception {
		type(R.id.ET_reg1_nome, "Mario");
		type(R.id.ET_reg1_cognome, "Rossi");
		type(R.id.ET_reg1_cf, cf);
		type(R.id.ET_reg1_email, email);
		type(R.id.ET_reg1_email2, email);
		type(R.id.ET_reg1_telefono, "3331234567");
		type(R.id.ET_reg1_telefono2, "3331234567");
		pickCity(city.substring(0, 3), city);
		if (!((CheckBox) activity.findViewById(R.id.CB_reg1_confirm)).isChecked())
			click(R.id.CB_reg1_confirm);
	}

	private String confirmForToast(int buttonId) throws Exception {
		ShadowToast.reset();
		click(buttonId);
		return waitForToast();
	}

	private String error(int id) {
		return String.valueOf(((EditText) activity.findViewById(id)).getError());
	}

	@Test
	public void patientRegistersThenPhysician() throws Exception {
		openRegistration();
		fillPatient("RSSMRA80A01H501X", "mario.rossi@mail.example", "ROMA");

		// refused before anything is sent: wrong control character, e-mail then phone typed twice differently
		click(R.id.B_reg1_confirm);
		assertEquals("Codice fiscale non valido", error(R.id.ET_reg1_cf));
		type(R.id.ET_reg1_cf, "RSSMRA80A01H501U");
		type(R.id.ET_reg1_email2, "mario.rosi@mail.example");
		click(R.id.B_reg1_confirm);
		assertEquals("I dati non coincidono", error(R.id.ET_reg1_email2));
		type(R.id.ET_reg1_email2, "mario.rossi@mail.example");
		type(R.id.ET_reg1_telefono2, "3331234566");
		click(R.id.B_reg1_confirm);
		assertEquals("I dati non coincidono", error(R.id.ET_reg1_telefono2));
		assertEquals(0, readPortalData().path("registrations").size());

		type(R.id.ET_reg1_telefono2, "3331234567");
		click(R.id.B_reg1_confirm);
		confirmDialog(R.string.reg_ok);
		JsonNode reg = readPortalData().path("registrations").get(0);
		assertEquals("ROMA", reg.path("paCity").asText());
		assertEquals("RSSMRA80A01H501U", reg.path("paFiscale").asText());

		waitForPage(Registration2Fragment.class);
		type(R.id.ET_reg2_medico, "medico1@ospedale.example");
		click(R.id.B_reg2_confirm);
		waitForPage(LoginFragment.class);
		assertEquals("medico1@ospedale.example", readPortalData().path("registrations").get(0).path("paMedMail").asText());
		assertEquals("Rossi", readPortalData().path("patients").path("U01").get(2).path("paLname").asText());
		assertNull(application().getRegPatient());
	}

	@Test
	public void portalRefusalsShowTheirMessages() throws Exception {
		openRegistration();
		fillPatient("RSSMRA80A01H501U", "anna.bianchi@mail.example", "ROMA");
		assertEquals(activity.getString(R.string.hk_error_022), confirmForToast(R.id.B_reg1_confirm));
		assertTrue(activity.findViewById(R.id.ET_reg1_email).hasFocus());
		fillPatient("BNCNNA60C52H501X", "mario.rossi@mail.example", "ROMA");
		assertEquals(activity.getString(R.string.hk_error_019), confirmForToast(R.id.B_reg1_confirm));
		fillPatient("RSSMRA80A01H501U", "mario.rossi@mail.example", "ABANO TERME");
		assertEquals(activity.getString(R.string.hk_error_018), confirmForToast(R.id.B_reg1_confirm));
		assertTrue(activity.findViewById(R.id.ET_reg1_city).hasFocus());
		assertEquals(0, readPortalData().path("registrations").size());

		// registered; then the physician: ambiguous, then unknown
		pickCity("Mil", "MILANO");
		click(R.id.B_reg1_confirm);
		confirmDialog(R.string.reg_ok);
		waitForPage(Registration2Fragment.class);
		type(R.id.ET_reg2_medico, "rossi@ospedale.example");
		assertEquals(activity.getString(R.string.hk_error_024), confirmForToast(R.id.B_reg2_confirm));
		type(R.id.ET_reg2_medico, "bianchi@ospedale.example");
		assertEquals(activity.getString(R.string.hk_error_023), confirmForToast(R.id.B_reg2_confirm));
		assertTrue(page() instanceof Registration2Fragment);
	}

	@Test
	public void fiscalCodeScannedFillsTheFields() throws Exception {
		addAutofocusCamera();
		openRegistration();
		type(R.id.ET_reg1_nome, "Laura");
		pickCity("Rom", "ROMA");
		// the health card's Code 39: a woman (day 52 = 12 + 40) born 12/07/1985 in Abano Terme, the first line of comuni
		scanFiscalCode("VRDLRA85L52A001O", BarcodeFormat.CODE_39);
		assertEquals("VRDLRA85L52A001O", text(R.id.ET_reg1_cf));
		assertTrue(((RadioButton) activity.findViewById(R.id.RB_reg1_female)).isChecked());
		assertEquals("12/07/1985", text(R.id.ET_reg1_birthdate));
		assertEquals("ABANO TERME", text(R.id.ET_reg1_city));
		assertEquals("Laura", text(R.id.ET_reg1_nome));

		// a man born in Milan, as a QR code
		scanFiscalCode("VRDMRC55L05F205K", BarcodeFormat.QR_CODE);
		assertTrue(((RadioButton) activity.findViewById(R.id.RB_reg1_male)).isChecked());
		assertEquals("05/07/1955", text(R.id.ET_reg1_birthdate));
		assertEquals("MILANO", text(R.id.ET_reg1_city));

		// a code too short to decode is only copied
		scanFiscalCode("VRDMRC55L", BarcodeFormat.QR_CODE);
		assertEquals("VRDMRC55L", text(R.id.ET_reg1_cf));
		assertEquals("05/07/1955", text(R.id.ET_reg1_birthdate));
	}

	/** Taps the fiscal code's scan button, confirms its help and shows the code to the camera. */
	private void scanFiscalCode(String code, BarcodeFormat format) throws Exception {
		click(R.id.B_reg1_cf_help);
		confirmDialog(R.string.reg_cf_help);
		showToCamera(code, format);
		waitForPage(Registration1Fragment.class);
	}

	@Test
	public void portalAddressScannedThenSaved() throws Exception {
		start();
		openFromMenu(EPageName.SETTINGS_PORTAL);
		waitForPage(SettingsPortalFragment.class);
		click(R.id.IB_settings_portal);
		showToCamera("http://127.0.0.1:8089", BarcodeFormat.QR_CODE);
		waitForPage(SettingsPortalFragment.class);
		assertEquals("http://127.0.0.1:8089", text(R.id.ET_settings_portal));
		type(R.id.ET_settings_portal, text(R.id.ET_settings_portal));
		click(R.id.B_settings_portal);
		assertEquals("127.0.0.1:8089", application().getPortalAddress());
	}
}
