package com.alvavex.svenbenny.mibkit.events;

import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;

/**
 * Posted on the default EventBus when an image sequence is shown but not started; the receiver
 * starts it (getImageSequenceBlock().start()) when it is ready.
 */
public class ImageSequenceDelayStartEvent {

    private final ImageSequenceBlock imageSequenceBlock;

    public ImageSequenceDelayStartEvent(ImageSequenceBlock imageSequenceBlock) {
        this.imageSequenceBlock = imageSequenceBlock;
    }

    public ImageSequenceBlock getImageSequenceBlock() {
        return imageSequenceBlock;
    }
}
