package it.torvaren.android.hkhealth.core.util;

import android.content.Context;

import it.torvaren.android.hkhealth.R;

/**
 * Maps numeric error codes to text from the app resources. There are three separate code spaces:
 * app codes, web service codes, and instrument codes chosen by device identifier. The same number
 * means different things in each, so a code must go to the matching method.
 */
public class DecodeErrorCodes {
	
	/**
	 * Metodo per l'interpretazione degli errori dell'applicazione
	 */
	public static String decodeAppErrorCode(Context context,
			int errorCode) {
		
		// This empty start value is never returned, because every branch, including default,
		// replaces it.
		String errDescr = "";
		
		// Codes 1 to 29 each have their own string. Zero, negative codes and anything above 29 get
		// the undefined-error text. Cases 5 and 13 have no description here, so their meaning is
		// only in the resource text.
		switch (errorCode) {
			case 1 : //Errore lettura archivio locale dati
				errDescr = context.getResources().getString(R.string.hk_error_001);
				break;
			case 2 : //Errore scrittura archivio locale dati
				errDescr = context.getResources().getString(R.string.hk_error_002);
				break;
			case 3 : //Errore aggiornamento stato misura in archivio locale
				errDescr = context.getResources().getString(R.string.hk_error_003);
				break;
			case 4 : //Errore su richiesta misurazioni al server web service
				errDescr = context.getResources().getString(R.string.hk_error_004);
				break;
			case 5 :
				errDescr = context.getResources().getString(R.string.hk_error_005);
				break;
			case 6 : //Errore lettura dei dati HostHealth salvati sul telefono
				errDescr = context.getResources().getString(R.string.hk_error_006);
				break;
			case 7 : //Errore salvataggio dati HostHealth sul telefono
				errDescr = context.getResources().getString(R.string.hk_error_007);
				break;
			case 8 : //Errore salvataggio notifiche da inviare
				errDescr = context.getResources().getString(R.string.hk_error_008);
				break;
			case 9 : //Errore lettura notifiche da inviare
				errDescr = context.getResources().getString(R.string.hk_error_009);
				break;
			case 10 : //Errore cancellazione notifica avvenuta
				errDescr = context.getResources().getString(R.string.hk_error_010);
				break;
			case 11 : //Errore esecuzione sequenza notifiche
				errDescr = context.getResources().getString(R.string.hk_error_011);
				break;
			case 12 : //Errore scrittura su file log di telefono
				errDescr = context.getResources().getString(R.string.hk_error_012);
				break;
			case 13 :
				errDescr = context.getResources().getString(R.string.hk_error_013);
				break;
			case 14 : //Errore invio eccezione
				errDescr = context.getResources().getString(R.string.hk_error_014);
				break;
			case 15 : //Errore lettura opzione di invio
				errDescr = context.getResources().getString(R.string.hk_error_015);
				break;
			case 16 : //Errore salvataggio numero misurazioni inviate
				errDescr = context.getResources().getString(R.string.hk_error_016);
				break;
			case 17 : //Errore raccolta misurazioni da inviare al WS
				errDescr = context.getResources().getString(R.string.hk_error_017);
				break;
			case 18 : //Errore conferma invio misurazioni
				errDescr = context.getResources().getString(R.string.hk_error_018);
				break;
			case 19 : //Errore verifica account
				errDescr = context.getResources().getString(R.string.hk_error_019);
				break;
			case 20 : //Errore aggiornamento livello di attivita'
				errDescr = context.getResources().getString(R.string.hk_error_020);
				break;
			case 21 : //Errore invio alert
				errDescr = context.getResources().getString(R.string.hk_error_021);
				break;
			case 22 : //Errore gestione dati paziente
				errDescr = context.getResources().getString(R.string.hk_error_022);
				break;
			case 23 : //Errore lettura livello di attivita' fisica
				errDescr = context.getResources().getString(R.string.hk_error_023);
				break;
			case 24 : //Errore salvataggio livello di attivita' fisica
				errDescr = context.getResources().getString(R.string.hk_error_024);
				break;
			case 25 : //Errore lettura dati relativi al fitness dell'utente
				errDescr = context.getResources().getString(R.string.hk_error_025);
				break;
			case 26 : //Errore impostazione target
				errDescr = context.getResources().getString(R.string.hk_error_026);
				break;
			case 27 : //Errore accesso ai dati paziente
				errDescr = context.getResources().getString(R.string.hk_error_027);
				break;
			case 28 : //Errore update notifiche da inviare
				errDescr = context.getResources().getString(R.string.hk_error_028);
				break;
			case 29 : //Errore dati aggiuntivi notifica motivazionale
				errDescr = context.getResources().getString(R.string.hk_error_029);
		    	break;
			// Unknown codes never give null, so callers can show the result directly.
			default: //qualsiasi altro
				errDescr = context.getResources().getString(R.string.undefined_error);
				break;
		}
		
		return errDescr;
	}
	
