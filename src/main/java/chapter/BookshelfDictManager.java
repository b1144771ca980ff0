/*
 * Starts chapter-token requests through ReadSessionTracker and remembers the last session it
 * started. requestOrder replays that session's book and chapter with the third tracker argument
 * set to true, and so records it as the last session again. Questions about downloads are passed
 * by cache key to EpubChapDownloadManager.
 */
package chapter;

import callback.Task;
import chapdownload.EpubChapDownloadManager;
import fee.ReadSessionTracker;
import order.OrderResultListener;

/**
 * Gets the chapters of paid serialized books for the reader: the DRM token of a chapter
 * ({@link #execute}, asked again after an order with {@link #requestOrder}) and the state of the
 * book's chapter-pack downloads, which run in {@link EpubChapDownloadManager} under the book's
 * cache keys.
 */
public final class BookshelfDictManager {

    private static final BookshelfDictManager INSTANCE = new BookshelfDictManager();

    /** The last chapter asked for, which an order unlocks. */
    private ReadSessionTracker lastSession;

    private BookshelfDictManager() {
    }

    public static BookshelfDictManager getInstance() {
        return INSTANCE;
    }

    /** Gets the token of {@code session}'s chapter; {@code listener} hears how it ended. */
    public void execute(ReadSessionTracker session, OrderResultListener listener) {
        synchronized (this) {
            // The session is recorded before it starts, so an order placed while the chapter is
            // still loading still finds it. start runs outside the lock.
            lastSession = session;
        }
        session.start(listener);
    }

    /**
     * After the user ordered on the fee page: gets the token of the last chapter asked for again,
     * renewed, so the bought chapter opens; {@code listener} hears whether it is now readable. With
     * no chapter asked for yet, the listener is told at once that nothing was ordered.
     */
    public void requestOrder(OrderResultListener listener) {
        ReadSessionTracker last;
        synchronized (this) {
            last = lastSession;
        }
        if (last == null) {
            // A null result with taskFinish false means nothing was ordered.
            listener.onOrderResult(null, false, null);
            return;
        }
        // Because this goes through execute, the new tracker becomes the last session. A repeated
        // requestOrder asks for the same chapter again.
        execute(new ReadSessionTracker(last.bookId, last.chapterId, true), listener);
    }

    /** The running chapter-pack download under cache key {@code key}, or null. */
    public Task getDownloadTask(String key) {
        return EpubChapDownloadManager.getInstance().getTask(key);
    }

    public boolean isDownloading(String key) {
        return EpubChapDownloadManager.getInstance().isDownloading(key);
    }
}
