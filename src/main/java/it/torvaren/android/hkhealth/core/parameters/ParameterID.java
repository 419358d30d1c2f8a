package it.torvaren.android.hkhealth.core.parameters;

/**
 * Only some of these IDs get an entry in Parameters, and getParameter returns null for the rest.
 */
public enum ParameterID {
	Send,		//"Invia"
	Delete,		//"Cancella"
	Glycemia,	//"Glicemia"
	Sistolic,	//"Sistolica"
	Diastolic,	//"Diastolica"
	Frequency,	//"Frequenza"
	Ft4,		//"FT4"
	Atpo,		//"ATPO"
	Tsh,		//"TSH"
	Saturation,	//"Saturazione"
	Height,		//"Altezza"
	Weight,		//"Peso"
	Target,		//"Target"
	ActivityLevel //"Livello di attivita' fisica"
}
