/*
 * Lists the user's activity levels, each carrying a numeric code plus string resource ids for its
 * display name and description. The codes are 0, 2 and 3, so for the last two levels
 * getLevelCode() differs from the ordinal.
 */
package it.torvaren.android.hkhealth.core.enums;

import it.torvaren.android.hkhealth.R;

/**
 * Enumeration di valori per la descrizione del livello di attività dell'utente
 */
public enum EActivityLevel {
    SEDENTARY( 0, R.string.al_sed_name, R.string.al_sed_descr ),
    /**
     * Code 2 while its ordinal is 1; code 1 belongs to no constant.
     */
    MODERATE_ACTIVITY( 2, R.string.al_ma_name, R.string.al_ma_descr ),
    VERY_ACTIVE( 3, R.string.al_va_name, R.string.al_va_descr );

    private final int levelCode;
    private final int name_id;
    private final int descr_id;

    private EActivityLevel( int code, int name_id, int descr_id ) {
        levelCode = code;
        this.name_id = name_id;
        this.descr_id = descr_id;
    }

    public int getLevelCode() {
        return levelCode;
    }

    public int getNameResId() {
        return name_id;
    }

    public int getDescriptionResId() {
        return descr_id;
    }

}
