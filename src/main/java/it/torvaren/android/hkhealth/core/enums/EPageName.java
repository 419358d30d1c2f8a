/*
 * Names the application's pages as plain constants with no data attached. Each measured parameter
 * has a main page, a list page and one page per supported device; settings pages close the list.
 * Ordinals follow declaration order, so inserting a constant shifts the ordinals of all later
 * ones.
 */
package it.torvaren.android.hkhealth.core.enums;

/**
 * Enumeration per la definizione statica dei nomi delle pagine dell'applicazione
 */
public enum EPageName {
    INTRO,
    HOME,
    NEWS,
    LOGIN,
    LOGOUT,
    FIRST_CONF,

    REGISTRATION1,
    REGISTRATION2,

    PRESSURE,
    PRESS_LIST,
    PRESS_IHEALTH_BP5,
    PRESS_CM_PC300P,
    PRESS_IHEALTH_CARDIOLAB,
    PRESS_GIMA_TRANSTEK_LS805B,

    GLYCEMIA,
    GLYC_LIST,
    GLYC_IHEALTH_BG5,
    GLYC_IHEALTH_BG1,
    
    SCAN,
    
    ECG,
    ECG_LIST,
    ECG_CM_PC300E, 
    ECG_PC80B,

    PULSOX,
    PULSOX_LIST,
    PULSOX_GIMA_OXY10, 
    PULSOX_IHEALTH_PO3,

    WEIGHT,
    WEIGHT_LIST,
    WEIGHT_IHEALTH_HS3,
    
    TRACKER,
    TRACK_LIST, 
    TRACK_IHEALTH_AM3, 
    TRACK_IHEALTH_AM3S,
    
    ABI,
    ABI_LIST,
    ABI_IHEALTH_CARDIOLAB,

    PATIENT_LIST,

    HELP,
    INFO,
    
    SETTINGS,
    SETTINGS_AREA,
        /**
         * The deeper indentation of the settings entries is only visual; the enum stays flat and
         * carries no parent-child link.
         */
        SETTINGS_USER_DATA,
    SETTINGS_PORTAL,
        SETTINGS_MAIL_ADDR,
        SETTINGS_MAIL_CLIENT,
        SETTINGS_PRESS,
        SETTINGS_GLYC,
        SETTINGS_ECG,
        SETTINGS_PULSOX,
        SETTINGS_WEIGHT,
        SETTINGS_ABI,
        SETTINGS_TRACK,
        SETTINGS_OTHERS;       
}
