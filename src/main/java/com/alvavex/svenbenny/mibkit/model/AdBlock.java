package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;

/**
 * An ad slot. The ad services that would fill it are not rebuilt here: the block renders a plain,
 * empty stand-in View where the ad would be.
 */
public class AdBlock extends AbstractBlockItem {

    public static final Creator<AdBlock> CREATOR = creator(AdBlock::new, AdBlock[]::new);

    public AdBlock(Uri uri) {
        super(uri);
    }

    protected AdBlock(Parcel in) {
        super(in);
    }

    @Override
    public View getView(Context context) {
        return new View(context);
    }
}
