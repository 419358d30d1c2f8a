package it.torvaren.android.hkhealth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.torvaren.android.hkhealth.core.util.ValidationCF;

import org.junit.Test;

/** Issue 4: the fiscal code check Registration1 runs before anything is sent. */
public class ValidationCFTest {

	private static boolean ok(String cf) {
		return new ValidationCF(cf).controllaCorrettezza();
	}

	@Test
	public void validCodesPassAsTyped() {
		assertTrue(ok("RSSMRA80A01H501U"));
		assertTrue(ok("VRDLRA85L52A001O"));
		assertTrue(ok("rssmra80a01h501u"));
	}

	@Test
	public void wrongControlCharacterFails() {
		assertFalse(ok("RSSMRA80A01H501X"));
		assertFalse(ok("VRDLRA85L52A001P"));
	}

	/** Each has the control character its first 15 characters give, so only the class or the length is wrong. */
	@Test
	public void wrongClassesOrLengthFail() {
		assertFalse(ok("RSSMRA80Z01H501Q")); // Z is no month
		assertFalse(ok("RSSMRA8OA01H501I")); // O stands for no digit
		assertFalse(ok("RSSMRA80A01H5O1I"));
		assertFalse(ok("RSS1RA80A01H501J")); // digit among the name letters
		assertFalse(ok("RSSMRA80A01H501"));
		assertFalse(ok("RSSMRA80A01H501UU"));
		assertFalse(ok(""));
		assertFalse(ok(null));
	}

	/** Omocodia: digits replaced from the right by L M N P Q R S T U V, with the control character recomputed. */
	@Test
	public void omocodicCodesPass() {
		assertTrue(ok("RSSMRA80A01H50MM"));
		assertTrue(ok("VRDLRA85L52A00MG"));
		assertTrue(ok("RSSMRAULALMHRLMD"));
		assertFalse(ok("RSSMRA80A01H50MU"));
	}
}
