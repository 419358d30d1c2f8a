/*
 * Wraps an ECG record for sending: the base class copies the common fields, and this class adds
 * the frequency and the plot points, the latter carried as one string rather than a list.
 */
package it.torvaren.android.hkhealth.core.model.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

import it.torvaren.android.hkhealth.core.db.ECG;

@SuppressWarnings("serial")
public class EcgMeasure extends _BaseMeasure {

	private String freq;
	private String points;
	
	public EcgMeasure(ECG item) {
		super(item);
		
		this.freq	= item.getValueFreq();
		this.points	= item.getPlotPoints();  
	}

	@JsonProperty("freq")
	public String getFreq() {
		return freq;
	}
	@JsonProperty("freq")
	public void setFreq(String freq) {
		this.freq = freq;
	}

	@JsonProperty("points")
	public String getPoints() {
		return points;
	}
	@JsonProperty("points")
	public void setPoints(String points) {
		this.points = points;
	}
}
