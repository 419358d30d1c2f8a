/*
 * Holds one text item exchanged as JSON with the keys type, progressivo, sdate, edate and
 * contenuto. It has only the implicit no-argument constructor plus setters, so Jackson can build
 * it and fill whatever keys are present; keys absent from the input leave their fields null.
 */
package it.torvaren.android.hkhealth.core.model.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TextResult {

	@JsonProperty("type")
	private String type;
	
	/**
	 * Integer rather than int, so a missing progressivo stays null instead of becoming 0.
	 */
	@JsonProperty("progressivo")
	private Integer progressivo;
	
	@JsonProperty("sdate")
	private String sdate;
	
	@JsonProperty("edate")
	private String edate;
	
	@JsonProperty("contenuto")
	private String contenuto;

	@JsonProperty("type")
	public String getType() {
		return type;
	}

	@JsonProperty("type")
	public void setType(String type) {
		this.type = type;
	}

	@JsonProperty("progressivo")
	public Integer getProgressivo() {
		return progressivo;
	}

	@JsonProperty("progressivo")
	public void setProgressivo(Integer progressivo) {
		this.progressivo = progressivo;
	}

	@JsonProperty("sdate")
	public String getSdate() {
		return sdate;
	}

	@JsonProperty("sdate")
	public void setSdate(String sdate) {
		this.sdate = sdate;
	}

	@JsonProperty("edate")
	public String getEdate() {
		return edate;
	}

	@JsonProperty("edate")
	public void setEdate(String edate) {
		this.edate = edate;
	}

	@JsonProperty("contenuto")
	public String getContenuto() {
		return contenuto;
	}

	@JsonProperty("contenuto")
	public void setContenuto(String contenuto) {
		this.contenuto = contenuto;
	}

}
