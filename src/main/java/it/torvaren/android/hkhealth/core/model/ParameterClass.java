/*
 * Pairs a parameter class with the page that shows it, plus an active flag that starts false and
 * changes only through setActive.
 */
package it.torvaren.android.hkhealth.core.model;

import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;

public class ParameterClass {

    private EParameterClass paramClass;

    private EPageName pageName;

    /**
     * The only mutable field; the class and page never change after construction.
     */
    private boolean active;

    public ParameterClass(EParameterClass paramClass, EPageName pageName) {
        this.paramClass = paramClass;
        this.pageName = pageName;
        this.active = false;
    }

    public EParameterClass getParamClass() {
        return paramClass;
    }

    public EPageName getPageName() {
        return pageName;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

}