	/**
	 * Metodo per l'interpretazione degli errori del Web Service
	 */
	public static String decodeWsErrorCode(Context context,
			int errorCode) {
		
		// As in decodeAppErrorCode, every branch replaces this value, so the method never returns
		// null.
		String errDescr = "";
		
		// Web service codes run from 1 to 25 and are numbered apart from the app codes, so code 5
		// here is not code 5 of decodeAppErrorCode.
		switch (errorCode) {
			case 1 : //Errore in recupero misurazioni via WS di Hosthealth
				errDescr = context.getResources().getString(R.string.ws_error_001);
				break;
			case 2 : //Errore in aggiornamento misurazioni sul WS Hosthealth
				errDescr = context.getResources().getString(R.string.ws_error_002);
				break;
			case 3 : //Errore in invio Notifiche
				errDescr = context.getResources().getString(R.string.ws_error_003);
				break;
			case 4 : //Errore in recupero medical data
				errDescr = context.getResources().getString(R.string.ws_error_004);
				break;
			case 5 : //Errore in verifica account
				errDescr = context.getResources().getString(R.string.ws_error_005);
				break;
			case 6 : //Errore in richiesta medical infoquestionnaire
				errDescr = context.getResources().getString(R.string.ws_error_006);
				break;
			case 7 : //Errore in richiesta di ritrasmissione
				errDescr = context.getResources().getString(R.string.ws_error_007);
				break;
			case 8 : //Errore in salvataggio medical info questionarie
				errDescr = context.getResources().getString(R.string.ws_error_008);
				break;
			case 9 : //Errore in cancellazione misurazioni
				errDescr = context.getResources().getString(R.string.ws_error_009);
				break;
			case 10 : //Errore in recupero dati telefono paziente
				errDescr = context.getResources().getString(R.string.ws_error_010);
				break;
			case 11 : //Errore in aggiornamento del livello di attivita'
				errDescr = context.getResources().getString(R.string.ws_error_011);
				break;
			case 12 : //Errore in lettura del livello di attivita'
				errDescr = context.getResources().getString(R.string.ws_error_012);
				break;
			case 13 : //Errore in lettura dati relativi ai passi
				errDescr = context.getResources().getString(R.string.ws_error_013);
				break;
			case 14 : //Errore in lettura del target impostato per l'utente
				errDescr = context.getResources().getString(R.string.ws_error_014);
				break;
			case 15 : //Errore in recupero parametri del report da inviare
				errDescr = context.getResources().getString(R.string.ws_error_015);
				break;
			case 16 : //Errore in lettura descrizione esercitazione fisica
				errDescr = context.getResources().getString(R.string.ws_error_016);
				break;
			case 17 : //Errore in lettura dati diario
				errDescr = context.getResources().getString(R.string.ws_error_017);
				break;
			case 18 : //Errore in salvataggio dati diario
				errDescr = context.getResources().getString(R.string.ws_error_018);
				break;
			case 19 : //Errore in invio del token di accesso per fitbit
				errDescr = context.getResources().getString(R.string.ws_error_019);
				break;
			case 20 : //Errore in validazione del token per accesso a fitbit
				errDescr = context.getResources().getString(R.string.ws_error_020);
				break;
			case 21 : //Errore in cessazione del servizio di trasmissione dati fitbit
				errDescr = context.getResources().getString(R.string.ws_error_021);
				break;
			case 22 : //Errore in recupero misurazioni condivise
				errDescr = context.getResources().getString(R.string.ws_error_022);
				break;
			case 23 : //Errore in recupero dati di attivita' fisica condivise
				errDescr = context.getResources().getString(R.string.ws_error_023);
				break;
			case 24 : //Errore in recupero password account mail
				errDescr = context.getResources().getString(R.string.ws_error_024);
				break;
			case 25 : //Errore in recupero dati di attivita' fisica
				errDescr = context.getResources().getString(R.string.ws_error_025);
				break;
			default: //qualsiasi altro
				errDescr = context.getResources().getString(R.string.undefined_error);
				break;
		}
		
		return errDescr;
	}
	
