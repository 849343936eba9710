/*
 * Receives a script's result or its error message on JsEvaluator's worker thread.
 */
package com.alvavex.svenbenny.mibkit.jsevaluator.interfaces;

public interface JsCallback {

    void onResult(String result);

    void onError(String errorMessage);
}
