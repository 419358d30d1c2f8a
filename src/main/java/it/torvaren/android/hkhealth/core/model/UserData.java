/*
 * Holds a patient's age, gender, height, weight, activity level and step target, with text and
 * integer forms of them. Zero means not set. The no-argument constructor leaves every number at
 * zero and both enums null, and the String getters turn a zero into an empty string. The class is
 * Serializable with a fixed serialVersionUID.
 */
package it.torvaren.android.hkhealth.core.model;

import it.torvaren.android.hkhealth.core.enums.EActivityLevel;
import it.torvaren.android.hkhealth.core.enums.EGender;

import java.io.Serializable;

public class UserData implements Serializable {

    /**
     * Fixed, so Java serialization keeps accepting streams written by compatible forms of this
     * class instead of failing with InvalidClassException.
     */
    private static final long serialVersionUID = -4818890777438914605L;

    private int patientAge;
    private EGender patientGender;
    private int patientHeightCm;
    private float patientWeigtKg;
    private EActivityLevel patientActivityLevel;
    private int patientStepsTraget;

    /**
     * Leaves every number at 0 and both enums null; set gender and activity level before calling
     * their String and int forms.
     */
    public UserData(){

    }

    /**
     *
     * @param patientAge
     * @param patientGender
     * @param patientHeightCm
     * @param patientWeigtKg
     * @param patientActivityLevel
     * @param patientStepsTraget
     */
    public UserData(int patientAge, EGender patientGender, int patientHeightCm, float patientWeigtKg, EActivityLevel patientActivityLevel, int patientStepsTraget) {
        this.patientAge = patientAge;
        this.patientGender = patientGender;
        this.patientHeightCm = patientHeightCm;
        this.patientWeigtKg = patientWeigtKg;
        this.patientActivityLevel = patientActivityLevel;
        this.patientStepsTraget = patientStepsTraget;
    }

    /**
     *
     * @return patientAge
     */
    public int getPatientAge() {
        return this.patientAge;
    }

    /**
     *
     * @param patientAge
     */
    public void setPatientAge(int patientAge) {
        this.patientAge = patientAge;
    }

    /**
     *
     * @return patientGender
     */
    public EGender getPatientGender() {
        return this.patientGender;
    }

    /**
     *
     * @return patientGender
     */
    public String getPatientGenderString() {
        // MALE gives "M" and any other value gives "F"; equals is called on the field itself, so a
        // gender must be set first.
        return (this.patientGender.equals(EGender.MALE) ? "M" : "F");
    }

    /**
     *
     * @param patientGender
     */
    public void setPatientGender(EGender patientGender) {
        this.patientGender = patientGender;
    }

    /**
     *
     * @return patientHeightCm
     */
    public int getPatientHeightCm() {
        return this.patientHeightCm;
    }

    /**
     *
     * @return patientHeightCm
     */
    public String getPatientHeightCmString() {
        // 0 gives an empty string and 175 gives "175".
        return (this.patientHeightCm == 0 ? "" : String.valueOf(this.patientHeightCm));
    }

    /**
     *
     * @param patientHeightCm
     */
    public void setPatientHeightCm(int patientHeightCm) {
        this.patientHeightCm = patientHeightCm;
    }

    /**
     *
     * @return patientWeigtKg
     */
    public float getPatientWeigtKg() {
        return patientWeigtKg;
    }

    /**
     *
     * @return patientWeigtKg
     */
    public String getPatientWeigtKgString() {
        // String.valueOf always writes a decimal part for a float, so 72.5 gives "72.5" and 70
        // gives "70.0"; 0 gives an empty string.
        return (this.patientWeigtKg == 0 ? "" : String.valueOf(this.patientWeigtKg));
    }

    /**
     *
     * @param patientWeigtKg
     */
    public void setPatientWeigtKg(float patientWeigtKg) {
        this.patientWeigtKg = patientWeigtKg;
    }

    /**
     *
     * @return patientActivityLevel
     */
    public EActivityLevel getPatientActivityLevel() {
        return this.patientActivityLevel;
    }

    /**
     *
     * @return patientActivityLevel
     */
    public int getPatientActivityLevelInt() {
        // Returns the constant's position in the EActivityLevel declaration, so reordering that
        // enum changes the number; the level must be set first, since ordinal is called on the
        // field.
        return this.patientActivityLevel.ordinal();
    }

    /**
     *
     * @param patientActivityLevel
     */
    public void setPatientActivityLevel(EActivityLevel patientActivityLevel) {
        this.patientActivityLevel = patientActivityLevel;
    }

    /**
     *
     * @return patientStepsTraget
     */
    public int getPatientStepsTraget() {
        return this.patientStepsTraget;
    }

    /**
     *
     * @return patientStepsTraget
     */
    public String getPatientStepsTragetString() {
        // 0 gives an empty string and 8000 gives "8000".
        return (this.patientStepsTraget == 0 ? "" : String.valueOf(this.patientStepsTraget));
    }

    /**
    *
     * @param patientStepsTraget
     */
    public void setPatientStepsTraget(int patientStepsTraget) {
        this.patientStepsTraget = patientStepsTraget;
    }

}
