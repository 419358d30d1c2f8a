package it.torvaren.android.hkhealth.core.interfaces;

/**
 * Receives the integer entered on a numpad dialog, with its type and caller tag.
 */
public interface INumpadDialogCloseListener {
    void numpadClosed(String type, int value, String callerTag);
}
