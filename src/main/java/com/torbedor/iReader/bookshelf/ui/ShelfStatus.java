/*
 * Holds one process-wide flag set through setActive; volatile makes a write on one thread visible
 * to reads on others.
 */
package com.torbedor.iReader.bookshelf.ui;

/**
 * Whether the shelf screen is in front.
 */
public final class ShelfStatus {

    private static volatile boolean active;

    private ShelfStatus() {
    }

    public static void setActive(boolean isActive) {
        active = isActive;
    }
}
