package com.alvavex.svenbenny.mibkit.utils;

public class RenderUtils {

    /**
     * A positive view id made from the string's hash: the same string always gives the same id.
     */
    public static int getValidHashIdFromString(String value) {
        int id = value.hashCode() & Integer.MAX_VALUE;
        return id == 0 ? 1 : id;
    }
}
