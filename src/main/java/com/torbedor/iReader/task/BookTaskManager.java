package com.torbedor.iReader.task;
import android.os.SystemClock;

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


    private static final BookTaskManager INSTANCE = new BookTaskManager();

    /** What the running task is about: "listen" or "club", the book id, the category, the chapter. */
    private String type;
    private String bookId;
    private String category;
    private String sourceType;
    private String chapterId;
    /** Start of the current listening stretch (uptime), or 0 while not listening. */
    private long listenStart;
    /** Listening time of the task so far, in milliseconds. */
    private long listenedMillis;

    public static BookTaskManager getInstance() {
        return INSTANCE;
    }

    public BookTaskManager setType(String type) {
        this.type = type;
        return this;
    }

    public BookTaskManager setBookId(String bookId) {
        this.bookId = bookId;
        return this;
    }

    public BookTaskManager setCategory(String category) {
        this.category = category;
        return this;
    }

    /** {@code sourceType}: "local" or "online"; {@code chapterId}: the chapter being played. */
    public BookTaskManager setChapter(String sourceType, String chapterId) {
        this.sourceType = sourceType;
        this.chapterId = chapterId;
        return this;
    }

    /** Starts (or goes on with) the listening stretch of the task set up above. */
    public synchronized void start() {
        if (listenStart == 0) {
            listenStart = SystemClock.uptimeMillis();
        }
    }

    /** {@code false} ends the current listening stretch and adds it to the task's time. */
    public synchronized void setListening(boolean listening) {
        if (listening) {
            start();
        } else if (listenStart != 0) {
            listenedMillis += SystemClock.uptimeMillis() - listenStart;
            listenStart = 0;
        }
    }
}
