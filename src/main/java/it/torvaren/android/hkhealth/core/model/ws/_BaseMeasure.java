/*
 * Abstract parent of the measure classes. Its constructor copies the patient, measurement date and
 * time, instrument, and send-request date and time from a _BaseRecord, and each subclass calls it
 * first before adding its own values. All eight properties carry @JsonProperty on both getter and
 * setter, which gives every subclass the same JSON keys.
 */
package it.torvaren.android.hkhealth.core.model.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

import it.torvaren.android.hkhealth.core.db._BaseRecord;

@SuppressWarnings("serial")
public abstract class _BaseMeasure{

	/**
	 * Initialized to "" and never read from the record, so it stays empty unless setPaicode is
	 * called.
	 */
	private String paicode = "";
	private String pamail;
	private String unitCode;
    private String data;
    private String ora;
    private String strumento;
    private String datarichinvio;
    private String orarichinvio;

    /**
     * There is no no-argument constructor, so instances exist only from a record, and a null rec
     * throws NullPointerException at the first getter call. unitCode is forced to "" here rather
     * than taken from rec.
     */
    public _BaseMeasure(_BaseRecord rec) {
    	this.pamail			= rec.getPatient();
    	this.unitCode		= "";
    	this.data			= rec.getMisDate();
    	this.ora			= rec.getMisTime();
    	this.strumento		= rec.getInstr();
    	this.datarichinvio	= rec.getSendReqDate();
    	this.orarichinvio	= rec.getSendReqTime();
    }
    
    @JsonProperty("paicode")
    public String getPaicode() {
        return paicode;
    }

    @JsonProperty("paicode")
    public void setPaicode(String paicode) {
        this.paicode = paicode;
    }
    
    @JsonProperty("pamail")
    public String getPamail() {
        return pamail;
    }

    @JsonProperty("pamail")
    public void setPamail(String pamail) {
        this.pamail = pamail;
    }

    @JsonProperty("unitCode")
    public String getUnitCode() {
        return unitCode;
    }

    @JsonProperty("unitCode")
    public void setUnitCode(String unitCode) {
        this.unitCode = unitCode;
    }
    
    @JsonProperty("data")
    public String getData() {
        return data;
    }

    @JsonProperty("data")
    public void setData(String data) {
        this.data = data;
    }

    @JsonProperty("ora")
    public String getOra() {
        return ora;
    }

    @JsonProperty("ora")
    public void setOra(String ora) {
        this.ora = ora;
    }

    @JsonProperty("strumento")
    public String getStrumento() {
        return strumento;
    }

    @JsonProperty("strumento")
    public void setStrumento(String strumento) {
        this.strumento = strumento;
    }

    @JsonProperty("datarichinvio")
    public String getDatarichinvio() {
        return datarichinvio;
    }

    @JsonProperty("datarichinvio")
    public void setDatarichinvio(String datarichinvio) {
        this.datarichinvio = datarichinvio;
    }

    @JsonProperty("orarichinvio")
    public String getOrarichinvio() {
        return orarichinvio;
    }

    @JsonProperty("orarichinvio")
    public void setOrarichinvio(String orarichinvio) {
        this.orarichinvio = orarichinvio;
    }
	
	
}
