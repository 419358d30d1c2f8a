package it.torvaren.android.hkhealth.core.model;

import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;

/**
 * Embodies a page of the application.
 */
public class Page {

    /**
     * All fields except visible are fixed by the constructor; there are no setters for them.
     */
    private EPageName name;
    private EParameterClass paramClass;
    private boolean visible;
    private int titleRes;
    private int iconRes;
    private Class<?> fragmentClass;
    private Class<?> linkedFragmentClass;

    /**
     * Builds a new instance.
     * @param name                  page name
     * @param parameterClass        parameter class
     * @param isVisible             visible
     * @param title                 title
     * @param icon                  icon
     * @param fragmentClass         class of the corresponding fragment
     * @param linkedFragmentClass   class of eventual fragments that must be loaded when this page is open
     */
    public Page(
            EPageName name,
            EParameterClass parameterClass,
            boolean isVisible,
            int title,
            int icon,
            Class<?> fragmentClass,
            Class<?> linkedFragmentClass){
        this.name = name;
        this.paramClass = parameterClass;
        this.visible = isVisible;
        // titleRes and iconRes are resource ids; the caller resolves them to text and drawables.
        this.titleRes = title;
        this.iconRes = icon;
        this.fragmentClass = fragmentClass;
        // linkedFragmentClass is stored as given and may differ from fragmentClass.
        this.linkedFragmentClass = linkedFragmentClass;
    }

    /**
     * Retrieves the page name.
     * @return
     */
    public EPageName getName() {
        return name;
    }

    /**
     * Retrieves the parameter class of the page.
     * @return
     */
    public EParameterClass getParamClass() {
        return paramClass;
    }

    /**
     * Finds out if this page is visible or not.
     * @return
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Sets this pages as visible or non-visible.
     * @param visible
     */
    public void setVisible(boolean visible) {
        // The only mutable state of a page; callers toggle it to show or hide the page.
        this.visible = visible;
    }

    /**
     * Retrieves the class of the fragment which shows the page.
     * @return
     */
    public Class<?> getFragmentClass() {
        return fragmentClass;
    }

    /**
     * Retrieves the class of the fragment which shows the linked page.
     * @return
     */
    public Class<?> getLinkedFragmentClass() {
        return linkedFragmentClass;
    }

    /**
     * Retrieves the resource ID of the title.
     * @return
     */
    public int getTitleRes() {
        return titleRes;
    }

    /**
     * Retrieves the resource ID of the icon.
     * @return
     */
    public int getIconRes() {
        return iconRes;
    }

}
