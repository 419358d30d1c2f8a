package it.torvaren.android.hkhealth.core.interfaces;

/**
 * Receives the string an alert dialog returns, with its caller's tag.
 */
public interface IAlertDialogCloseListener {
    void alertClosed(String returnString, String callerTag);
}
