package com.alvavex.svenbenny.mibkit.events;

/**
 * Posted on the default EventBus when a zoomable block's image is tapped.
 */
public class SingleTapEvent {
}
