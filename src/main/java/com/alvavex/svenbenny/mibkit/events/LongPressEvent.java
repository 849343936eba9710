package com.alvavex.svenbenny.mibkit.events;

/**
 * Posted on the default EventBus when a zoomable block's image is long-pressed.
 */
public class LongPressEvent {
}
