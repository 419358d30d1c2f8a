/*
 * Keeps a lazily built table from ParameterID to Parameter that gives each measured quantity its
 * alert limits, mandatory flag and accepted measure units. getParameter fills the table through
 * init on its first call, and after that it only looks ids up.
 */
package it.torvaren.android.hkhealth.core.parameters;

import java.util.HashMap;

public class Parameters {

	private static HashMap<ParameterID, Parameter> parameters = null;

	public static Parameter getParameter(ParameterID id) {

		if (parameters == null) {
			init();
		}
		
		// Ids that init never registers (Send, Delete, Height, Weight, Target and ActivityLevel)
		// return null here.
		return parameters.get(id);
	}
	
	private static void init() {
		parameters = new HashMap<ParameterID, Parameter>();
		
		// A single variable is reused for every entry; each Parameter is put into the map before p
		// points to the next one.
		Parameter p = null;
		
		//Glicemia
		p = new Parameter(ParameterID.Glycemia, 0, 600, true);
		p.addMeasureUnit(new MeasureUnit("mg/dl", 3, 0));
		parameters.put(p.getId(), p);
		
		//Pressione sistolica
		p = new Parameter(ParameterID.Sistolic, 0, 300, true);
		p.addMeasureUnit(new MeasureUnit("mmHg", 3, 0));
		parameters.put(p.getId(), p);
		
		//Pressione diastolica
		p = new Parameter(ParameterID.Diastolic, 0, 180, true);
		p.addMeasureUnit(new MeasureUnit("mmHg", 3, 0));
		parameters.put(p.getId(), p);

		//Frequenza cardiaca
		p = new Parameter(ParameterID.Frequency, 0, 300, true);
		p.addMeasureUnit(new MeasureUnit("puls/m", 3, 0));
		parameters.put(p.getId(), p);
		
		//FT4
		p = new Parameter(ParameterID.Ft4, 0, Float.MAX_VALUE, true);
		// Float.MAX_VALUE as the upper alert limit leaves no practical upper bound; FT4 accepts
		// two units, each with its own digit limits.
		p.addMeasureUnit(new MeasureUnit("pg/ml", 3, 1));
		p.addMeasureUnit(new MeasureUnit("ng/dl", 1, 1));
		parameters.put(p.getId(), p);
		
		//ATPO
		p = new Parameter(ParameterID.Atpo, 0, Float.MAX_VALUE, false);
		p.addMeasureUnit(new MeasureUnit("UI/ml", 5, 1));
		parameters.put(p.getId(), p);
		
		//TSH
		p = new Parameter(ParameterID.Tsh, 0, Float.MAX_VALUE, true);
		p.addMeasureUnit(new MeasureUnit("µUI/ml", 3, 2));
		p.addMeasureUnit(new MeasureUnit("mUI/L", 1, 1));
		parameters.put(p.getId(), p);
		
		//SaT02
		p = new Parameter(ParameterID.Saturation, 0, 100, true);
		p.addMeasureUnit(new MeasureUnit("%", 3, 1));
		parameters.put(p.getId(), p);

		//Frequenza cardiaca (pressione)
		p = new Parameter(ParameterID.Frequency, 0, 300, true);
		p.addMeasureUnit(new MeasureUnit("puls/m", 3, 0));
		// Frequency is put a second time with the same values, so this entry replaces the earlier
		// one.
		parameters.put(p.getId(), p);
	}
}
