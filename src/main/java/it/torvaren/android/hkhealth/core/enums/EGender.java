package it.torvaren.android.hkhealth.core.enums;

/**
 * Enumeration di valori per la descrizione del genere
 */
public enum EGender {
    /**
     * UNDEFINED comes first, so it holds ordinal 0.
     */
    UNDEFINED,
    MALE,
    FEMALE
}
