// Stand-in for the Reyun TrackingIO SDK's common module: no vendor jar is served here; keeps the last device identifier in memory.
package com.reyun.tracking.common;

/** Holds the device identifier read from the identifier service, and its state. */
public final class IdentifierStore {
    public static volatile String id;
    public static volatile boolean state;

    private IdentifierStore() {
    }

    public static void save(String newId, boolean newState) {
        id = newId;
        state = newState;
    }
}
