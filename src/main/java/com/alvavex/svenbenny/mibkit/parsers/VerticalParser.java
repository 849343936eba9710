package com.alvavex.svenbenny.mibkit.parsers;

/**
 * The scaling of an issue's verticals (pages): their layout values are given for the issue's
 * design size and shown scaled by one factor, the screen's size over that design size.
 */
public class VerticalParser {

    private static float scale = 1;

    public static void setScale(float scale) {
        VerticalParser.scale = scale;
    }

    public static int getScaledInteger(int value) {
        return Math.round(value * scale);
    }

    public static int getScaledIntegerFromString(String value) {
        return getScaledInteger(Integer.parseInt(value));
    }
}
