package it.torvaren.android.hkhealth.core.enums;

/**
 * Enumeration per la definizione delle costanti usate per identificare
 * il tipo di utente connesso.
 */
public enum EUserType {
    /**
     * PHYSICIAN comes first here but second in EModality, so the ordinals differ.
     */
    PHYSICIAN,
    PATIENT
}
