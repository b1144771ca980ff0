/*
 * Keeps one running chapter download per cache key, on top of ResourceDownloader, which already
 * removes duplicates by file path. download checks the key map first, then the path map, and only
 * then starts a transfer. The listener it wraps removes the key's entry when the task ends, before
 * it passes the end to the caller's listener. Every access to the map holds the instance lock, but
 * the download itself is started outside that lock.
 */
package chapdownload;

import java.util.HashMap;
import java.util.Map;

import callback.Task;
import callback.TaskListener;
import chapterfee.DownloadRequest;
import chapterfee.ResourceDownloader;

/**
 * The chapter downloads of serialized EPUB books (e.g. "cache the following chapters"), by the
 * book's cache key (see EpubKeyHelper). The reader asks before closing whether one is still
 * running and cancels it when the user leaves anyway.
 */
public final class EpubChapDownloadManager {

    private static final EpubChapDownloadManager INSTANCE = new EpubChapDownloadManager();

    /**
     * Maps a cache key to its running task. An entry leaves the map when its task finishes or when
     * cancel(key) is called.
     */
    private final Map<String, Task> downloads = new HashMap<>();

    private EpubChapDownloadManager() {
    }

    public static EpubChapDownloadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Downloads {@code request} as the download of {@code key}; {@code listener} is told when it
     * ends. While a download of {@code key} (or of the same file) runs, no other is started and
     * the running one is returned.
     */
    public Task download(final String key, DownloadRequest request, final TaskListener listener) {
        synchronized (this) {
            // A second caller gets the task that is already running, and its own listener is not
            // attached. Only the first caller hears the end.
            Task current = downloads.get(key);
            if (current != null) {
                return current;
            }
        }
        // A task returned from here is not stored under key, so isDownloading(key) stays false and
        // cancel(key) does not reach it.
        Task running = ResourceDownloader.getInstance().getTask(request.filePath);
        if (running != null) {
            // The file is already on its way for another caller; it is not this key's download.
            return running;
        }
        Task task = ResourceDownloader.getInstance().download(request, new TaskListener() {
            @Override
            public void onFinish(Task t, boolean taskFinish, Object data) {
                synchronized (EpubChapDownloadManager.this) {
                    // The identity check keeps a task that has ended from removing a newer task
                    // later stored under the same key.
                    if (downloads.get(key) == t) {
                        downloads.remove(key);
                    }
                }
                if (listener != null) {
                    listener.onFinish(t, taskFinish, data);
                }
            }
        });
        synchronized (this) {
            // The task may already have ended by this point. Storing it then would leave an entry
            // that no listener would ever remove.
            if (!task.isEnded()) {
                downloads.put(key, task);
            }
        }
        return task;
    }

    /** The running download of {@code key}, or null. */
    public synchronized Task getTask(String key) {
        return downloads.get(key);
    }

    public synchronized boolean isDownloading(String key) {
        return downloads.containsKey(key);
    }

    /** Cancels the download of {@code key}, if one runs. */
    public void cancel(String key) {
        Task task;
        synchronized (this) {
            // The entry is removed first, under the lock, so the finish listener that the cancel
            // triggers finds nothing to remove. The cancel itself runs outside the lock.
            task = downloads.remove(key);
        }
        if (task != null) {
            task.cancel();
        }
    }
}
