package it.torvaren.android.hkhealth.ui.settings;

import it.torvaren.android.hkhealth.core.enums.EModality;
import it.torvaren.android.hkhealth.core.enums.EPageName;

/**
 * A settings entry: icon, title, the page it opens and its visibility for each EModality
 * (PATIENT, PHYSICIAN, UNDEF, in that order).
 */
public class SettingsItem {

	private int iconResource;
	private int textResource;
	private EPageName pageName;
	private boolean[] visibility;

	public SettingsItem(int iconResource, int textResource, EPageName pageName, boolean patientVisible, boolean physicianVisible, boolean undefVisible) {
		this.iconResource = iconResource;
		this.textResource = textResource;
		this.pageName = pageName;
		this.visibility = new boolean[] { patientVisible, physicianVisible, undefVisible };
	}

	public boolean getVisibility(EModality modality) {
		return visibility[modality.ordinal()];
	}

	public int getIconResource() {
		return iconResource;
	}

	public int getTextResource() {
		return textResource;
	}

	public EPageName getPageName() {
		return pageName;
	}
}
