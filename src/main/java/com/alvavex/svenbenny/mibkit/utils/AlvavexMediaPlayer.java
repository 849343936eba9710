package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays and pauses one media uri at a time; playing another uri replaces the current one.
 */
public class AlvavexMediaPlayer {

    private MediaPlayer mediaPlayer;
    private Uri uri;

    public void play(Context context, Uri uri) {
        if (mediaPlayer == null || !uri.equals(this.uri)) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = MediaPlayer.create(context, uri);
            this.uri = uri;
        }
        mediaPlayer.start();
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }
}
