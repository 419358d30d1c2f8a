/*
 * A plain mutable holder for the fields of a patient registration, read and written through paired
 * getters and setters. No setter validates, trims or converts, so each value comes back exactly as
 * stored. Every field is a String and stays null until it is set. Unlike Patient, it has no JSON
 * annotations and is not Serializable. For the seven fields it shares with Patient, it uses the
 * same names.
 */
package it.torvaren.android.hkhealth.core.model;

public class RegPatient {

    /**
     * Shared with Patient: paLname, paFname, paBirth, paSesso, paEmail, paCell and paFiscale;
     * paCity, paHkMedMail, paMedMail and paIden appear only here.
     */
    private String paLname;
    private String paFname;
    private String paCity;
    /**
     * Kept as a String with no parsing, so its format is whatever the caller supplies.
     */
    private String paBirth;
    private String paSesso;
    private String paEmail;
    private String paCell;

    /**
     * Two separate mail fields, each set on its own; neither is filled from paEmail or from the
     * other.
     */
    private String paHkMedMail;
    private String paMedMail;

    /**
     * Held as given, with no check on length or characters.
     */
    private String paFiscale;
    private String paIden;

    /**
     *
     * @return paFname
     */
    public String getPaFname() {
        return this.paFname;
    }

    /**
     *
     * @param paFname
     */
    public void setPaFname(String paFname) {
        this.paFname = paFname;
    }

    /**
     *
     * @return paLname
     */
    public String getPaLname() {
        return this.paLname;
    }

    /**
     *
     * @param paLname
     */
    public void setPaLname(String paLname) {
        this.paLname = paLname;
    }

    /**
     *
     * @return paCity
     */
    public String getPaCity() {
        return this.paCity;
    }

    /**
     *
     * @param paCity
     */
    public void setPaCity(String paCity) {
        this.paCity = paCity;
    }

    /**
     *
     * @return paBirth
     */
    public String getPaBirth() {
        return this.paBirth;
    }

    /**
     *
     * @param paBirth
     */
    public void setPaBirth(String paBirth) {
        this.paBirth = paBirth;
    }

    /**
     *
     * @return paSesso
     */
    public String getPaSesso() {
        return this.paSesso;
    }

    /**
     *
     * @param paSesso
     */
    public void setPaSesso(String paSesso) {
        this.paSesso = paSesso;
    }

    /**
     *
     * @return paEmail
     */
    public String getPaEmail() {
        return this.paEmail;
    }

    /**
     *
     * @param paEmail
     */
    public void setPaEmail(String paEmail) {
        this.paEmail = paEmail;
    }

    /**
     *
     * @return paCell
     */
    public String getPaCell() {
        return this.paCell;
    }

    /**
     *
     * @param paCell
     */
    public void setPaCell(String paCell) {
        this.paCell = paCell;
    }

    /**
     *
     * @return paHkMedMail
     */
    public String getPaHkMedMail() {
        return this.paHkMedMail;
    }

    /**
     *
     * @param paHkMedMail
     */
    public void setPaHkMedMail(String paHkMedMail) {
        this.paHkMedMail = paHkMedMail;
    }

    /**
     *
     * @return paMedMail
     */
    public String getPaMedMail() {
        return this.paMedMail;
    }

    /**
     *
     * @param paMedMail
     */
    public void setPaMedMail(String paMedMail) {
        this.paMedMail = paMedMail;
    }

    /**
     *
     * @return paFiscale
     */
    public String getPaFiscale() {
        return this.paFiscale;
    }

    /**
     *
     * @param paFiscale
     */
    public void setPaFiscale(String paFiscale) {
        this.paFiscale = paFiscale;
    }

    /**
     *
     * @return paIden
     */
    public String getPaIden() {
        return this.paIden;
    }

    /**
     *
     * @param paIden
     */
    public void setPaIden(String paIden) {
        this.paIden = paIden;
    }


}
