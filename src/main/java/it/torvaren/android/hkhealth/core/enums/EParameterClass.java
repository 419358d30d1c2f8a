package it.torvaren.android.hkhealth.core.enums;

/**
 * Classe enumeration per la definizione 
 * delle costanti per la gestione dei parametri biologici.
 *
 */
public enum EParameterClass {
    /**
     * Each value has its own *_active and instr_* column in user_settings.
     */
    GLYCEMIA,
    PRESSURE,
    WEIGHT,
    ECG,
    TRACKER,
    PULSOX,
    ABI
}
