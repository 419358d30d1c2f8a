/*
 * Serializable bean of five string properties with getters and setters and no other logic.
 * @JsonTypeName gives it the Jackson type name LUO, which only takes effect where polymorphic type
 * information is enabled.
 */
package it.torvaren.android.hkhealth.core.model.ws;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.io.Serializable;

@JsonTypeName("LUO")
public class UO implements Serializable {

	/**
	 * Fixed so Java serialization stays compatible across builds; changing it makes previously
	 * serialized instances unreadable.
	 */
	private static final long serialVersionUID = -9079625509438880637L;
	
	private String spIcode;
	private String spUcode;
	private String spShnam;
	private String spExdes;
	private String spNotes;
	
	public String getSpIcode() {
		return spIcode;
	}
	public void setSpIcode(String spIcode) {
		this.spIcode = spIcode;
	}
	public String getSpUcode() {
		return spUcode;
	}
	public void setSpUcode(String spUcode) {
		this.spUcode = spUcode;
	}
	public String getSpShnam() {
		return spShnam;
	}
	public void setSpShnam(String spShnam) {
		this.spShnam = spShnam;
	}
	public String getSpExdes() {
		return spExdes;
	}
	public void setSpExdes(String spExdes) {
		this.spExdes = spExdes;
	}
	public String getSpNotes() {
		return spNotes;
	}
	public void setSpNotes(String spNotes) {
		this.spNotes = spNotes;
	}
	
	
}
