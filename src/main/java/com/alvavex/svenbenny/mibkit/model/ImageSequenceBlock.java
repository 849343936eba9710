package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.alvavex.svenbenny.mibkit.views.ImageSequenceView;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequence of frames shown one after another, each for frameDuration milliseconds.
 */
public class ImageSequenceBlock extends AbstractBlockItem {

    public static final Creator<ImageSequenceBlock> CREATOR = creator(ImageSequenceBlock::new, ImageSequenceBlock[]::new);

    private final List<Uri> frames = new ArrayList<>();
    private final int frameDuration;
    private ImageSequenceView view;

    public ImageSequenceBlock(List<Uri> frames, int frameDuration) {
        super((Uri) null);
        this.frames.addAll(frames);
        this.frameDuration = frameDuration;
    }

    protected ImageSequenceBlock(Parcel in) {
        super(in);
        in.readTypedList(frames, Uri.CREATOR);
        frameDuration = in.readInt();
    }

    /**
     * The same view is handed back on every call, so start() drives the view that is shown.
     */
    @Override
    public ImageSequenceView getView(Context context) {
        if (view == null) {
            view = new ImageSequenceView(context, frames, frameDuration);
        }
        return view;
    }

    /**
     * Steps the view from getView through the frames (the receiver of ImageSequenceDelayStartEvent
     * calls it).
     */
    public void start() {
        view.start();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(frames);
        dest.writeInt(frameDuration);
    }
}
