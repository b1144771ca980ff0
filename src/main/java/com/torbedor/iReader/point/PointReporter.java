/*
 * Eager singleton created with the class; it holds no state and only forwards non-empty data to
 * BEvent.event.
 */
package com.torbedor.iReader.point;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

/**
 * Reports the tracking points ("打点") that the server's message channel asks for (task type 5):
 * each one becomes a behaviour event named "point" whose value is the task data.
 */
public class PointReporter {

    private static final PointReporter INSTANCE = new PointReporter();

    private PointReporter() {
    }

    public static PointReporter getInstance() {
        return INSTANCE;
    }

    /** Records {@code data} as a "point" event; empty data is ignored. */
    public void report(String data) {
        // Null and "" are dropped here, so no empty point event is recorded.
        if (data != null && data.length() > 0) {
            BEvent.event("point", data);
        }
    }
}
