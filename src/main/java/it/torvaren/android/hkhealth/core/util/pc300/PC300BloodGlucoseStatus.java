package it.torvaren.android.hkhealth.core.util.pc300;

/**
 * Enumeration describing the glucose range
 */
public enum PC300BloodGlucoseStatus {
	NORMAL,
	LOW,
	HIGH,
	/**
	 * UNDEFINED covers status bit value 3, which the parser maps to none of the other constants.
	 */
	UNDEFINED
}
