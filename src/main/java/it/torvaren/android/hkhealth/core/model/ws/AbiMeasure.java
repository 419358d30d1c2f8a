/*
 * Builds an outgoing measurement object from an Abi database record. The shared base constructor
 * fills the patient, date, time, instrument and send-request fields, and then this constructor
 * copies eleven Abi-specific string values. Unlike the other measure classes here, it has no
 * setters and no @JsonProperty annotations, so its values are fixed at construction and any
 * property names come from the getter names.
 */
package it.torvaren.android.hkhealth.core.model.ws;

import it.torvaren.android.hkhealth.core.db.Abi;

@SuppressWarnings("serial")
public class AbiMeasure extends _BaseMeasure{
	
	private String sistbraccio;
	private String diastbraccio;
	private String fcbraccio;
	private String sistcaviglia;
	private String diastcaviglia;
	private String fccaviglia;
	private String abi;
	private String pp;
	private String map;
	private String vs;
	private String co;
	
	/**
	 * super(rec) runs first, so a null rec fails there. Values are copied unchanged, including any
	 * nulls.
	 */
	public AbiMeasure(Abi rec) {
		super(rec);
		
		this.sistbraccio	= rec.getValueSistArm();
		this.diastbraccio	= rec.getValueDiastArm();
		this.fcbraccio		= rec.getValueFreqArm();
		this.sistcaviglia	= rec.getValueSistLeg();
		this.diastcaviglia	= rec.getValueDiastLeg();
		this.fccaviglia		= rec.getValueFreqLeg();
		this.abi			= rec.getValueAbi();
		this.pp				= rec.getValuePp();
		this.map			= rec.getValueMap();
		this.vs				= rec.getValueVs();
		this.co				= rec.getValueCo();
	}
	
	public String getSistbraccio() {
		return sistbraccio;
	}
	public String getDiastbraccio() {
		return diastbraccio;
	}
	public String getFcbraccio() {
		return fcbraccio;
	}
	public String getSistcaviglia() {
		return sistcaviglia;
	}
	public String getDiastcaviglia() {
		return diastcaviglia;
	}
	public String getFccaviglia() {
		return fccaviglia;
	}
	public String getAbi() {
		return abi;
	}
	public String getPp() {
		return pp;
	}
	public String getMap() {
		return map;
	}
	public String getVs() {
		return vs;
	}
	public String getCo() {
		return co;
	}	
}
