/*
 * Converts a Glycemia record into a measure whose JSON keys glicemia, medicina and pasto come from
 * the record's getValue, getMed and getMeal, after the base constructor has copied the patient,
 * timing and instrument data.
 */
package it.torvaren.android.hkhealth.core.model.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

import it.torvaren.android.hkhealth.core.db.Glycemia;

@SuppressWarnings("serial")
public class GlycemiaMeasure extends _BaseMeasure {

    private String glicemia;
    private String medicina;
    private String pasto;
    
	/**
	 * Values are copied as-is, so a null from the record stays null.
	 */
	public GlycemiaMeasure(Glycemia rec) {
		super(rec);
		this.glicemia	= rec.getValue();
		this.medicina	= rec.getMed();
		this.pasto		= rec.getMeal();
	}
	
	@JsonProperty("glicemia")
	public String getGlicemia() {
		return glicemia;
	}
	@JsonProperty("glicemia")
	public void setGlicemia(String glicemia) {
		this.glicemia = glicemia;
	}
	
	@JsonProperty("medicina")
	public String getMedicina() {
		return medicina;
	}
	@JsonProperty("medicina")
	public void setMedicina(String medicina) {
		this.medicina = medicina;
	}
	
	@JsonProperty("pasto")
	public String getPasto() {
		return pasto;
	}
	@JsonProperty("pasto")
	public void setPasto(String pasto) {
		this.pasto = pasto;
	}
	
}
