package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The container of an inline popup's views on the page; a popup:// click area shows or hides it.
 */
public class InlinePopupView extends FrameLayout {

    public InlinePopupView(Context context) {
        super(context);
    }
}
