/*
 * Jackson-mapped model of the logged user, with each field bound to the JSON key in its annotation
 * and unknown keys ignored. BaseHKApplication stores it as JSON to remember the login. It reads
 * the id, password, unit and usrtype to build portal requests and to choose the mode.
 */
package it.torvaren.android.hkhealth.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import it.torvaren.android.hkhealth.core.model.ws.UO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The logged user, as the portal describes it at login, with the credentials and the unit chosen.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("userId")
	private String userId;
	@JsonProperty("userPw")
	private String userPw;
	@JsonProperty("selectedUnitIcode")
	private String selectedUnitIcode;
	/**
	 * Compared against EUserType ordinals by BaseHKApplication, so its numbers must follow that
	 * enum's declaration order.
	 */
	@JsonProperty("usrtype")
	private int usrtype;
	@JsonProperty("email")
	private String email;
	@JsonProperty("fname")
	private String fname;
	@JsonProperty("lname")
	private String lname;
	@JsonProperty("dob")
	private String dob;
	/**
	 * gender starts as "" and LUO as an empty list, so they are non-null unless the JSON sets them
	 * to null; the other strings stay null when absent.
	 */
	@JsonProperty("gender")
	private String gender = "";
	@JsonProperty("age")
	private int age;
	@JsonProperty("LUO")
	private ArrayList<UO> LUO = new ArrayList<UO>();

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserPw() {
		return userPw;
	}

	public void setUserPw(String userPw) {
		this.userPw = userPw;
	}

	public String getSelectedUnitIcode() {
		return selectedUnitIcode;
	}

	public void setSelectedUnitIcode(String selectedUnitIcode) {
		this.selectedUnitIcode = selectedUnitIcode;
	}

	public int getUsrtype() {
		return usrtype;
	}

	public String getEmail() {
		return email;
	}

	public String getFname() {
		return fname;
	}

	public String getLname() {
		return lname;
	}

	public String getDob() {
		return dob;
	}

	public String getGender() {
		return gender;
	}

	public int getAge() {
		return age;
	}

	/**
	 * Returns the stored list itself, so a caller's changes alter this user.
	 */
	@JsonProperty("LUO")
	public List<UO> getLUO() {
		return LUO;
	}

}
