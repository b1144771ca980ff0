/*
 * Compile-time constants for the event queues. EventQueue picks both its read and its write
 * wrapper from LOG_PLAIN_TEXT, so files written before a change to it would be read through the
 * wrong transform.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

/**
 * Switches shared by the behaviour-event queues.
 */
public final class EventSettings {

    /**
     * True writes the event cache files as plain text; false (the default) passes them through
     * {@link XorOutputStream} / {@link XorInputStream}.
     */
    public static final boolean LOG_PLAIN_TEXT = false;

    /** Delay, in milliseconds, before the first upload of the ad event queue. */
    public static final long AD_EVENT_DELAY_TIME = 30 * 1000L;

    private EventSettings() {
    }
}
