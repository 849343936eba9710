package com.alvavex.svenbenny.mibkit.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvavex.svenbenny.mibkit.utils.AlvaVexSingletonManager;

/**
 * An HTML page shown in a WebView. The page a block shows is kept in AlvaVexSingletonManager under
 * "<blockId>-<position>", so the block opens on it again when it is rendered at that position.
 */
public class HtmlBlock extends AbstractBlockItem {

    public static final Creator<HtmlBlock> CREATOR = creator(HtmlBlock::new, HtmlBlock[]::new);

    private boolean blockTouch;
    private String blockId;
    private int position;

    public HtmlBlock(Uri uri) {
        super(uri);
    }

    protected HtmlBlock(Parcel in) {
        super(in);
        blockTouch = in.readInt() != 0;
        blockId = in.readString();
        position = in.readInt();
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public View getView(Context context) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                AlvaVexSingletonManager.getInstance().saveUrl(blockId, position, url);
            }
        });
        if (blockTouch) {
            // A block covering the page takes no touches, so the page's own gestures work over it.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
        String savedUrl = AlvaVexSingletonManager.getInstance().getUrlList().get(blockId + "-" + position);
        webView.loadUrl(savedUrl != null ? savedUrl : getUri().toString());
        return webView;
    }

    public void setBlockTouch(boolean blockTouch) {
        this.blockTouch = blockTouch;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(blockTouch ? 1 : 0);
        dest.writeString(blockId);
        dest.writeInt(position);
    }
}
