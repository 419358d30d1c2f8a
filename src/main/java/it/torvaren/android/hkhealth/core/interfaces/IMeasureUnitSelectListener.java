package it.torvaren.android.hkhealth.core.interfaces;

import it.torvaren.android.hkhealth.core.parameters.ParameterID;

public interface IMeasureUnitSelectListener {
    /**
     * maxInt and maxDec are the chosen unit's limits on integer and decimal digits.
     */
    void onMeasureUnitSelected(ParameterID parameterId, String unit, int maxInt, int maxDec);
}
