/*
 * Holds an HTML string with a null uri and renders it as styled text in a new TextView. The string
 * travels through a Parcel after the base fields.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

/**
 * A piece of HTML text shown as styled text in a TextView.
 */
public class HtmlTextBlock extends AbstractBlockItem {

    public static final Creator<HtmlTextBlock> CREATOR = creator(HtmlTextBlock::new, HtmlTextBlock[]::new);

    private final String html;

    public HtmlTextBlock(String html) {
        // The cast picks the Uri constructor over the Parcel one, since a bare null would match
        // both.
        super((Uri) null);
        this.html = html;
    }

    protected HtmlTextBlock(Parcel in) {
        super(in);
        html = in.readString();
    }

    @Override
    public View getView(Context context) {
        TextView textView = new TextView(context);
        textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        return textView;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(html);
    }
}
