/*
 * Singleton with one Task per book file. A Task walks the chapters in order and skips files
 * already present; each ChapDownload_Block success or failure is counted, reported to onProgress,
 * and calls next for the following chapter. When the walk passes the last chapter, ended tells
 * Ebk3Listener.onFinish and then Ebk3DownloadListener. stop and cancelAll keep the Task as ended;
 * only remove forgets it.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;

/**
 * Downloads the chapters of an online book one after another (to read it offline), from a start
 * chapter to its last; chapters already on the device are skipped. One download per book file.
 * {@link Ebk3Listener} follows every download, {@link Ebk3DownloadListener} hears when one ends.
 */
public class Ebk3Manager {

    private static final Ebk3Manager INSTANCE = new Ebk3Manager();

    private final HashMap<String, Task> tasks = new HashMap<String, Task>();
    /**
     * The listeners are plain fields, copied into locals before each call, so a change during a
     * call does not affect it.
     */
    private Ebk3Listener listener;
    private Ebk3DownloadListener downloadListener;

    public static Ebk3Manager getInstance() {
        return INSTANCE;
    }

    public void setListener(Ebk3Listener listener) {
        this.listener = listener;
    }

    public void setDownloadListener(Ebk3DownloadListener listener) {
        downloadListener = listener;
    }

    /** A download of {@code bookFile} is kept (running or ended, until removed). */
    public synchronized boolean contains(String bookFile) {
        return bookFile != null && tasks.containsKey(bookFile);
    }

    public synchronized boolean isDownloading(String bookFile) {
        Task task = bookFile == null ? null : tasks.get(bookFile);
        return task != null && task.running;
    }

    /** Fetches chapters {@code startChapter}..{@code chapterCount} (1-based) of book {@code bookId}. */
    public synchronized void download(int bookId, int startChapter, String bookFile, int chapterCount) {
        // A running download for this file wins; an ended or stopped one is replaced by a fresh
        // Task with zeroed counters.
        Task old = tasks.get(bookFile);
        if (old != null && old.running) {
            return;
        }
        Ebk3DownloadInfo info = new Ebk3DownloadInfo();
        info.bookId = bookId;
        info.bookFile = bookFile;
        // The start is clamped to at least 1, so start 0 with 5 chapters fetches 1 to 5; a count
        // below the start ends at once with success and nothing done.
        info.startChapter = Math.max(1, startChapter);
        info.endChapter = chapterCount;
        Task task = new Task(info);
        tasks.put(bookFile, task);
        // Called while the lock is held; next takes the same lock again, which Java's reentrant
        // monitors allow.
        task.next(info.startChapter);
    }

    /** Stops the download of {@code bookFile}; it is kept as ended. */
    public synchronized void cancel(String bookFile) {
        Task task = bookFile == null ? null : tasks.get(bookFile);
        if (task != null) {
            task.stop();
        }
    }

    /** Stops every running download; each is kept as ended. */
    public synchronized void cancelAll() {
        // The tasks stay in the map, so contains still reports them afterwards.
        for (Task task : tasks.values()) {
            task.stop();
        }
    }

    /** Stops and forgets the download of {@code bookFile}. */
    public synchronized void remove(String bookFile) {
        Task task = bookFile == null ? null : tasks.remove(bookFile);
        if (task != null) {
            task.stop();
        }
    }

    /**
     * A stopped task never gets here, so a cancelled download gets no finish call.
     */
    private void ended(Task task, boolean success) {
        Ebk3Listener l = listener;
        Ebk3DownloadListener d = downloadListener;
        if (l != null) {
            l.onFinish(task.info, success);
        }
        if (d != null) {
            d.onEventProgress(task.info, success);
        }
    }

    /** One book's download: a chapter at a time. */
    private final class Task {
        final Ebk3DownloadInfo info;
        /**
         * Cleared when the walk ends or stop runs; it is written and read under the manager's
         * lock.
         */
        boolean running = true;
        ChapDownload_Block current;

        Task(Ebk3DownloadInfo info) {
            this.info = info;
        }

        void next(int chapter) {
            synchronized (Ebk3Manager.this) {
                if (!running) {
                    return;
                }
                // Chapters already on disk count as done without a progress call; for chapters 1
                // to 4 with chapter 2 present, after 1 is fetched, next(2) counts 2 and fetches 3.
                while (chapter <= info.endChapter && FILE.isExist(PATH.getChapPathName(info.bookId, chapter))) {
                    info.done++;
                    chapter++;
                }
                if (chapter > info.endChapter) {
                    // Past the end: the finished state is set under the lock, and ended runs after
                    // the block.
                    running = false;
                    current = null;
                } else {
                    final int c = chapter;
                    String url = URL.appendURLParam(Util.getBookChapTmpDownloadURL(info.bookId, c));
                    current = new ChapDownload_Block(url, info.bookFile, PATH.getChapPathName(info.bookId, c),
                            info.bookId, c);
                    current.setListener(new ChapDownloadListener() {
                        @Override
                        public void onSuccess() {
                            // These callbacks run on the main thread; the counter changes before
                            // progress, so the listener sees the new count.
                            info.done++;
                            progress();
                            next(c + 1);
                        }

                        @Override
                        public void onFail() {
                            // A failed chapter is counted and skipped, not retried; any failure
                            // makes the final result false, so 3 fetched and 1 failed gives
                            // success false.
                            info.failed++;
                            progress();
                            next(c + 1);
                        }
                    });
                    current.start();
                    // Returning here skips ended until the last chapter's callback calls next
                    // again.
                    return;
                }
            }
            // Success means that no chapter failed; chapters skipped as already present count as
            // done.
            ended(this, info.failed == 0);
        }

        void progress() {
            Ebk3Listener l = listener;
            if (l != null) {
                l.onProgress(info);
            }
        }

        void stop() {
            // Clearing the flag also makes a late callback of the cancelled fetch stop at the
            // running check in next, so a stopped task never calls ended.
            running = false;
            if (current != null) {
                current.cancel();
                current = null;
            }
        }
    }
}
