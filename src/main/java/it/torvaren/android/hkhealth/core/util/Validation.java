/*
 * Static helpers that check the text of an EditText, show an Italian error message on the field
 * when a check fails, and return whether it passed.
 */
package it.torvaren.android.hkhealth.core.util;

import android.widget.EditText;

import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class Validation {
	private static final String EMAIL_MSG = "Indirizzo e-mail non valido";

	private static final String PHONE_MSG = "Numero di cellulare non valido nel formato ###-#######";

	private static final String REQUIRED_MSG = "Campo obbligatorio";

	private static final String NOMATCH_MSG = "I dati non coincidono";

	private static final String NOVALIDCF_MSG = "Codice fiscale non valido";

	// email regular expression
	private static final String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

	// phone number regular expression
	private static final String PHONE_REGEX = "\\d{3}-\\d{7}";

	public static boolean isEmailAddress(EditText editText, boolean required) {
		return isValid(editText, EMAIL_REGEX, EMAIL_MSG, required);
	}

	/**
	 * The phone number must match the whole pattern, three digits, a dash, then seven digits, as
	 * in "333-1234567"; a number without the dash fails.
	 */
	public static boolean isPhoneNumber(EditText editText, boolean required) {
		return isValid(editText, PHONE_REGEX, PHONE_MSG, required);
	}

	/**
	 * When required is false this returns true without testing the pattern, so an optional field
	 * passes whatever it holds. When required is true, blank text fails with the required message
	 * from hasText, and otherwise the trimmed text must match the whole regex.
	 */
	public static boolean isValid(EditText editText, String regex,
			String errMsg, boolean required) {
		String text = editText.getText().toString().trim();
		editText.setError(null);

		// text required and editText is blank, so return false
		if ((required) && (!hasText(editText)))
			return false;

		// pattern doesn't match so returning false
		if (required && !Pattern.matches(regex, text)) {
			editText.setError(errMsg);
			return false;

		}

		return true;
	}

	public static boolean hasText(EditText editText) {

		String text = editText.getText().toString().trim();
		editText.setError(null);

		// length 0 means there is no text
		if (text.length() == 0) {
			editText.setError(REQUIRED_MSG);
			return false;
		}

		return true;
	}

	/**
	 * The texts are compared untrimmed and the old errors are not cleared, so on a match any
	 * earlier error stays shown.
	 */
	public static boolean match(EditText et1, EditText et2) {
		String t1 = et1.getText().toString();
		String t2 = et2.getText().toString();
		
		if (! t1.equals(t2)) {
			et1.setError(NOMATCH_MSG);
			et2.setError(NOMATCH_MSG);
			return false;
		}

		return true;
	}

	/**
	 * The check itself is done by ValidationCF on the trimmed text; on success the field's
	 * existing error is left as it is.
	 */
	public static boolean isValidCF(EditText elCf) {
		String cf =  elCf.getText().toString().trim();
		ValidationCF vCF = new ValidationCF(cf);
		if (vCF.controllaCorrettezza()) {
			return true;
		} else {
			elCf.setError(NOVALIDCF_MSG);
			return false;
		}
	}
}
