package it.torvaren.android.hkhealth.core.util;

/**
 * Controllo formale del codice fiscale: 16 caratteri nelle classi previste (con omocodia) e
 * carattere di controllo.
 */
public class ValidationCF {

	private static final String PATTERN = "[A-Z]{6}[0-9LMNP-V]{2}[ABCDEHLMPRST][0-9LMNP-V]{2}[A-Z][0-9LMNP-V]{3}[A-Z]";
	// Valori dei caratteri in posizione dispari (1a, 3a, ...) per 0-9 e A-Z
	private static final int[] ODD = { 1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4, 18, 20, 11, 3, 6, 8, 12, 14, 16, 10, 22, 25, 24, 23 };

	private String cf;

	public ValidationCF(String cf) {
		this.cf = cf == null ? "" : cf.toUpperCase();
	}

	public boolean controllaCorrettezza() {
		if (!cf.matches(PATTERN))
			return false;

		int sum = 0;
		for (int i = 0; i < 15; i++) {
			char c = cf.charAt(i);
			int v = Character.isDigit(c) ? c - '0' : c - 'A';
			sum += (i % 2 == 0) ? ODD[v] : v;
		}
		return cf.charAt(15) == 'A' + sum % 26;
	}
}
