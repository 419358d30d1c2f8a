package it.torvaren.android.hkhealth.core.enums;

/**
 * Enumeration per la definizione delle costanti statiche utilizzate
 * per identificare il tipo di dialog per il quale e' stato attivato l'evento di onCancel
 * 
 */
public enum EProgressDialogCancelTag {    
    /**
     * Only the AM3, PO3 and TRANSTEK_LS805B devices have search, sync or scan tags.
     */
    TAG_LOGIN,
    TAG_GET_PATIENT_LIST,
    TAG_AM3_SEARCH,
    TAG_AM3_SYNC,
    TAG_PO3_SEARCH,
    
    TAG_TRANSTEK_LS805B_SCAN
}