	/**
	 * Metodo per l'interpretazione degli errori restituiti dagli strumenti di misurazione
	 */
	public static String decodeInstrErrorCode(Context context,
			String serialNumber, int errorCode) {
		
		// This stays null when serialNumber matches none of the device branches, and for ECG codes
		// that are not listed.
		String errDescr = null;
		
		// serialNumber must not be null, because equals is called on it. Matching is exact and
		// case-sensitive, so any other spelling returns null.
		if (serialNumber.equals("ihealth_bp5")) { //Errori del provider BP5
			// Code 0 ("No error") still returns a message. Codes 9, 11 and 14 are not listed and
			// get the undefined-error text.
			switch (errorCode) {
				case 0 : //Constant: No error
					errDescr = context.getResources().getString(R.string.BP5_error_00);
					break;
				case 1 : //Constant: No AC Power
					errDescr = context.getResources().getString(R.string.BP5_error_01);
					break;
				case 2 : //Constant: No Battery
					errDescr = context.getResources().getString(R.string.BP5_error_02);
					break;
				case 3 : //Constant: Low Voltage
					errDescr = context.getResources().getString(R.string.BP5_error_03);
					break;
				case 4 : //Constant: Cuff error
					errDescr = context.getResources().getString(R.string.BP5_error_04);
					break;
				case 5 : //Constant: Kernel error
					errDescr = context.getResources().getString(R.string.BP5_error_05);
					break;
				case 6 : //Constant: Communication error
					errDescr = context.getResources().getString(R.string.BP5_error_06);
					break;
				case 7 : //Constant: Measure process interrupt
					errDescr = context.getResources().getString(R.string.BP5_error_07);
					break;
				case 8 : //Constant: No result
					errDescr = context.getResources().getString(R.string.BP5_error_08);
					break;
				case 10 : //Constant: Single error signal is too big
					errDescr = context.getResources().getString(R.string.BP5_error_10);
					break;
				case 12 : //Constant: Abnormal signal on kernel
					errDescr = context.getResources().getString(R.string.BP5_error_12);
					break;
				case 13 : //Constant: Abnormal signal on cuff
					errDescr = context.getResources().getString(R.string.BP5_error_13);
					break;
				case 15 : //Constant: Constant for error
					errDescr = context.getResources().getString(R.string.BP5_error_15);
					break;
				case 16 : //Constant: Wait for taking off cuff
					errDescr = context.getResources().getString(R.string.BP5_error_16);
					break;
				case 17 : //Constant: No signal
					errDescr = context.getResources().getString(R.string.BP5_error_17);
					break;
				default: //qualsiasi altro
					errDescr = context.getResources().getString(R.string.undefined_error);
					break;
			}	
		} else if ((serialNumber.equals("ihealth_bg5")) ||
				(serialNumber.equals("ihealth_bg1"))) { //Errori provider BG1 e BG5
			// Codes above 11 and negative codes get the undefined-error text.
			switch (errorCode) {
				case 0 : //BG5 Constant: No error
					errDescr = context.getResources().getString(R.string.BG5_error_00);
					break;
				case 1 : //BG5 Constant: No test strips
					errDescr = context.getResources().getString(R.string.BG5_error_01);
					break;
				case 2 : //BG5 Constant: No Battery
					errDescr = context.getResources().getString(R.string.BG5_error_02);
					break;
				case 3 : //BG5 Constant: Low Voltage
					errDescr = context.getResources().getString(R.string.BG5_error_03);
					break;
				case 4 : //BG5 Constant: Temperature too hign
					errDescr = context.getResources().getString(R.string.BG5_error_04);
					break;
				case 5 : //BG5 Constant: Temperature too low
					errDescr = context.getResources().getString(R.string.BG5_error_05);
					break;
				case 6 : //BG5 Constant: Test strips error
					errDescr = context.getResources().getString(R.string.BG5_error_06);
					break;
				case 7 : //BG5 Constant: Device Error
					errDescr = context.getResources().getString(R.string.BG5_error_07);
					break;
				case 8 : //BG5 Constant: Communication error
					errDescr = context.getResources().getString(R.string.BG5_error_08);
					break;
				case 9 : //BG5 Constant: Target value 
					errDescr = context.getResources().getString(R.string.BG5_error_09);
					break;
				case 10 : //BG5 Constant: Out of range (High)
					errDescr = context.getResources().getString(R.string.BG5_error_10);
					break;
				case 11 : //BG5 Constant: Out of range (Low)
					errDescr = context.getResources().getString(R.string.BG5_error_11);
					break;
				default: //qualsiasi altro
					errDescr = context.getResources().getString(R.string.undefined_error);
					break;
			}
		} else if (serialNumber.equals("creativemedical_pc300_press")) { //Errori del dispositivo pc300 press
			// This table has no case 0, so code 0 gets the undefined-error text instead of a
			// no-error message. Codes 5 to 10 are not listed either.
			switch (errorCode) {
				case 1 : //Creative Constant: Errore a livello trasporto dati
					errDescr = context.getResources().getString(R.string.PC300P_error_01);
					break;
				case 2 : //Creative Constant: Errore analisi caratteristiche
					errDescr = context.getResources().getString(R.string.PC300P_error_02);
					break;
				case 3 : //Creative Constant: Errore mentre huImeasurement in corso
					errDescr = context.getResources().getString(R.string.PC300P_error_03);
					break;
				case 4 : //Creative Constant: Errore mentre huILogdata in corso
					errDescr = context.getResources().getString(R.string.PC300P_error_04);
					break;
				case 11 : //Creative Constant: Errore errore device non rilevato
					errDescr = context.getResources().getString(R.string.PC300P_error_11);
					break;
				case 12 : //Creative Constant: Auto stop errore silenzio sul bus
					errDescr = context.getResources().getString(R.string.PC300P_error_12);
					break;
				case 13 : //Creative Constant: Auto stop electrode scollegati
					errDescr = context.getResources().getString(R.string.PC300P_error_13);
					break;
				case 14 : //Creative Constant: Auto stop  errore sulle elettr. protetta
					errDescr = context.getResources().getString(R.string.PC300P_error_14);
					break;
				case 15 : //Creative Constant: Auto stop errore a livello integrita' dati
					errDescr = context.getResources().getString(R.string.PC300P_error_15);
					break;
				case 16 : //Creative Constant: Auto stop errore battito instabile
					errDescr = context.getResources().getString(R.string.PC300P_error_16);
					break;
				case 17 : //Creative Constant: Auto stop errore battito instabile
					errDescr = context.getResources().getString(R.string.PC300P_error_17);
					break;
				default: //qualsiasi altro
					errDescr = context.getResources().getString(R.string.undefined_error);
					break;
			}
		} else if (serialNumber.equals("creativemedical_pc300_ecg")) {
			// Unlike the other tables, this one returns from each case and has no default. Codes
			// 0, 16, 18 to 254 and any others leave the switch, and the method then returns null.
			switch (errorCode) {
				case 1 : //Creative Constant: Periferica non connessa
					return context.getResources().getString(R.string.PC300E_error_01);
				case 2 : //Creative Constant: Il file esiste gia'
					return context.getResources().getString(R.string.PC300E_error_02);
				case 3 : //Creative Constant: File non trovato
					return context.getResources().getString(R.string.PC300E_error_03);
				case 4 : //Creative Constant: Operac Giravita attualmente in corso
					return context.getResources().getString(R.string.PC300E_error_04);
				case 5 : //Creative Constant: Non in acquisizione
					return context.getResources().getString(R.string.PC300E_error_05);
				case 6 : //Creative Constant: Nessun dato rilevato
					return context.getResources().getString(R.string.PC300E_error_06);
				case 7 : //Creative Constant: Electrode non collegati
					return context.getResources().getString(R.string.PC300E_error_07);
				case 8 : //Creative Constant: Errore parametro funzione Callback
					return context.getResources().getString(R.string.PC300E_error_08);
				case 9 : //Creative Constant: Commplessime battito instabile
					return context.getResources().getString(R.string.PC300E_error_09);
				case 10 : //Creative Constant: Problemi gestione file o cartella
					// Codes 10 to 15 and 255 use the code in hex in the resource name. For
					// example, 10 maps to PC300E_error_0A, 15 to _0F and 255 to _FF.
					return context.getResources().getString(R.string.PC300E_error_0A);
				case 11 : //Creative Constant: Errore protezione file
					return context.getResources().getString(R.string.PC300E_error_0B);
				case 12 : //Creative Constant: Elettrode scollegati
					return context.getResources().getString(R.string.PC300E_error_0C);
				case 13 : //Creative Constant: Stati non previsti
					return context.getResources().getString(R.string.PC300E_error_0D);
				case 14 : //Creative Constant: Profiling codici azzerati
					return context.getResources().getString(R.string.PC300E_error_0E);
				case 15 : //Creative Constant: Costanze dati profiling
					return context.getResources().getString(R.string.PC300E_error_0F);
				case 17 : //Creative Constant: Funzioni cuff non utilizzabili
					return context.getResources().getString(R.string.PC300E_error_17);
				case 255 : //Creative Constant: Param. non validi
					return context.getResources().getString(R.string.PC300E_error_FF);
			}
		}
		
		// Reached by the BP5, BG and pc300 press tables, by an unknown serialNumber, and by ECG
		// codes with no case.
		return errDescr;
	}
}
