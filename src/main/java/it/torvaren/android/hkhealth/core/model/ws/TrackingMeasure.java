/*
 * Converts a Tracking record into a measure that adds activity, sleep and start/end timing values
 * to the common base fields. Everything is copied once in the constructor as strings, including
 * the sleep detail, and each value can be replaced afterwards through its annotated setter.
 */
package it.torvaren.android.hkhealth.core.model.ws;

import com.fasterxml.jackson.annotation.JsonProperty;

import it.torvaren.android.hkhealth.core.db.Tracking;

@SuppressWarnings("serial")
public class TrackingMeasure extends _BaseMeasure {

	private String passi;
	private String km;
	private String kcal;
	private String sltim;
	private String efficienza;
	private String n_risv;
	/**
	 * Comes from getSleepDataJson but is held as a String, so Jackson writes it as one quoted
	 * string value, not as a nested JSON object or array.
	 */
	private String sldett;
	private String dataStart;
	private String oraStart;
	private String dataEnd;
	private String oraEnd;
	
	/**
	 * Values keep the record's format and nothing is parsed or checked, so nulls pass through. The
	 * start and end dates and times are copied as four separate strings from getValueStdate,
	 * getValueSttime, getValueEndate and getValueEntime.
	 */
	public TrackingMeasure(Tracking rec) {
		super(rec);
		this.passi 		= rec.getValueSteps();
		this.km 		= rec.getValueDist();
		this.kcal 		= rec.getValueCal();
		this.sltim 		= rec.getValueSleepTime();
		this.efficienza	= rec.getValueSleepEff();
		this.n_risv		= rec.getValueNighttimeAwake();
		this.sldett		= rec.getSleepDataJson();
		this.dataStart	= rec.getValueStdate();
		this.oraStart	= rec.getValueSttime();
		this.dataEnd	= rec.getValueEndate();
		this.oraEnd		= rec.getValueEntime();
	}

	@JsonProperty("passi")
	public String getPassi() {
		return passi;
	}
	@JsonProperty("passi")
	public void setPassi(String passi) {
		this.passi = passi;
	}

	@JsonProperty("km")
	public String getKm() {
		return km;
	}

	@JsonProperty("km")
	public void setKm(String km) {
		this.km = km;
	}

	@JsonProperty("kcal")
	public String getGrassa() {
		return kcal;
	}
	@JsonProperty("kcal")
	public void setKcal(String kcal) {
		this.kcal = kcal;
	}

	@JsonProperty("sltim")
	public String getSltim() {
		return sltim;
	}

	@JsonProperty("sltim")
	public void setSltim(String sltim) {
		this.sltim = sltim;
	}

	@JsonProperty("efficienza")
	public String getEfficienza() {
		return efficienza;
	}

	@JsonProperty("efficienza")
	public void setEfficienza(String efficienza) {
		this.efficienza = efficienza;
	}

	@JsonProperty("n_risv")
	public String getN_risv() {
		return n_risv;
	}

	@JsonProperty("n_risv")
	public void setN_risv(String n_risv) {
		this.n_risv = n_risv;
	}

	@JsonProperty("sldett")
	public String getSldett() {
		return sldett;
	}

	@JsonProperty("sldett")
	public void setSldett(String sldett) {
		this.sldett = sldett;
	}

	@JsonProperty("dataStart")
	public String getDataStart() {
		return dataStart;
	}

	@JsonProperty("dataStart")
	public void setDataStart(String dataStart) {
		this.dataStart = dataStart;
	}

	@JsonProperty("oraStart")
	public String getOraStart() {
		return oraStart;
	}

	@JsonProperty("oraStart")
	public void setOraStart(String oraStart) {
		this.oraStart = oraStart;
	}

	@JsonProperty("dataEnd")
	public String getDataEnd() {
		return dataEnd;
	}

	@JsonProperty("dataEnd")
	public void setDataEnd(String dataEnd) {
		this.dataEnd = dataEnd;
	}

	@JsonProperty("oraEnd")
	public String getOraEnd() {
		return oraEnd;
	}

	@JsonProperty("oraEnd")
	public void setOraEnd(String oraEnd) {
		this.oraEnd = oraEnd;
	}

	
	
}
