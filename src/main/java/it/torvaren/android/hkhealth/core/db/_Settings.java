/*
 * Per-user settings held in memory: an enable flag and an instrument code for each measured
 * parameter, two extra glycemia instrument codes, a patient list, a voice flag and the user's body
 * data. Parameter-specific values are reached through EParameterClass switches, so a new parameter
 * needs a field plus a case in all four switch methods. Body data is kept as strings and converted
 * to and from UserData. Age and gender are not stored; they are taken from the logged user each
 * time UserData is built.
 */
package it.torvaren.android.hkhealth.core.db;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.core.enums.EActivityLevel;
import it.torvaren.android.hkhealth.core.enums.EGender;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.model.UserData;
import it.torvaren.android.hkhealth.core.util.Utility;

public class _Settings {

    // Database fields
    private long id;
    private String userid;
    /**
     * One flag per parameter, read and written through isParamActive and setParamActive.
     */
    private boolean glycActive;
    private boolean pressActive;
    private boolean weightActive;
    private boolean thyrActive;
    private boolean ecgActive;
    private boolean trackActive;
    private boolean pulsoxActive;
    private boolean abiActive;
    /**
     * Instrument codes per parameter, reached through getInstrumentCode and setInstrumentCode; the
     * BG5 and BG1 glycemia codes have their own accessors.
     */
    private String instrGlyc;
    private String instrGlycBG5code;
    private String instrGlycBG1code;
    private String instrPress;
    private String instrWeight;
    private String instrEcg;
    private String instrTrack;
    private String instrPulsox;
    private String instrAbi;
    private String patientList;
    private String lastNewRead;
    /**
     * Body data kept as text; getUserData parses it and treats an empty string as zero.
     */
    private String userdataHeight;
    private String userdataWeight;
    private EActivityLevel userdataActivityLevel;
    private String userdataStepsTarget;
    private boolean voiceActive;

    /**
     * New settings enable only pressure; abiActive stays false by field default, while instrWeight
     * and instrAbi are not assigned and stay null, so getInstrumentCode returns null for those two
     * until they are set.
     */
    public _Settings(String userid) {
        this.userid = userid;
        glycActive = false;
        pressActive = true;
        weightActive = false;
        thyrActive = false;
        ecgActive = false;
        trackActive = false;
        pulsoxActive = false;
        instrGlyc = "";
        instrGlycBG5code = "";
        instrGlycBG1code = "";
        instrPress = "";
        instrEcg = "";
        instrTrack = "";
        instrPulsox = "";
        patientList = "";
        // lastNewRead and the steps target start as the text 0 rather than empty.
        lastNewRead = "0";
        voiceActive = false;

        userdataHeight = "";
        userdataWeight = "";
        userdataActivityLevel = EActivityLevel.SEDENTARY;
        userdataStepsTarget = "0";

    }

    public boolean isParamActive(EParameterClass param) {
        // Any EParameterClass constant without a case here returns false.
        boolean paramActive = false;
        switch (param) {
            case ECG:
                paramActive = ecgActive;
                break;
            case GLYCEMIA:
                paramActive = glycActive;
                break;
            case PRESSURE:
                paramActive = pressActive;
                break;
            case PULSOX:
                paramActive = pulsoxActive;
                break;
            case TRACKER:
                paramActive = trackActive;
                break;
            case WEIGHT:
                paramActive = weightActive;
                break;
            case ABI:
                paramActive = abiActive;
                break;
        }
        return paramActive;
    }

    /**
     * Any constant without a case here is ignored and nothing changes.
     */
    public void setParamActive(EParameterClass param, boolean value) {
        switch (param) {
            case ECG:
                ecgActive = value;
                break;
            case GLYCEMIA:
                glycActive = value;
                break;
            case PRESSURE:
                pressActive = value;
                break;
            case PULSOX:
                pulsoxActive = value;
                break;
            case TRACKER:
                trackActive = value;
                break;
            case WEIGHT:
                weightActive = value;
                break;
            case ABI:
                abiActive = value;
                break;
        }
    }

    public boolean isVoiceActive() {
        return voiceActive;
    }

