package it.torvaren.android.hkhealth.core.interfaces;

import it.torvaren.android.hkhealth.core.parameters.ParameterID;

public interface IMeasureUnitSelectListener {
    /**
     * positionInList is the picked row; unitId identifies the chosen unit.
     */
    void onMeasureUnitSelected(ParameterID parameterId, String unit, int unitId, int positionInList);
}
