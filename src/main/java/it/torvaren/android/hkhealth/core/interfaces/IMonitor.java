package it.torvaren.android.hkhealth.core.interfaces;

/**
 * Embodies an email monitor.
 */
public interface IMonitor {

    /**
     * Retrieves the subject of the email.
     * @return  the subject
     */
    String getSubject();

    /**
     * Retrieves the body of the email.
     * @return  the body
     */
    String getBody();

    /**
     * Retrieves the receiver of the email.
     * @return  the receiver
     */
    String getReceiver();

    /**
     * Retrieves the email address of the patient.
     * @return  the email address of the patient
     */
    String getPatientEmail();

    /**
     * Finds out if body of the email must be encrypted.
     * @return  true if encryption is required. False otherwise
     */
    boolean cryptRequired();

}
