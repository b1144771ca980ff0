package com.torbedor.iReader.cloud3.ui;

/**
 * State of the cloud-shelf screens shared across them. At start-up it learns whether the user is
 * logged out; the cloud shelf itself opens only for a signed-in user (see CloudEntrance).
 */
public final class CloudUiState {

    private static volatile boolean loggedOut;

    private CloudUiState() {
    }

    /** Sets whether the cloud screens are in the logged-out (guest) state. */
    public static void update(boolean loggedOut) {
        CloudUiState.loggedOut = loggedOut;
    }

    /** Set when the cloud shelf must reload its data the next time it is shown (e.g. after a login). */
    public static volatile boolean needRefresh;
}
