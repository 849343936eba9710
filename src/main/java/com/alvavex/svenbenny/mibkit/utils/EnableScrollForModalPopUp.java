package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;

/**
 * The shared flag that tells whether a modal popup's content is taller than the screen and so
 * goes into a ScrollView.
 */
public class EnableScrollForModalPopUp {

    private static EnableScrollForModalPopUp instance;
    private static boolean scrollEnable;

    public static EnableScrollForModalPopUp getInstance(Context context) {
        if (instance == null) {
            instance = new EnableScrollForModalPopUp();
        }
        return instance;
    }

    public static boolean getScrollEnable() {
        return scrollEnable;
    }

    public static void setScrollEnable(boolean scrollEnable) {
        EnableScrollForModalPopUp.scrollEnable = scrollEnable;
    }
}
