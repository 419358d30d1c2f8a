package it.torvaren.android.hkhealth.core.enums;

/**
 * Classe di enumeration per la definizione 
 * delle costanti usate per indicare la modalita'
 * con cui l'applicazione e' accessibile (paziente o medico).
 *
 */
public enum EModality {
    /**
     * UNDEF comes last here, unlike in EGender, so its ordinal is 2.
     */
    PATIENT,
    PHYSICIAN,
    UNDEF
}
