package it.torvaren.android.hkhealth.core.model;

import it.torvaren.android.hkhealth.core.enums.EInstruments;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;

/**
 * Embodies all that can be retrieved or not from an instrument, and the acquired parameters as well.
 */
public class Instrument {

    /**
     * Enumeration of the instruments.
     */
    private EInstruments instrument;

    /**
     * Enumeration of the class of the acquired parameters.
     */
    private EParameterClass type;

    /**
     * Producer resource ID.
     */
    private int producerResourceId;

    /**
     * Model.
     */
    private String model;

    /**
     * An internal code to recognize the instrument.
     */
    private String internalCode;

    /**
     * The resource ID of the instrument image.
     */
    private int imageResourceId;

    /**
     * Enumeration of the page name where to visualize this instrument.
     */
    private EPageName pageName;

    /**
     * Requested capabilities to be fully connected to the instrument.
     */
    private int requiredCapabilities;

    /**
     * Builds the information that describes an instrument.
     * @param instrument             a constant of {@link EInstruments}
     * @param type                   the class of the acquired values
     * @param producerResourceId     the producer resource ID
     * @param model                  the model
     * @param internalCode           an internal code
     * @param imageResourceId        the image resource ID
     * @param pageName               constant of {@link EPageName}
     * @param requiredCapabilities   requested capabilities to be connected to the instrument
     */
    public Instrument(
            EInstruments instrument,
            EParameterClass type,
            int producerResourceId,
            String model,
            String internalCode,
            int imageResourceId,
            EPageName pageName,
            int requiredCapabilities) {
        // Fields are set only here and the class has no setters, so an instance never changes
        // after construction.
        this.instrument = instrument;
        this.type = type;
        // producerResourceId and imageResourceId are Android resource ids, not text or images; the
        // caller resolves them against the app's resources.
        this.producerResourceId = producerResourceId;
        this.model = model;
        // internalCode is stored as given; nothing here checks or normalises it.
        this.internalCode = internalCode;
        this.imageResourceId = imageResourceId;
        this.pageName = pageName;
        // requiredCapabilities is kept as a single int; nothing in this class interprets it.
        this.requiredCapabilities = requiredCapabilities;
    }

    /**
     * Retrieves the constant of {@link EInstruments}.
     * @return
     */
    public EInstruments getInstrument() {
        return instrument;
    }

    /**
     * Retrieves the parameter class of the values acquired by this instrument.
     * @return
     */
    public EParameterClass getType() {
        return type;
    }

    /**
     * Retrieves the producer resource ID.
     * @return
     */
    public int getProducerResourceId() {
        return producerResourceId;
    }

    /**
     * Retrieves the model.
     * @return
     */
    public String getModel() {
        return model;
    }

    /**
     * Retrieves the internal code of this instrument.
     * @return
     */
    public String getInternalCode() {
        return internalCode;
    }

    /**
     * Retrieves the image resource ID.
     * @return
     */
    public int getImageResourceId() {
        return imageResourceId;
    }

    /**
     * Retrieves the constant of {@link EPageName}.
     * @return
     */
    public EPageName getPageName() {
        return pageName;
    }

    /**
     * Retrieves the requested capabilities.
     * @return
     */
    public int getRequiredCapabilities() {
        return requiredCapabilities;
    }

}
