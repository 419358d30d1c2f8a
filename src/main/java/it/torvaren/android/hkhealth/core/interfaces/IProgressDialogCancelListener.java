/*
 * Called when a progress dialog is cancelled, with an enum tag naming the source.
 */
package it.torvaren.android.hkhealth.core.interfaces;

import it.torvaren.android.hkhealth.core.enums.EProgressDialogCancelTag;

public interface IProgressDialogCancelListener {
    void onCancel(EProgressDialogCancelTag cancelSource);
}
