package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A wide image at the block's height that scrolls sideways.
 */
public class PanoramaBlock extends AbstractBlockItem {

    public static final Creator<PanoramaBlock> CREATOR = creator(PanoramaBlock::new, PanoramaBlock[]::new);

    public PanoramaBlock(Uri uri) {
        super(uri);
    }

    protected PanoramaBlock(Parcel in) {
        super(in);
    }

    @Override
    public View getView(Context context) {
        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        ImageView imageView = new ImageView(context);
        // The image takes the full height and the width that keeps its aspect ratio.
        imageView.setAdjustViewBounds(true);
        ImageLoader.getInstance().displayImage(getUri().toString(), imageView);
        scrollView.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return scrollView;
    }
}
