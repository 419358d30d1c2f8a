/*
 * Holds the server's answer for a measure under the JSON keys data, ora, panic and panicmessage,
 * with setters and the implicit no-argument constructor so Jackson can fill it.
 */
package it.torvaren.android.hkhealth.core.model.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

public class _MeasureResult {

	@JsonProperty("data")
	private String data;
	
	@JsonProperty("ora")
	private String ora;
	
	/**
	 * Boolean rather than boolean, so it can be true, false or null when the key is absent;
	 * callers that unbox a null value throw NullPointerException.
	 */
	@JsonProperty("panic")
	private Boolean panic;
	
	@JsonProperty("panicmessage")
	private String panicmessage;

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

	@JsonProperty("panic")
	public Boolean getPanic() {
		return panic;
	}

	@JsonProperty("panic")
	public void setPanic(Boolean panic) {
		this.panic = panic;
	}

	@JsonProperty("panicmessage")
	public String getPanicmessage() {
		return panicmessage;
	}

	@JsonProperty("panicmessage")
	public void setPanicmessage(String panicmessage) {
		this.panicmessage = panicmessage;
	}

}
