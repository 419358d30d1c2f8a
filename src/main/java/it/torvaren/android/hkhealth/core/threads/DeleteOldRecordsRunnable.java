package it.torvaren.android.hkhealth.core.threads;

import android.content.Context;
import android.util.Log;

import it.torvaren.android.hkhealth.core.db.AbiDataSource;
import it.torvaren.android.hkhealth.core.db.ECGDataSource;
import it.torvaren.android.hkhealth.core.db.GlycemiaDataSource;
import it.torvaren.android.hkhealth.core.db.PressureDataSource;
import it.torvaren.android.hkhealth.core.db.PulsoxDataSource;
import it.torvaren.android.hkhealth.core.db.TrackingDataSource;
import it.torvaren.android.hkhealth.core.db.WeightDataSource;
import it.torvaren.android.hkhealth.core.util.Utility;

/**
 * Classe che implementa l'eliminazione nei database delle misurazioni raccolte fino ad un numero di giorni richiesto.
 * @param context Objetto Context da utilizzare
 * @param patient Stringa identificativa associata a misurazioni di un paziente
 * @param dayLimit Numero di giorni da mantenere di misurazioni sul telefono
 */
public class DeleteOldRecordsRunnable implements Runnable {

	private Context context;
	private String patient;
	private int dayLimit;
	
	/**
	 * patient and dayLimit are passed unchanged to every data source. Each data source decides how
	 * the day limit is counted.
	 */
	public DeleteOldRecordsRunnable(Context context, String patient, int dayLimit) {
		this.context = context;
		this.patient = patient;
		this.dayLimit = dayLimit;
	}
	
    @Override
    public void run() {
    	// The seven deletions run one after another on the calling thread, with no exception
    	// handling. If one deleteOldRecord throws, the tables after it keep their old records.
    	Utility.writeLog(Log.INFO, "BEGIN DeleteOldRecordsRunnable");
    	
    	//Eliminazione ECG
		ECGDataSource ecgDatasource = new ECGDataSource(context);
		ecgDatasource.deleteOldRecord(patient, dayLimit);
		
		//Eliminazione glicemia
		GlycemiaDataSource glycDataSource = new GlycemiaDataSource(context);
		glycDataSource.deleteOldRecord(patient, dayLimit);
		
		//Eliminazione pressione
		PressureDataSource pressDataSource = new PressureDataSource(context);
		pressDataSource.deleteOldRecord(patient, dayLimit);
		
		//Eliminazione attivita' fisica
		TrackingDataSource trackDataSource = new TrackingDataSource(context);
		trackDataSource.deleteOldRecord(patient, dayLimit);
		
		//Eliminazione peso e altezza
		WeightDataSource weightDataSource = new WeightDataSource(context);
		weightDataSource.deleteOldRecord(patient, dayLimit);
		
		//Eliminazione pulsossimetria
		PulsoxDataSource pulsoxDataSource = new PulsoxDataSource(context);
		pulsoxDataSource.deleteOldRecord(patient, dayLimit);
		
		//Eliminazione ABI
		AbiDataSource abiDataSource = new AbiDataSource(context);
		abiDataSource.deleteOldRecord(patient, dayLimit);
    }
}
