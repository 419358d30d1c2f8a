package it.torvaren.android.hkhealth.core.model.ws;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Raccoglie il risultato di una chiamata WS
 * 
 * - cErr: codice di errore
 * - errMsg: messaggio di errore o contenuto nel risultato
 * - jsonResult: risultato restituito dal server
 * - jsonResultArray: risultato restituito dal server (per chiamate che restituiscono un array)
 */
public class WSResult {
	
	/**
	 * This is an Integer, so the code may be null. Compare it with equals rather than ==.
	 */
	private Integer cErr;
	
	private String ErrMsg;
	
	private JSONObject jsonResult;
	
	private JSONArray jsonResultArray;

	public WSResult(Integer cErr, String errMsg, JSONObject jsonResult, JSONArray jsonResultArray) {
		this.cErr = cErr;
		this.ErrMsg = errMsg;
		this.jsonResult = jsonResult;
		this.jsonResultArray = jsonResultArray;
	}

	public Integer getcErr() {
		return cErr;
	}

	public String getErrMsg() {
		return ErrMsg;
	}

	public JSONObject getJsonResult() {
		return jsonResult;
	}

	public JSONArray getJsonResultArray() {
		return jsonResultArray;
	}
	/**
	 * This is the only setter: the array result can be replaced after construction, but the other
	 * fields cannot.
	 */
	public void setJsonResultArray(JSONArray result) {
		this.jsonResultArray = result;
	}
	
}
