/*
 * Static helpers that write a note's website open and close events to the Android log under one
 * tag, and the close event reports how long the page was open.
 */
package com.garlenor.threeclicks.utils;

import android.util.Log;

/** Writes the app's usage events to the Android log. */
public final class EventLogger {

    private static final String TAG = "EventLogger";

    private EventLogger() {
    }

    public static void websiteOpenEvent(long noteId, String url) {
        Log.i(TAG, "Website opened: note " + noteId + ", url " + url);
    }

    /** @param openTimestamp when the page was opened, in whole seconds since the epoch */
    public static void websiteCloseEvent(long noteId, long openTimestamp) {
        // Integer division cuts the clock to whole seconds, the unit of openTimestamp: opened at
        // 1000 with the clock at 1005999 ms gives 1005 - 1000 = 5 seconds.
        long secondsOpen = System.currentTimeMillis() / 1000 - openTimestamp;
        Log.i(TAG, "Website closed: note " + noteId + ", open " + secondsOpen + " s");
    }
}
