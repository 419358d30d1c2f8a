package it.torvaren.android.hkhealth.core.interfaces;

/**
 * Receives the value entered on a numpad dialog, with the caller's tag and the activity result
 * the dialog was closed with.
 */
public interface INumpadDialogCloseListener {
    void numpadClosed(String tag, int activityResult, String value);
}
