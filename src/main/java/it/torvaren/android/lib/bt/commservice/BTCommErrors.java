/*
 * Holds Italian and English texts for two connection error codes in a SparseArray of
 * language-to-text maps. getLocalizedMessage returns "" for negative codes and otherwise picks the
 * text for the device language.
 */
package it.torvaren.android.lib.bt.commservice;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class BTCommErrors {
	static final int ERR_CANT_CONNECT = 1;
	static final int ERR_LOST_CONN = 2;
	
	private SparseArray<Map<String, String>> errorMessages;

	BTCommErrors() {
		errorMessages = new SparseArray<Map<String,String>>();
		
		Map<String, String> localizedMessage = new HashMap<String, String>();
		localizedMessage.put("it", "Impossibile connettersi al dispositivo.");
		localizedMessage.put("en", "Cannot connect to the device.");
		errorMessages.put(ERR_CANT_CONNECT, localizedMessage);
		
		Map<String, String> lostConnectionMessage = new HashMap<String, String>();
		lostConnectionMessage.put("it", "Persa connessione con il dispositivo.");
		lostConnectionMessage.put("en", "Device connection was lost.");
		errorMessages.put(ERR_LOST_CONN, lostConnectionMessage);
	}
	
	String getLocalizedMessage(int errCode) {
		String message;
		if (errCode < 0) {
			message = "";
		} else {
			// The default locale's language code is the lookup key. Any language other than "it"
			// or "en", for example "fr", gets the English text.
			String lang = Locale.getDefault().getLanguage();
			Map<String, String> localizedMessage = errorMessages.get(errCode);
			if (localizedMessage.containsKey(lang)) {
				message = localizedMessage.get(lang);
			} else {
				message = localizedMessage.get("en");
			}
		}
		return message;
	}
	
}
