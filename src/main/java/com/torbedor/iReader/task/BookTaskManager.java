/*
 * Serves as both the registry and the tasks it holds: the shared instance maps each kind to its
 * own BookTaskManager, and each task times listening stretches with the uptime clock. A stretch is
 * open while listenStart is non-zero; closing it adds its length to listenedMillis and sets
 * listenStart back to 0. The timing methods lock the task itself, and the shared map is guarded by
 * the shared instance's lock, which both obtain and onExit take. The setters only store
 * descriptive fields and return the task for chaining.
 */
package com.torbedor.iReader.task;
import android.os.SystemClock;

/**
 * Keeps the reading tasks (reading time, listening time) of the open book: one per kind, from
 * {@link #obtain(String)}. {@link #onExit()} is the hook the app calls when it exits.
 */
public final class BookTaskManager {

    private BookTaskManager() {
    }

    /** Ends the running stretches of the reading tasks when the app exits. */
    public static void onExit() {
        // Takes the same lock as obtain on the shared instance, so no task is added while the map
        // is walked; only tasks in the shared instance's map are paused.
        synchronized (INSTANCE) {
            for (BookTaskManager task : INSTANCE.tasks.values()) {
                task.pause();
            }
        }
    }


    private static final BookTaskManager INSTANCE = new BookTaskManager();

    /** What the running task is about: "listen" or "club", the book id, the category, the chapter. */
    private String type;
    private String bookId;
    private String category;
    private String sourceType;
    private String chapterId;
    /** The tasks of the open book by kind ("read", "TTS"). */
    private final java.util.HashMap<String, BookTaskManager> tasks = new java.util.HashMap<String, BookTaskManager>();
    private String bookType;
    private int bookSrc;
    /** An inactive task (its screen is left) times nothing until it is started again. */
    private boolean active = true;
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
        active = true;
        // Opens a stretch only when none is open, so repeated starts keep the first start time;
        // start also marks the task active, which undoes setActive(false).
        if (listenStart == 0) {
            listenStart = SystemClock.uptimeMillis();
        }
    }

    /** {@code false} ends the current listening stretch and adds it to the task's time. */
    public synchronized void setListening(boolean listening) {
        if (listening) {
            start();
        } else if (listenStart != 0) {
            // Example: a stretch opened at uptime 10000 and closed at 13500 adds 3500 ms; closing
            // again does nothing, because listenStart is already 0.
            listenedMillis += SystemClock.uptimeMillis() - listenStart;
            listenStart = 0;
        }
    }

    /** The task of kind {@code type} ("read" or "TTS"), made on first use. */
    public synchronized BookTaskManager obtain(String type) {
        // Tasks live in the map of the instance obtain is called on; calling it on the shared
        // instance gives one task per kind for the whole process.
        BookTaskManager task = tasks.get(type);
        if (task == null) {
            task = new BookTaskManager();
            task.type = type;
            tasks.put(type, task);
        }
        return task;
    }

    public BookTaskManager setBookType(String bookType) {
        this.bookType = bookType;
        return this;
    }

    public BookTaskManager setBookSrc(int bookSrc) {
        this.bookSrc = bookSrc;
        return this;
    }

    public BookTaskManager setChapterId(String chapterId) {
        this.chapterId = chapterId;
        return this;
    }

    /** {@code false}: the task's screen is left; the running stretch ends and none starts until {@link #start()}. */
    public synchronized void setActive(boolean active) {
        this.active = active;
        if (!active) {
            // Closes any open stretch; after this, resume does not reopen one until start or
            // startChapter marks the task active again.
            pause();
        }
    }

    /** Ends the running stretch; {@link #resume()} goes on. */
    public synchronized void pause() {
        setListening(false);
    }

    /** Goes on timing after {@link #pause()}, unless the task is inactive. */
    public synchronized void resume() {
        if (active) {
            start();
        }
    }

    /** Ends the task and drops its time. */
    public void stop() {
        stop(true);
    }

    /** Ends the running stretch; {@code clear} also drops the time so far. */
    public synchronized void stop(boolean clear) {
        // The open stretch is added to the total before clear is checked, so stop(true) leaves 0,
        // while stop(false) keeps the total including the last stretch.
        pause();
        if (clear) {
            listenedMillis = 0;
        }
    }

    /** Starts timing the chapter {@code chapterId}. */
    public synchronized void startChapter(String chapterId) {
        this.chapterId = chapterId;
        active = true;
        start();
    }

    /** A new chapter is read: the time so far ends with the old one, timing goes on with the new. */
    public synchronized void onChapterChanged(String chapterId) {
        // A null id or the current chapter changes nothing. Otherwise the total is cleared and, if
        // a stretch was open, a new one opens at once, so moving from one chapter to the next
        // keeps timing from 0.
        if (chapterId != null && !chapterId.equals(this.chapterId)) {
            boolean running = listenStart != 0;
            stop(true);
            this.chapterId = chapterId;
            if (running) {
                start();
            }
        }
    }
}
