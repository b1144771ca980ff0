// Stand-in for the Reyun TrackingIO SDK's common module: no vendor jar is served here; a plain debug switch.
package com.reyun.tracking.common;

/** Whether the tracking SDK prints its debug warnings. */
public final class DebugMode {
    public static boolean enabled;

    private DebugMode() {
    }
}
