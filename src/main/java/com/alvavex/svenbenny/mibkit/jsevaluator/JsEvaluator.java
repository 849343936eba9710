package com.alvavex.svenbenny.mibkit.jsevaluator;

import android.content.Context;

import com.alvavex.svenbenny.mibkit.jsevaluator.interfaces.JsCallback;

import org.mozilla.javascript.Scriptable;

/**
 * Evaluates JavaScript with Rhino on a thread of its own and calls back, on that thread, with the
 * value of the script's last expression, or with the error message when it throws.
 */
public class JsEvaluator {

    public JsEvaluator(Context context) {
    }

    public void evaluate(final String script, final JsCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                org.mozilla.javascript.Context rhino = org.mozilla.javascript.Context.enter();
                String result;
                try {
                    // Interpreted mode: Android can't load the classes that compiled mode makes.
                    rhino.setOptimizationLevel(-1);
                    Scriptable scope = rhino.initStandardObjects();
                    result = org.mozilla.javascript.Context.toString(rhino.evaluateString(scope, script, "script", 1, null));
                } catch (RuntimeException e) {
                    callback.onError(e.getMessage());
                    return;
                } finally {
                    org.mozilla.javascript.Context.exit();
                }
                callback.onResult(result);
            }
        }).start();
    }
}
