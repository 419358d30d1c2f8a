/*
 * Receives the outcome of a named request: a WSResult on success, or an integer error code.
 */
package it.torvaren.android.hkhealth.core.interfaces;

import it.torvaren.android.hkhealth.core.model.ws.WSResult;

public interface IHttpRequestResponseListener {
    void onResponse(String requestName, WSResult response);

    void onErrorResponse(String requestName, int errorCode);
}
