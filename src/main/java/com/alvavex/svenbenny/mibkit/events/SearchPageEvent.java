package com.alvavex.svenbenny.mibkit.events;

/**
 * Posted when a single-issue app's search page is to be shown (show) or hidden.
 */
public class SearchPageEvent {
    public boolean show;
}
