/*
 * Holds one instrument row: icon resource, display text, instrument code and required capability
 * value. There are no setters, so the values stay as given to the constructor.
 * InstrumentsListAdapter draws the row, and the settings fragments read it back when it is
 * clicked.
 */
package it.torvaren.android.hkhealth.ui.settings.instr;

/**
 * Custom object to display items in a {@link InstrumentsListAdapter} class
 *
 */
public class InstrumentItem {
    private int iconResource;
    /**
     * Holds the finished text that goes straight into the row's TextView. It is not a resource id.
     */
    private String textResource;
    private String instrCode;
    private int requiredCapabilities;


    public InstrumentItem(int iconRes, String textRes, String instrCode, int requiredCapabilities) {
        this.iconResource = iconRes;
        this.textResource = textRes;
        this.instrCode = instrCode;
        this.requiredCapabilities=requiredCapabilities;
    }

    public int getIconResource() {
        return iconResource;
    }

    public String getTextResource() {
        return textResource;
    }

    public String getInstrCode() {
        return instrCode;
    }

    public int getRequiredCapabilities() {
        return requiredCapabilities;
    }
}
