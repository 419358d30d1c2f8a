/*
 * Lets callers set main-activity visibility from an enabled flag and user type, and toggle
 * web-service test mode.
 */
package it.torvaren.android.hkhealth.core.interfaces;

import it.torvaren.android.hkhealth.core.enums.EUserType;

public interface IMainActivity {
    void initVisibility(boolean enabled, EUserType userType);

    void setWsTestMode(boolean wsTestMode);
}
