/*
 * Holds the ordered list of SettingsItem entries and can filter them by EModality, keeping only
 * the items whose getVisibility returns true for it.
 */
package it.torvaren.android.hkhealth.core.conf;

import it.torvaren.android.hkhealth.core.enums.EModality;
import it.torvaren.android.hkhealth.ui.settings.SettingsItem;

import java.util.ArrayList;

public class SettingsConf {

	private ArrayList<SettingsItem> settingsItems;
	
	public SettingsConf() {
		settingsItems = new ArrayList<SettingsItem>();
	}
	
	public void add(SettingsItem settingsItem) {
		settingsItems.add(settingsItem);
	}
	
	/**
	 * Returns the internal list itself, so changes made by the caller alter this configuration.
	 */
	public ArrayList<SettingsItem> getSettingsItem() {
		return settingsItems;
	}
	
	/**
	 * Builds a new list in the original order; the list is empty when no item is visible for the
	 * modality.
	 */
	public ArrayList<SettingsItem> getSettingsItem(EModality modality) {
		ArrayList<SettingsItem> selectedSettingsItem = new ArrayList<SettingsItem>();
		for(int i=0; i!=settingsItems.size(); i++) {
			if (settingsItems.get(i).getVisibility(modality))
				selectedSettingsItem.add(settingsItems.get(i));
		}
		return selectedSettingsItem;
	}
}
