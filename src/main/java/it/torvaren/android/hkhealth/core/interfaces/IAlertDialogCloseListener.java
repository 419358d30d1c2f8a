package it.torvaren.android.hkhealth.core.interfaces;

/**
 * Receives the caller's tag of an alert dialog, with the string the dialog returns.
 */
public interface IAlertDialogCloseListener {
    void alertClosed(String tag, String command);
}
