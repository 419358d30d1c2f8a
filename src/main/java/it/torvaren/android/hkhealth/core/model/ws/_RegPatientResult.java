/*
 * Holds the paIden value from a patient registration response, mapped through its annotated field.
 */
package it.torvaren.android.hkhealth.core.model.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

public class _RegPatientResult {

	@JsonProperty("paIden")
	private String paIden;

	public String getPaIden() {
		return paIden;
	}

	public void setPaIden(String paIden) {
		this.paIden = paIden;
	}
	
}
