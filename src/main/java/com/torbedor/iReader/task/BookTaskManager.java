package com.torbedor.iReader.task;

/**
 * Keeps the reading tasks (reading time, listening time) of the open book. The tasks come with
 * the reader in a later issue; {@link #onExit()} is the hook the app calls when it exits, and has
 * no task to finish yet.
 */
public final class BookTaskManager {

    private BookTaskManager() {
    }

    /** Finishes the running reading tasks when the app exits (none exist in this build yet). */
    public static void onExit() {
    }
}
