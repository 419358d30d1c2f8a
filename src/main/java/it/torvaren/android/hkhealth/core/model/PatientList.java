/*
 * Wraps a JSON object whose "Patient" key holds an array of Patient records. The list starts
 * empty, so it stays empty rather than null when the key is absent.
 */
package it.torvaren.android.hkhealth.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PatientList implements Serializable
{

    @JsonProperty("Patient")
    private List<Patient> Patient = new ArrayList<Patient>();
    private final static long serialVersionUID = -3002174474359990319L;

    @JsonProperty("Patient")
    public List<Patient> getPatient() {
        return Patient;
    }

    @JsonProperty("Patient")
    public void setPatient(List<Patient> Patient) {
        this.Patient = Patient;
    }

}
