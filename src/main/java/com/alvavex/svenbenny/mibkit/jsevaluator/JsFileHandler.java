/*
 * Reads a JavaScript asset into a String through one shared instance, and turns an unreadable
 * asset into an unchecked exception.
 */
package com.alvavex.svenbenny.mibkit.jsevaluator;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JsFileHandler {

    private static final JsFileHandler INSTANCE = new JsFileHandler();

    public static JsFileHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The asset at path as UTF-8 text.
     */
    public String loadJs(String path, Context context) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read reports the end of the stream with -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            // The IOException is wrapped unchecked, so callers need no try block, and the message
            // keeps the path.
            throw new IllegalStateException("Cannot read asset " + path, e);
        }
    }
}
