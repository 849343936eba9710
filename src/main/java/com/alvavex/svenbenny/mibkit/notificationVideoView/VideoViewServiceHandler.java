package com.alvavex.svenbenny.mibkit.notificationVideoView;

import android.content.Context;
import android.content.Intent;

/**
 * Hands an action (for instance "stop_foreground_action") to the background-video playback, which
 * receives it as a broadcast within this app.
 */
public class VideoViewServiceHandler {

    public static void handle(Context context, String action) {
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }
}