    public void setVoiceActive(boolean voiceActive) {
        this.voiceActive = voiceActive;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getInstrumentCode(EParameterClass instrType) {
        // A constant without a case gives an empty code, while a case whose field was never set
        // gives null.
        String code = "";
        switch (instrType) {
            case ECG:
                code = instrEcg;
                break;
            case GLYCEMIA:
                code = instrGlyc;
                break;
            case PRESSURE:
                code = instrPress;
                break;
            case PULSOX:
                code = instrPulsox;
                break;
            case TRACKER:
                code = instrTrack;
                break;
            case WEIGHT:
                code = instrWeight;
                break;
            case ABI:
                code = instrAbi;
                break;
        }
        return code;
    }

    public void setInstrumentCode(EParameterClass instrType, String code) {
        switch (instrType) {
            case ECG:
                instrEcg = code;
                break;
            case GLYCEMIA:
                instrGlyc = code;
                break;
            case PRESSURE:
                instrPress = code;
                break;
            case PULSOX:
                instrPulsox = code;
                break;
            case TRACKER:
                instrTrack = code;
                break;
            case WEIGHT:
                instrWeight = code;
                break;
            case ABI:
                instrAbi = code;
                break;
        }
    }

    public String getInstrGlycBG5code() {
        return instrGlycBG5code;
    }

    public void setInstrGlycBG5code(String instrGlycBG5Code) {
        this.instrGlycBG5code = instrGlycBG5Code;
    }

    public String getInstrGlycBG1code() {
        return instrGlycBG1code;
    }

    public void setInstrGlycBG1code(String instrGlycBG1Code) {
        this.instrGlycBG1code = instrGlycBG1Code;
    }

    public String getPatientList() {
        return patientList;
    }

    public void setPatientList(String patientList) {
        this.patientList = patientList;
    }

    public String getLastNewRead() {
        return lastNewRead;
    }

    public void setLastNewRead(String lastNewRead) {
        this.lastNewRead = lastNewRead;
    }

    public String getUserdataHeight() {
        return userdataHeight;
    }

    public void setUserdataHeight(String userdataHeight) {
        this.userdataHeight = userdataHeight;
    }

    /**
     * Copies height, activity level, steps target and weight as strings; age and gender are not
     * kept because getUserData derives them again.
     */
    public void setUserData(UserData userData) {
        this.userdataHeight = userData.getPatientHeightCmString();
        this.userdataActivityLevel = userData.getPatientActivityLevel();
        this.userdataStepsTarget = userData.getPatientStepsTragetString();
        this.userdataWeight = userData.getPatientWeigtKgString();
    }

    public String getUserdataWeight() {
        return userdataWeight;
    }

    public void setUserdataWeight(String userdataWeight) {
        this.userdataWeight = userdataWeight;
    }

    public EActivityLevel getUserdataActivityLevel() {
        return userdataActivityLevel;
    }

    public void setUserdataActivityLevel(EActivityLevel userdataActivityLevel) {
        this.userdataActivityLevel = userdataActivityLevel;
    }

    public void setUserdataActivityLevel(int userdataActivityLevelInt) {
        // The int is an EActivityLevel ordinal: 0 picks the first constant, and a value outside
        // the range throws ArrayIndexOutOfBoundsException.
        this.userdataActivityLevel = EActivityLevel.values()[userdataActivityLevelInt];
    }

    public String getUserdataStepsTarget() {
        return userdataStepsTarget;
    }

    public void setUserdataStepsTarget(String userdataStepsTarget) {
        this.userdataStepsTarget = userdataStepsTarget;
    }

    /**
     * Needs a logged user in HKApplication, because age and gender are read from it on every call.
     */
    public UserData getUserData() {
        UserData userData = new UserData();

        // Example: height 175 as text gives 175 and an empty string gives 0, while text that isn't
        // an integer, such as 175.5, throws NumberFormatException.
        userData.setPatientHeightCm((userdataHeight.equals("") ? 0 : Integer.valueOf(userdataHeight)));
        userData.setPatientActivityLevel(userdataActivityLevel);
        // Age is computed from the logged user's date of birth, parsed with the pattern
        // dd/MM/yyyy.
        userData.setPatientAge(Utility.getAge(HKApplication.getInstance().getLoggedUser().getDob(), "dd/MM/yyyy"));
        // Only the exact string M maps to MALE; any other value, including a lowercase m, gives
        // FEMALE.
        userData.setPatientGender(HKApplication.getInstance().getLoggedUser().getGender().equals("M") ? EGender.MALE : EGender.FEMALE);
        userData.setPatientStepsTraget(!userdataStepsTarget.equals("") ? Integer.valueOf(userdataStepsTarget) : 0);
        // Weight accepts decimals, so 72.5 as text gives 72.5f, and an empty string gives 0.
        userData.setPatientWeigtKg((userdataWeight.equals("") ? 0.0f : Float.valueOf(userdataWeight)));

        return userData;

    }

}
