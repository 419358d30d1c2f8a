/*
 * Carries one patient record in the JSON form that Jackson reads and writes. A JsonProperty
 * annotation, repeated on the field, its getter and its setter, fixes each JSON key, so the keys
 * do not follow the Java names. String and Boolean keys take scalar values. Keys typed Object keep
 * whatever Jackson reads, such as a String, a Number, a Map, a List or null. Keys missing from the
 * input leave their fields null. PatientList holds a list of these records.
 */
package it.torvaren.android.hkhealth.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Patient implements Serializable
{

    /**
     * Each key is repeated on the field, getter and setter, and Jackson merges the three into one
     * property by that name, so a rename must change all three alike.
     */
    @JsonProperty("paIcode")
    private String paIcode;
    @JsonProperty("paIperm")
    private String paIperm;
    @JsonProperty("paLname")
    private String paLname;
    @JsonProperty("paFname")
    private String paFname;
    @JsonProperty("paBirth")
    private String paBirth;
    @JsonProperty("paEta")
    private String paEta;
    @JsonProperty("paCell")
    private String paCell;
    @JsonProperty("paEmail")
    private String paEmail;
    @JsonProperty("paSesso")
    private String paSesso;
    @JsonProperty("paFiscale")
    private String paFiscale;
    /**
     * Typed Object, so Jackson stores the JSON value in its untyped form: a string becomes a
     * String, a number an Integer or Double, an object a LinkedHashMap and an array an ArrayList.
     */
    @JsonProperty("paAddr1")
    private Object paAddr1;
    @JsonProperty("paSiteid")
    private Object paSiteid;
    @JsonProperty("paSitepwd")
    private Object paSitepwd;
    @JsonProperty("icnt1Icode")
    private Object icnt1Icode;
    @JsonProperty("icnt1Cname")
    private Object icnt1Cname;
    /**
     * A boxed Boolean, so an absent or null key leaves it null rather than false; check for null
     * before unboxing.
     */
    @JsonProperty("isMonitored")
    private Boolean isMonitored;
    @JsonProperty("pdIcode")
    private Object pdIcode;
    @JsonProperty("pdTreason")
    private String pdTreason;
    @JsonProperty("pdPttdiag")
    private String pdPttdiag;
    @JsonProperty("lMedRif")
    private Object lMedRif;
    /**
     * Java serialization rejects a stream whose ID differs from this one, so the value must stay
     * fixed while the serialized form stays compatible.
     */
    private final static long serialVersionUID = -8650869866482878471L;

    @JsonProperty("paIcode")
    public String getPaIcode()
    {
        return paIcode;
    }

    @JsonProperty("paIcode")
    public void setPaIcode(String paIcode)
    {
        this.paIcode = paIcode;
    }

    @JsonProperty("paIperm")
    public String getPaIperm()
    {
        return paIperm;
    }

    @JsonProperty("paIperm")
    public void setPaIperm(String paIperm)
    {
        this.paIperm = paIperm;
    }

    @JsonProperty("paLname")
    public String getPaLname()
    {
        return paLname;
    }

    @JsonProperty("paLname")
    public void setPaLname(String paLname)
    {
        this.paLname = paLname;
    }

    @JsonProperty("paFname")
    public String getPaFname()
    {
        return paFname;
    }

    @JsonProperty("paFname")
    public void setPaFname(String paFname)
    {
        this.paFname = paFname;
    }

    @JsonProperty("paBirth")
    public String getPaBirth()
    {
        return paBirth;
    }

    @JsonProperty("paBirth")
    public void setPaBirth(String paBirth)
    {
        this.paBirth = paBirth;
    }

    @JsonProperty("paEta")
    public String getPaEta()
    {
        return paEta;
    }

    @JsonProperty("paEta")
    public void setPaEta(String paEta)
    {
        this.paEta = paEta;
    }

    @JsonProperty("paCell")
    public String getPaCell()
    {
        return paCell;
    }

    @JsonProperty("paCell")
    public void setPaCell(String paCell)
    {
        this.paCell = paCell;
    }

    @JsonProperty("paEmail")
    public String getPaEmail()
    {
        return paEmail;
    }

    @JsonProperty("paEmail")
    public void setPaEmail(String paEmail)
    {
        this.paEmail = paEmail;
    }

    @JsonProperty("paSesso")
    public String getPaSesso()
    {
        return paSesso;
    }

    @JsonProperty("paSesso")
    public void setPaSesso(String paSesso)
    {
        this.paSesso = paSesso;
    }

    @JsonProperty("paFiscale")
    public String getPaFiscale()
    {
        return paFiscale;
    }

    @JsonProperty("paFiscale")
    public void setPaFiscale(String paFiscale)
    {
        this.paFiscale = paFiscale;
    }

    /**
     * Returns the raw value Jackson stored; readers check its type before casting, for example a
     * JSON string comes back as a String.
     */
    @JsonProperty("paAddr1")
    public Object getPaAddr1()
    {
        return paAddr1;
    }

    @JsonProperty("paAddr1")
    public void setPaAddr1(Object paAddr1)
    {
        this.paAddr1 = paAddr1;
    }

    @JsonProperty("paSiteid")
    public Object getPaSiteid()
    {
        return paSiteid;
    }

    @JsonProperty("paSiteid")
    public void setPaSiteid(Object paSiteid)
    {
        this.paSiteid = paSiteid;
    }

    @JsonProperty("paSitepwd")
    public Object getPaSitepwd()
    {
        return paSitepwd;
    }

    @JsonProperty("paSitepwd")
    public void setPaSitepwd(Object paSitepwd)
    {
        this.paSitepwd = paSitepwd;
    }

    @JsonProperty("icnt1Icode")
    public Object getIcnt1Icode()
    {
        return icnt1Icode;
    }

    @JsonProperty("icnt1Icode")
    public void setIcnt1Icode(Object icnt1Icode)
    {
        this.icnt1Icode = icnt1Icode;
    }

    @JsonProperty("icnt1Cname")
    public Object getIcnt1Cname()
    {
        return icnt1Cname;
    }

    @JsonProperty("icnt1Cname")
    public void setIcnt1Cname(Object icnt1Cname)
    {
        this.icnt1Cname = icnt1Cname;
    }

    /**
     * The annotation fixes the key as isMonitored on both accessors, whatever Jackson would derive
     * from the getIs prefix.
     */
    @JsonProperty("isMonitored")
    public Boolean getIsMonitored()
    {
        return isMonitored;
    }

    @JsonProperty("isMonitored")
    public void setIsMonitored(Boolean isMonitored)
    {
        this.isMonitored = isMonitored;
    }

    @JsonProperty("pdIcode")
    public Object getPdIcode()
    {
        return pdIcode;
    }

    @JsonProperty("pdIcode")
    public void setPdIcode(Object pdIcode)
    {
        this.pdIcode = pdIcode;
    }

    @JsonProperty("pdTreason")
    public String getPdTreason()
    {
        return pdTreason;
    }

    @JsonProperty("pdTreason")
    public void setPdTreason(String pdTreason)
    {
        this.pdTreason = pdTreason;
    }

    @JsonProperty("pdPttdiag")
    public String getPdPttdiag()
    {
        return pdPttdiag;
    }

    @JsonProperty("pdPttdiag")
    public void setPdPttdiag(String pdPttdiag)
    {
        this.pdPttdiag = pdPttdiag;
    }

    /**
     * Without the annotation, Jackson would derive the name from getLMedRif by lowercasing its
     * leading capitals, giving lmedRif; the annotation keeps the key as lMedRif.
     */
    @JsonProperty("lMedRif")
    public Object getLMedRif()
    {
        return lMedRif;
    }

    @JsonProperty("lMedRif")
    public void setLMedRif(Object lMedRif)
    {
        this.lMedRif = lMedRif;
    }

}
