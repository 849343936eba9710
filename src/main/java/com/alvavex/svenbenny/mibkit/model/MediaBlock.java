package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.widget.VideoView;

/**
 * A media item: its type (0 is the video shown inline) and whether it starts by itself
 * (non-zero auto start).
 */
public class MediaBlock extends AbstractBlockItem {

    public static final Creator<MediaBlock> CREATOR = creator(MediaBlock::new, MediaBlock[]::new);

    private final int mediaType;
    private final int autoStart;
    private View view;

    public MediaBlock(Uri uri, int x, int y, int width, int height, int mediaType, int autoStart) {
        super(uri, x, y, width, height);
        this.mediaType = mediaType;
        this.autoStart = autoStart;
    }

    protected MediaBlock(Parcel in) {
        super(in);
        mediaType = in.readInt();
        autoStart = in.readInt();
    }

    /**
     * A VideoView of the uri, tagged with this block so VerticalActionHandler finds it. The same
     * view is handed back on every call, so playback goes on when the block is shown again.
     */
    @Override
    public View getView(Context context) {
        if (view == null) {
            VideoView videoView = new VideoView(context);
            videoView.setVideoURI(getUri());
            videoView.setTag(this);
            view = videoView;
        }
        return view;
    }

    public int getMediaType() {
        return mediaType;
    }

    public int getAutoStart() {
        return autoStart;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mediaType);
        dest.writeInt(autoStart);
    }
}
