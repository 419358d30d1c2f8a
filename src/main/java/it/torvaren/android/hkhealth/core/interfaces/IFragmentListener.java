/*
 * A single callback that asks the implementer to refresh its list.
 */
package it.torvaren.android.hkhealth.core.interfaces;

public interface IFragmentListener {
    void refreshList();
}
