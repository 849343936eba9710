package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A slideshow of images: a tap shows the next one, and start() advances them by themselves.
 */
public class SlideShowBlock extends AbstractBlockItem {

    public static final Creator<SlideShowBlock> CREATOR = creator(SlideShowBlock::new, SlideShowBlock[]::new);

    private final List<Uri> images = new ArrayList<>();
    private final boolean autoPlay;
    private ViewFlipper view;

    public SlideShowBlock(List<Uri> images, boolean autoPlay) {
        super((Uri) null);
        this.images.addAll(images);
        this.autoPlay = autoPlay;
    }

    protected SlideShowBlock(Parcel in) {
        super(in);
        in.readTypedList(images, Uri.CREATOR);
        autoPlay = in.readInt() != 0;
    }

    /**
     * One page per image. The same view is handed back on every call, so start() drives the
     * view that is shown.
     */
    @Override
    public View getView(Context context) {
        if (view == null) {
            view = new ViewFlipper(context);
            for (Uri image : images) {
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                ImageLoader.getInstance().displayImage(image.toString(), imageView);
                view.addView(imageView);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    view.showNext();
                }
            });
        }
        return view;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    /**
     * Advances the images at the flipper's interval; needs the view from getView.
     */
    public void start() {
        view.startFlipping();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(images);
        dest.writeInt(autoPlay ? 1 : 0);
    }
}
