package it.torvaren.android.hkhealth.core.enums;

/**
 * Classe enumeration per la definizione delle costanti
 * utilizzate per l'id degli strumenti
 */
public enum EInstruments {
    // Pressure
    BP5,
    PC300P,
    CARDIOLAB_P,
    TRANSTEK_P,
    PRESS_NONE,
    // Glycemia
    BG5,
    BG1,
    GLYC_NONE,
    // ECG
    PC300E,
    // Tracker
    AM3,
    AM3S,
    // Pulsoximeter
    OXY10,
    PO3,
    PULSOX_NONE,
    // Weight
    HS3,
    WEIGHT_NONE,
    // Others 
    CARDIOLAB,
    PC80B
}
