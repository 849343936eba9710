package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.view.View;
import android.widget.VideoView;

import com.alvavex.svenbenny.mibkit.model.MediaBlock;

/**
 * Carries out the actions of a vertical's (page's) items.
 */
public class VerticalActionHandler {

    /**
     * Makes a new player for each sound effect (media type 4), so effects can overlap.
     */
    public interface SoundEffectPlayerCreator {
        AlvavexMediaPlayer createPlayer();
    }

    /**
     * "play" or "pause" of a media item. An inline video (media type 0) is the VideoView of the
     * item inside the given view; any other media plays in the given player. The vertical and
     * issue ids name the page the action comes from.
     */
    public static void handleMediaAction(Context context, View view, AlvavexMediaPlayer player, MediaBlock mediaBlock, String action, String verticalId, String issueGuid) {
        boolean play = "play".equals(action);
        if (mediaBlock.getMediaType() == 0) {
            VideoView videoView = view.findViewWithTag(mediaBlock);
            if (play) {
                videoView.start();
            } else {
                videoView.pause();
            }
        } else if (play) {
            player.play(context, mediaBlock.getUri());
        } else {
            player.pause();
        }
    }
}
