/*
 * Maps each EParameterClass to its ParameterClass holder and exposes that holder's page name and
 * an active flag that can be read and changed. Lookups for a class that was never put fall back to
 * null, false or no change.
 */
package it.torvaren.android.hkhealth.core.conf;

import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.model.ParameterClass;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ParameterClassConf {

	private Map<EParameterClass, ParameterClass> paramClasses;
	
	public ParameterClassConf() {
		// LinkedHashMap so that keySet iterates in the order the classes were put.
		paramClasses =  new LinkedHashMap<EParameterClass, ParameterClass>();
	}
	
	public void put(EParameterClass paramClass, ParameterClass paramObject) {
		paramClasses.put(paramClass, paramObject);
	}
	
	public EPageName getPageName(EParameterClass paramClass) {
		ParameterClass p = paramClasses.get(paramClass);
		return p != null ? p.getPageName() : null;
	}

	public boolean isActive(EParameterClass paramClass) {
		ParameterClass p = paramClasses.get(paramClass);
		return p != null ? p.isActive() : false;
	}
	
	/**
	 * The flag is changed on the stored ParameterClass object itself, so any holder of that same
	 * object sees the new value.
	 */
	public void setActiveState(EParameterClass paramClass, boolean activeState) {
		ParameterClass p = paramClasses.get(paramClass);
		if (p != null)
			p.setActive(activeState);
	}
	
	/**
	 * The returned set is the map's live key view: it reflects later puts, and removing from it
	 * removes the entry from the map.
	 */
	public Set<EParameterClass> keySet() {
		return paramClasses.keySet();
	}
}
