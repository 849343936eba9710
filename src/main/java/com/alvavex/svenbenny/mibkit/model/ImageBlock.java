package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.widget.ImageView;

/**
 * An image. Its view is an empty ImageView: the renderer loads the image into it.
 */
public class ImageBlock extends AbstractBlockItem {

    public static final Creator<ImageBlock> CREATOR = creator(ImageBlock::new, ImageBlock[]::new);

    public ImageBlock(Uri uri, int x, int y, int width, int height) {
        super(uri, x, y, width, height);
    }

    protected ImageBlock(Parcel in) {
        super(in);
    }

    @Override
    public ImageView getView(Context context) {
        return new ImageView(context);
    }
}
