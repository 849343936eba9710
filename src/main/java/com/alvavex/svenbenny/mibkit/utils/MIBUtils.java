/*
 * Helpers for building URLs.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.net.Uri;

import java.util.Map;

public class MIBUtils {

    /**
     * Appends the entries to the url as URL-encoded query parameters.
     */
    public static String addPostEntriesToUrl(String url, Map<String, String> entries) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // Entries follow any query the url already has, in the map's iteration order; an empty map
        // adds none.
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }
}
