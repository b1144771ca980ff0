/*
 * Singleton keyed by chapter path. startDownload creates a ChapDownload_Block whose listener calls
 * finished, which removes the entry and posts 111 or 112. The task map and the per-book type map
 * are guarded by this object's lock, and messages are sent outside it. cancelTask removes an entry
 * and silences its task, so a later start creates a fresh one.
 */
package com.torbedor.iReader.core.ebk3;

import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;

/**
 * Fetches single chapters of online books as the reader needs them, one task per chapter file
 * ({@link PATH#getChapPathName}), the task's key being that path. When a chapter is in, the
 * reader in front gets message 111 with the path; when it fails, 112 with the path.
 * Type 0 is a chapter the reader waits for, 1 one fetched ahead.
 */
public class ChapterDownloadManager {

    static final int MSG_CHAP_DOWNLOAD_FINISH = 111;
    static final int MSG_CHAP_DOWNLOAD_FAIL = 112;

    public static final int TYPE_WAITED = 0;
    public static final int TYPE_AHEAD = 1;

    private static final ChapterDownloadManager INSTANCE = new ChapterDownloadManager();

    /**
     * Holds one live task per chapter path; an entry lasts from start until finished or cancelTask
     * removes it.
     */
    private final HashMap<String, ChapDownload_Block> tasks = new HashMap<String, ChapDownload_Block>();
    /** Download type per book id. */
    private final HashMap<Integer, Integer> bookTypes = new HashMap<Integer, Integer>();

    public static ChapterDownloadManager getInstance() {
        return INSTANCE;
    }

    /** Book {@code bookId} is read now; its chapters are fetched as {@code type}. */
    public synchronized void initBook(int bookId, int type) {
        // initBook and setDownloadType both only store the type; neither starts a download.
        bookTypes.put(bookId, type);
    }

    public synchronized void setDownloadType(int bookId, int type) {
        bookTypes.put(bookId, type);
    }

    public synchronized int getDownloadType(int bookId) {
        Integer type = bookTypes.get(bookId);
        // A book that was never set up counts as TYPE_WAITED.
        return type == null ? TYPE_WAITED : type;
    }

    /** Fetches chapter {@code chapter} (1-based) of book {@code bookId}; the task's key (the chapter path). */
    public String startDownload(int bookId, int chapter, int type) {
        final String chapPath = PATH.getChapPathName(bookId, chapter);
        synchronized (this) {
            // A second request for a chapter already in flight returns the same key and starts
            // nothing, whatever its type.
            if (tasks.containsKey(chapPath)) {
                return chapPath;
            }
            // Only a fetch-ahead request skips a chapter already on disk; a waited request fetches
            // it again over the old file.
            if (type == TYPE_AHEAD && FILE.isExist(chapPath)) {
                return chapPath;
            }
            String url = URL.appendURLParam(Util.getBookChapTmpDownloadURL(bookId, chapter));
            // The chapter path is passed as the book file as well, so Ebk3Downloader tracks this
            // fetch under the chapter path.
            final ChapDownload_Block task = new ChapDownload_Block(url, chapPath, chapPath, bookId, chapter);
            // The listener holds its own task, so finished can tell it apart from a later task
            // under the same key.
            task.setListener(new ChapDownloadListener() {
                @Override
                public void onSuccess() {
                    finished(chapPath, task, true);
                }

                @Override
                public void onFail() {
                    finished(chapPath, task, false);
                }
            });
            // Put before start, so the entry already exists when onStart runs; start is called
            // inside the lock, so onStart runs while the lock is held.
            tasks.put(chapPath, task);
            task.start();
        }
        return chapPath;
    }

    /** The chapter the reader waits for: fetched at once. */
    public String downloadChapter(int bookId, int chapter, int type) {
        // Behaves exactly as startDownload, type included.
        return startDownload(bookId, chapter, type);
    }

    /** Task {@code task} of {@code chapPath} ended; an end of a task since replaced is not told. */
    private void finished(String chapPath, ChapDownload_Block task, boolean ok) {
        synchronized (this) {
            // The two-argument remove drops the entry only if it still maps to this task; after
            // cancelTask and a new start, a late result of the old task finds the new one and is
            // dropped silently.
            if (!tasks.remove(chapPath, task)) {
                return;
            }
        }
        // Sent outside the lock; msg.obj is the chapter path for both outcomes.
        Message msg = Message.obtain();
        msg.what = ok ? MSG_CHAP_DOWNLOAD_FINISH : MSG_CHAP_DOWNLOAD_FAIL;
        msg.obj = chapPath;
        APP.sendMessage(msg);
    }

    public synchronized boolean isDownloading(String chapPath) {
        return tasks.containsKey(chapPath);
    }

    /** Stops the task with key {@code chapPath}; it reports nothing. */
    public synchronized void cancelTask(String chapPath) {
        // Removing before cancelling makes isDownloading false at once; if the task still reports
        // its end, finished finds no entry and sends nothing.
        ChapDownload_Block task = tasks.remove(chapPath);
        if (task != null) {
            task.cancel();
        }
    }

    /** Drops the task with key {@code chapPath} (so it can be started again). */
    public void removeTask(String chapPath) {
        cancelTask(chapPath);
    }
}
