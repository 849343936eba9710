package com.alvavex.svenbenny.mibkit.utils;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the modal popups' views, which may hold inline video, for whoever pauses or stops it.
 */
public class HandlePopUpModalInlineVideo {

    private static final HandlePopUpModalInlineVideo instance = new HandlePopUpModalInlineVideo();

    private final List<View> views = new ArrayList<>();

    public static HandlePopUpModalInlineVideo getInstance() {
        return instance;
    }

    public void addView(View view) {
        views.add(view);
    }

    public List<View> getViews() {
        return views;
    }
}
