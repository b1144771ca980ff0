/*
 * Keeps one process-wide flag in a single shared instance, set when a streamed book is opened or
 * closed and read by other code.
 */
package com.torbedor.iReader.core.ebk3;

/**
 * Whether a book is being read while it streams in (opened before it was on the shelf); such a
 * book is not offered for the shelf when closed.
 */
public class Ebk3Session {

    private static final Ebk3Session INSTANCE = new Ebk3Session();

    /**
     * Volatile, so a value set on one thread is seen by reads on any other.
     */
    private volatile boolean active;

    public static Ebk3Session getInstance() {
        return INSTANCE;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
