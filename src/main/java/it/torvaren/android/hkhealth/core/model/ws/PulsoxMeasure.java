/*
 * Carries one Pulsox record to the web service: the constructor lets the base class take the
 * record, then copies its three string values, and Jackson reads and writes them under the keys
 * named in the annotations.
 */
package it.torvaren.android.hkhealth.core.model.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

import it.torvaren.android.hkhealth.core.db.Pulsox;

/**
 * Web-service form of one Pulsox record, holding saturation, rate and perfusion index strings.
 */
@SuppressWarnings("serial")
public class PulsoxMeasure extends _BaseMeasure {

	private String saturazione;
	private String frequenza;
	private String perfusione;

	/**
	 * The values are copied as strings, unchanged and without parsing, so a null in the record
	 * stays null here.
	 */
	public PulsoxMeasure(Pulsox rec) {
		super(rec);
		this.saturazione	= rec.getValueSat();
		this.frequenza		= rec.getValueFreq();
		this.perfusione		= rec.getValuePi();
	}

	/**
	 * Getter and setter carry the same key, so a serialised object reads back into the same field.
	 */
	@JsonProperty("saturazione")
	public String getSaturazione() {
		return saturazione;
	}

	@JsonProperty("saturazione")
	public void setSaturazione(String saturazione) {
		this.saturazione = saturazione;
	}

	@JsonProperty("frequenza")
	public String getFrequenza() {
		return frequenza;
	}

	@JsonProperty("frequenza")
	public void setFrequenza(String frequenza) {
		this.frequenza = frequenza;
	}

	@JsonProperty("perfusione")
	public String getPerfusione() {
		return perfusione;
	}

	@JsonProperty("perfusione")
	public void setPerfusione(String perfusione) {
		this.perfusione = perfusione;
	}

}
