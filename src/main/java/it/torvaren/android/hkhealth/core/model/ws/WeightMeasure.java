/*
 * Converts a Weight record into a measure whose body-composition keys are all present in the JSON.
 * Only peso and bmi come from the record; the other seven start as the literal text "NULL" rather
 * than Java null.
 */
package it.torvaren.android.hkhealth.core.model.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

import it.torvaren.android.hkhealth.core.db.Weight;

@SuppressWarnings("serial")
public class WeightMeasure extends _BaseMeasure {
    
    private String peso;
    private String magra;
    private String grassa;
    private String muscolare;
    private String ossea;
    private String perc_acqua;
    private String dci;
    private String bmi;
    private String vfr;

	public WeightMeasure(Weight rec){
		super(rec);
		this.peso 	= rec.getValue();
		// These are the four-letter string "NULL", so a serializer writes them as text, not as
		// JSON null. Setters may overwrite them later.
		this.magra 	= "NULL";
		this.grassa 	= "NULL";
		this.muscolare 	= "NULL";
		this.ossea 		= "NULL";
		this.perc_acqua = "NULL";
		this.dci 		= "NULL";
		
		// An empty or missing BMI is mapped to the same "NULL" text: getBmi() returning "" or null
		// yields "NULL", while "24.1" is kept. peso has no such check, so a null weight stays
		// null.
		if (rec.getBmi() == null || rec.getBmi().equals(""))
			this.bmi 	= "NULL";
		else
			this.bmi = rec.getBmi();
		
		this.vfr 		= "NULL";
	}

	@JsonProperty("peso")
	public String getPeso() {
		return peso;
	}

	@JsonProperty("peso")
	public void setPeso(String peso) {
		this.peso = peso;
	}

	@JsonProperty("magra")
	public String getMagra() {
		return magra;
	}

	@JsonProperty("magra")
	public void setMagra(String magra) {
		this.magra = magra;
	}

	@JsonProperty("grassa")
	public String getGrassa() {
		return grassa;
	}
	@JsonProperty("grassa")
	public void setGrassa(String grassa) {
		this.grassa = grassa;
	}

	@JsonProperty("muscolare")
	public String getMuscolare() {
		return muscolare;
	}

	@JsonProperty("muscolare")
	public void setMuscolare(String muscolare) {
		this.muscolare = muscolare;
	}

	@JsonProperty("ossea")
	public String getOssea() {
		return ossea;
	}

	@JsonProperty("ossea")
	public void setOssea(String ossea) {
		this.ossea = ossea;
	}

	@JsonProperty("perc_acqua")
	public String getPerc_acqua() {
		return perc_acqua;
	}

	@JsonProperty("perc_acqua")
	public void setPerc_acqua(String perc_acqua) {
		this.perc_acqua = perc_acqua;
	}

	@JsonProperty("dci")
	public String getDci() {
		return dci;
	}

	@JsonProperty("dci")
	public void setDci(String dci) {
		this.dci = dci;
	}

	@JsonProperty("bmi")
	public String getBmi() {
		return bmi;
	}

	@JsonProperty("bmi")
	public void setBmi(String bmi) {
		this.bmi = bmi;
	}

	@JsonProperty("vfr")
	public String getVfr() {
		return vfr;
	}

	@JsonProperty("vfr")
	public void setVfr(String vfr) {
		this.vfr = vfr;
	}

    
}
