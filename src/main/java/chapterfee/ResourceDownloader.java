/*
 * Runs file downloads through HttpChannel and tracks them by target path in a map guarded by the
 * instance lock. download checks for and registers the task under one lock hold, then wires the
 * channel's success and failure events to finish the task. The task's own listener removes the map
 * entry, stops the transfer if the task was cancelled, and then tells the caller.
 */
package chapterfee;

import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import java.util.HashMap;
import java.util.Map;

import callback.Task;
import callback.TaskListener;

/**
 * Downloads the files a paid book needs (its shared resources, chapter packs) with the app's
 * HTTP channel. A download runs as a {@link Task} keyed by its file path; asking again for a
 * file already on its way starts nothing and returns the running task (only its first listener
 * is told).
 */
public final class ResourceDownloader {

    private static final ResourceDownloader INSTANCE = new ResourceDownloader();

    /**
     * Maps a target path to its running task. The entry is removed in the task's finish listener.
     */
    private final Map<String, Task> running = new HashMap<>();

    private ResourceDownloader() {
    }

    public static ResourceDownloader getInstance() {
        return INSTANCE;
    }

    /**
     * Downloads {@code request.url} (the common parameters added) into {@code request.filePath};
     * {@code listener} is told with the file path on success, or the failure message.
     */
    public Task download(DownloadRequest request, final TaskListener listener) {
        final String key = request.filePath;
        // The channel is created before the lock so the finish listener can stop it. For a
        // duplicate request it is never used to send anything.
        final HttpChannel channel = new HttpChannel();
        final Task task;
        synchronized (this) {
            Task current = running.get(key);
            // The caller's listener is not attached to the running task, so only the first caller
            // hears the end.
            if (current != null) {
                return current;
            }
            task = new Task(key, new TaskListener() {
                @Override
                public void onFinish(Task t, boolean taskFinish, Object data) {
                    synchronized (ResourceDownloader.this) {
                        // Removed before the caller is told, so a listener that downloads the same
                        // path again starts a fresh transfer.
                        running.remove(key);
                    }
                    if (t.isCanceled()) {
                        // A cancelled task also passes through this listener, and the HTTP
                        // transfer is stopped along with it.
                        channel.cancel();
                    }
                    if (listener != null) {
                        listener.onFinish(t, taskFinish, data);
                    }
                }
            });
            // The check and the put happen under the same lock, so two callers cannot both start
            // the same path.
            running.put(key, task);
        }
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object msgObj) {
                // Only success and failure end the task. Other event types, such as progress, are
                // ignored.
                if (msgType == HttpEvent.EVENT_SUCCESS) {
                    task.finish(true, msgObj);
                } else if (msgType == HttpEvent.EVENT_FAIL) {
                    task.finish(false, msgObj);
                }
            }
        });
        // The request is sent only after the listener is set and the task is registered, so an
        // early answer still finds both.
        channel.getUrlFile(URL.appendURLParam(request.url), request.filePath);
        return task;
    }

    /** The running download into {@code filePath}, or null. */
    public synchronized Task getTask(String filePath) {
        return running.get(filePath);
    }
}
