/*
 * Keeps one running HttpEvent per target file path in a process-wide singleton, with all map
 * access under its lock, so cancelAll can stop every download from any thread.
 */
package bookdownload;

import com.torbedor.net.HttpEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The running downloads of book files, by the path they are written to. Opening a book that is
 * not on the device starts one; the reader cancels them all when the user leaves during the open.
 */
public final class BookDownloadManager {

    private static final BookDownloadManager INSTANCE = new BookDownloadManager();

    private final Map<String, HttpEvent> downloads = new LinkedHashMap<>();

    private BookDownloadManager() {
    }

    public static BookDownloadManager getInstance() {
        return INSTANCE;
    }

    /** Records {@code download} as the running download of {@code filePath}. */
    public synchronized void add(String filePath, HttpEvent download) {
        // A second download for the same path replaces the first entry, which cancelAll then no
        // longer reaches.
        downloads.put(filePath, download);
    }

    /** Forgets the download of {@code filePath} once it has ended. */
    public synchronized void remove(String filePath) {
        downloads.remove(filePath);
    }

    /** Cancels every running book download. */
    public void cancelAll() {
        List<HttpEvent> running;
        synchronized (this) {
            // Copies and clears under the lock, then cancels outside it, so other threads are not
            // blocked while each download cancels.
            running = new ArrayList<>(downloads.values());
            downloads.clear();
        }
        for (HttpEvent download : running) {
            download.cancel();
        }
    }
}
