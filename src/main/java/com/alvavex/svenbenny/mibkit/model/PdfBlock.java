package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.widget.ImageView;

/**
 * A page of a PDF file. Its view is an empty ImageView that PdfAsyncImageLoader fills. A shared
 * asset is one PDF used by several verticals; its rendering is kept under sharedAssetVerticalId.
 */
public class PdfBlock extends AbstractBlockItem {

    public static final Creator<PdfBlock> CREATOR = creator(PdfBlock::new, PdfBlock[]::new);

    private final int page;
    private final boolean sharedAsset;
    private final String sharedAssetVerticalId;

    public PdfBlock(Uri uri, int page, boolean sharedAsset, String sharedAssetVerticalId) {
        super(uri);
        this.page = page;
        this.sharedAsset = sharedAsset;
        this.sharedAssetVerticalId = sharedAssetVerticalId;
    }

    protected PdfBlock(Parcel in) {
        super(in);
        page = in.readInt();
        sharedAsset = in.readInt() != 0;
        sharedAssetVerticalId = in.readString();
    }

    @Override
    public ImageView getView(Context context) {
        return new ImageView(context);
    }

    public int getPage() {
        return page;
    }

    public boolean isSharedAsset() {
        return sharedAsset;
    }

    public String getSharedAssetVerticalId() {
        return sharedAssetVerticalId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(page);
        dest.writeInt(sharedAsset ? 1 : 0);
        dest.writeString(sharedAssetVerticalId);
    }
}
