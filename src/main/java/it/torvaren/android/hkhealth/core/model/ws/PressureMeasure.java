/*
 * Converts a Pressure record into a measure that adds sistolica, diastolica and frequenza to the
 * common base fields. Each value is a string read once in the constructor and can later be
 * replaced through its annotated setter.
 */
package it.torvaren.android.hkhealth.core.model.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

import it.torvaren.android.hkhealth.core.db.Pressure;

@SuppressWarnings("serial")
public class PressureMeasure extends _BaseMeasure {
	
    private String sistolica;
    private String diastolica;
    private String frequenza;
    
	/**
	 * Calls the base constructor first, so the common fields are already filled when the three
	 * pressure values are copied.
	 */
	public PressureMeasure(Pressure rec) {
		super(rec);
		this.sistolica		= rec.getValueSist();
		this.diastolica		= rec.getValueDiast();
		this.frequenza		= rec.getValueFreq();
	}

	@JsonProperty("sistolica")
	public String getSistolica() {
		return sistolica;
	}

	@JsonProperty("sistolica")
	public void setSistolica(String sistolica) {
		this.sistolica = sistolica;
	}

	@JsonProperty("diastolica")
	public String getDiastolica() {
		return diastolica;
	}

	@JsonProperty("diastolica")
	public void setDiastolica(String diastolica) {
		this.diastolica = diastolica;
	}

	@JsonProperty("frequenza")
	public String getFrequenza() {
		return frequenza;
	}

	@JsonProperty("frequenza")
	public void setFrequenza(String frequenza) {
		this.frequenza = frequenza;
	}
	
}
