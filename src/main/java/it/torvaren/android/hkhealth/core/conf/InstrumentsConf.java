/*
 * Keeps a registry of Instrument objects keyed by EInstruments, filled through put and then
 * queried by parameter class type or by internal code. Both queries scan the map in insertion
 * order, so their results follow the order of the put calls.
 */
package it.torvaren.android.hkhealth.core.conf;

import it.torvaren.android.hkhealth.core.enums.EInstruments;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.model.Instrument;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InstrumentsConf {

	private Map<EInstruments, Instrument> instruments;
	
	public InstrumentsConf() {
		// LinkedHashMap keeps registration order; putting an existing key again replaces its
		// Instrument but keeps the key's first position.
		instruments = new LinkedHashMap<EInstruments, Instrument>();
	}
	
	public void put(EInstruments instrName, Instrument instrObject) {
		instruments.put(instrName, instrObject);
	}
	
	/**
	 * Builds a fresh list on each call, empty when no instrument has this type; matching compares
	 * the enum from getType() by identity.
	 */
	public List<Instrument> getInstrumentForType(EParameterClass type) {
		List<Instrument> instrList = new ArrayList<Instrument>();
		
		for (Map.Entry<EInstruments, Instrument> entry : instruments.entrySet()) {
			if (entry.getValue().getType() == type)
				instrList.add(entry.getValue());
		}
		
		return instrList;
	}
	
	/**
	 * Returns the page of the first instrument, in registration order, whose internal code equals
	 * the argument, or null when none matches.
	 */
	public EPageName getPageNameFromInstrCode(String internalCode) {
		for (Map.Entry<EInstruments, Instrument> entry : instruments.entrySet()) {
			if (entry.getValue().getInternalCode().equals(internalCode))
				return entry.getValue().getPageName();
		}
		
		return null;
	}
	
}
