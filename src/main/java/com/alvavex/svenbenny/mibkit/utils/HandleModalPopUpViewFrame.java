package com.alvavex.svenbenny.mibkit.utils;

import android.content.res.Resources;

/**
 * The width of the frame that modal popups are laid out in: the screen's, until a page sets it.
 */
public class HandleModalPopUpViewFrame {

    private static final HandleModalPopUpViewFrame instance = new HandleModalPopUpViewFrame();

    private int width;

    public static HandleModalPopUpViewFrame Instance() {
        return instance;
    }

    public int getWidth() {
        return width != 0 ? width : Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
