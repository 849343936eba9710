package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Shows the first frame of a sequence; start() steps through the frames once, each shown for the
 * frame duration, and stops on the last.
 */
public class ImageSequenceView extends ImageView {

    private final List<Uri> frames;
    private final int frameDuration;
    private int frame;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            ImageLoader.getInstance().displayImage(frames.get(frame).toString(), ImageSequenceView.this);
            if (++frame < frames.size()) {
                postDelayed(this, frameDuration);
            }
        }
    };

    public ImageSequenceView(Context context, List<Uri> frames, int frameDuration) {
        super(context);
        this.frames = frames;
        this.frameDuration = frameDuration;
        if (!frames.isEmpty()) {
            ImageLoader.getInstance().displayImage(frames.get(0).toString(), this);
        }
    }

    /**
     * Starts the sequence from its first frame.
     */
    public void start() {
        removeCallbacks(step);
        frame = 0;
        step.run();
    }
}
