/*
 * Coordinates the reader's paid-chapter work. Tokens come through BookshelfDictManager, chapter
 * files and pack keys through EpubChapDownloadManager, and pack chapters through Ebk3Manager.
 * Every start stores its task in running, so the progress dialog's cancel stops the most recent
 * one. An order placed without a listener sets pendingOrder. Its answer goes to the per-book
 * listener registered with setListener, and a finished order also sets needRefresh. The flags are
 * volatile because the reader, the shelf and network callbacks write and read them.
 */
package chapterfee;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.ebk3.ChapDownload_Block;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadInfo;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadListener;
import com.torbedor.iReader.core.ebk3.Ebk3Manager;
import com.torbedor.iReader.core.serializedEpub.EpubKeyHelper;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import callback.Task;
import callback.TaskListener;
import chapdownload.EpubChapDownloadManager;
import chapter.BookshelfDictManager;
import contract.IdeaContract;
import fee.DownloadLayout;
import fee.ReadSessionTracker;
import order.OrderResult;
import order.OrderResultListener;

/**
 * Whether the paid-chapter flow is active. The reader switches it on; the shelf switches it off
 * whenever it comes to the front.
 *
 * It also runs the reader's paid-chapter work: a chapter's reading token
 * ({@link #requestToken}), the token renewed after an order ({@link #requestOrder}; with no
 * listener the order is left to the fee page and stays pending until the reader resumes),
 * downloads of chapters and chapter packs, and the cancel of what runs from its progress dialog.
 */
public class ChapterFeeManager {

    private static final ChapterFeeManager INSTANCE = new ChapterFeeManager();

    /**
     * Volatile so that a value set on one thread is seen by the next read on another.
     */
    private volatile boolean enabled;

    private volatile boolean pendingOrder;
    private volatile boolean needRefresh;
    /**
     * Keys are book ids as decimal text, the form requestOrder looks them up by.
     */
    private final Map<String, OrderResultListener> listeners = new HashMap<>();
    /**
     * The most recently started task, guarded by the instance lock. Each start replaces it, so
     * only the latest one can be cancelled.
     */
    private Task running;

    private ChapterFeeManager() {
    }

    public static ChapterFeeManager getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Cancels the fee work that runs when its progress dialog is cancelled. */
    public static class ProgressListener implements APP.CancelCallback {
        @Override
        public void onCancel(Object tag) {
            // The dialog's cancel goes to the shared instance and does not depend on the tag.
            getInstance().cancelRunning();
        }
    }

    /** As {@link ProgressListener}. */
    public static class CancelHandler extends ProgressListener {
    }

    private synchronized void cancelRunning() {
        if (running != null) {
            running.cancel();
            // Cleared so that a second cancel does nothing.
            running = null;
        }
    }

    /** The listener of book {@code bookKey} (its id) told of its orders made on the fee page; null removes it. */
    public synchronized void setListener(String bookKey, OrderResultListener listener) {
        if (listener == null) {
            listeners.remove(bookKey);
        } else {
            listeners.put(bookKey, listener);
        }
    }

    /** True once an order ended while the reader was away, until {@link #setNeedRefresh}(false). */
    public boolean isNeedRefresh() {
        return needRefresh;
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    /** True while an order left to the fee page has not been picked up. */
    public boolean hasPendingOrder() {
        return pendingOrder;
    }

    public void clearPendingOrder() {
        pendingOrder = false;
    }

    /** Gets the reading token of {@code chapter} of {@code bookId} ({@code force}: renewed); {@code listener} hears how it ended. */
    public void requestToken(int bookId, int chapter, final TaskListener listener, boolean force) {
        // The task is named bookId_chapter, for example "12_3" for book 12, chapter 3.
        final Task task = new Task(bookId + "_" + chapter, listener);
        synchronized (this) {
            running = task;
        }
        BookshelfDictManager.getInstance().execute(new ReadSessionTracker(bookId, chapter, force), new OrderResultListener() {
            @Override
            public void onOrderResult(OrderResult result, boolean taskFinish, Object data) {
                // On success the task finishes with the OrderResult, and otherwise with the data
                // carried by the failure.
                task.finish(taskFinish, taskFinish ? result : data);
            }
        });
    }

    /**
     * Orders {@code chapter} of {@code bookId}: its token is asked again, renewed, so the bought
     * chapter opens; {@code listener} hears whether it is readable. With no listener the order is
     * pending (the user pays on the fee page) and the book's listener ({@link #setListener}) is told.
     */
    public void requestOrder(final int bookId, int chapter, final OrderResultListener listener, boolean force) {
        if (listener == null) {
            // Set before the request starts, and cleared only by clearPendingOrder.
            pendingOrder = true;
        }
        // The token is always asked for renewed, whatever force says.
        BookshelfDictManager.getInstance().execute(new ReadSessionTracker(bookId, chapter, true), new OrderResultListener() {
            @Override
            public void onOrderResult(OrderResult result, boolean taskFinish, Object data) {
                OrderResultListener target = listener;
                if (target == null) {
                    synchronized (ChapterFeeManager.this) {
                        // The listener is looked up when the answer arrives, so a listener
                        // registered after the order was placed still hears it. If no listener is
                        // registered, the answer is dropped.
                        target = listeners.get(String.valueOf(bookId));
                    }
                    if (taskFinish) {
                        // needRefresh is set only for a finished order, never for a failed one.
                        needRefresh = true;
                    }
                }
                if (target != null) {
                    target.onOrderResult(result, taskFinish, data);
                }
            }
        });
    }

    /** As {@link #requestOrder}: buys {@code chapter} of {@code bookId}. */
    public void orderChapter(int bookId, int chapter, OrderResultListener listener, boolean force) {
        requestOrder(bookId, chapter, listener, force);
    }

    /**
     * Downloads {@code chapter} of serialized epub {@code bookId} to its chapter file; {@code listener} hears how it ended.
     * A chapter not bought comes as its order (JSON): the reader gets it as message 90071, as {@link ChapDownload_Block}
     * sends it, the download fails and no chapter file is written.
     */
    public void fetchChapter(int bookId, int chapter, final OrderResultListener listener, boolean force) {
        final String path = PATH.getSerializedEpubChapPathName(bookId, chapter);
        // The transfer goes to path + ".tmp", so a partial download or an order answer never sits
        // at the chapter path. The chapter path is also the download key, so a second fetch of the
        // same chapter returns the task already running.
        final File tmp = new File(path + ".tmp");
        DownloadRequest request = new DownloadRequest(bookId, Util.getBookChapTmpDownloadURL(bookId, chapter), tmp.getPath());
        Task task = EpubChapDownloadManager.getInstance().download(path, request, new TaskListener() {
            @Override
            public void onFinish(Task t, boolean taskFinish, Object data) {
                ReadOrder order = null;
                try {
                    if (taskFinish) {
                        // parseOrder throws for real chapter content, which leaves order null.
                        // Only an order answer reaches sendMessage.
                        order = ChapDownload_Block.parseOrder(FILE.read(tmp.getPath()));
                        APP.sendMessage(90071, order);
                    }
                } catch (Exception notAnOrder) {
                    // no order: the chapter itself
                }
                // The result is success only when the transfer finished, the file was not an order
                // and the rename worked. For example, a finished transfer that held an order gives
                // false.
                taskFinish = taskFinish && order == null && tmp.renameTo(new File(path));
                // The temporary file is removed in every case. After a successful rename it no
                // longer exists under that name.
                tmp.delete();
                if (listener != null) {
                    // The result is always null. Only the success flag and the transfer's data
                    // tell the listener what happened.
                    listener.onOrderResult(null, taskFinish, data);
                }
            }
        });
        synchronized (this) {
            // The task stored may be another caller's running download, which download returned
            // instead of starting a new one.
            running = task;
        }
    }

    /**
     * Orders the chapter pack {@code order}: with no {@code url} its first chapter is ordered
     * ({@link #requestOrder}); else the book's key at {@code url} is downloaded into the book's folder (under the book's pack key, {@link EpubKeyHelper#getAltKey}),
     * then the pack's chapters, from its first to the last one the key counts, into the chapter folder
     * as {@link Ebk3Manager} fetches them; its progress shown through {@code progress} (may be null). {@code callback} hears how it ended.
     */
    public void orderChapPack(int type, String url, final ChapPackFeeInfo order, final OrderResultListener callback,
                              final DownloadLayout.IDownloadLayoutProgressListener progress) {
        if (url == null || url.length() == 0) {
            // A null callback here makes the order pending, because requestOrder treats a null
            // listener that way.
            requestOrder(order.bookId, order.startIndex, callback, true);
            return;
        }
        // The pack key file goes into the book's folder, for example "pack_1_20" for startIndex 1
        // and endIndex 20 at the time of the call.
        String path = PATH.getSerializedEpubBookDir(order.bookId) + "pack_" + order.startIndex + "_" + order.endIndex;
        final DownloadLayout.ProgressEvent event = new DownloadLayout.ProgressEvent();
        event.chapterId = order.startIndex;
        if (progress != null) {
            // The same event object is reported again when the pack ends, with its progress then
            // set to 100 or 0.
            progress.onEventProgress(event, false);
        }
        // The key names the download in EpubChapDownloadManager and is also the bookFile that Ebk3
        // progress events are matched against.
        final String key = EpubKeyHelper.getAltKey(String.valueOf(order.bookId));
        final String keyPath = path;
        Task task = EpubChapDownloadManager.getInstance().download(key, new DownloadRequest(order.bookId, url, path), new TaskListener() {
            @Override
            public void onFinish(Task t, boolean taskFinish, final Object data) {
                if (taskFinish) {
                    try {
                        // endIndex is replaced by the chapter count in the downloaded key file. A
                        // key file without body.chapters makes the whole pack fail.
                        order.endIndex = new JSONObject(FILE.read(keyPath)).getJSONObject("body").getInt("chapters");
                    } catch (JSONException e) {
                        taskFinish = false;
                    }
                }
                if (!taskFinish) {
                    packEnded(event, false, data, progress, callback);
                    return;
                }
                // This replaces Ebk3Manager's single download listener. Only events for this
                // pack's key end the pack, and others are ignored.
                Ebk3Manager.getInstance().setDownloadListener(new Ebk3DownloadListener() {
                    @Override
                    public void onEventProgress(Ebk3DownloadInfo info, boolean success) {
                        if (key.equals(info.bookFile)) {
                            packEnded(event, success, data, progress, callback);
                        }
                    }
                });
                // Fetches chapters startIndex through the endIndex just read, under the pack key.
                Ebk3Manager.getInstance().download(order.bookId, order.startIndex, key, order.endIndex);
            }
        });
        synchronized (this) {
            running = task;
        }
    }

    private static void packEnded(DownloadLayout.ProgressEvent event, boolean success, Object data,
                                  DownloadLayout.IDownloadLayoutProgressListener progress, OrderResultListener callback) {
        if (progress != null) {
            // There are no partial steps: progress jumps to 100 on success and to 0 on failure.
            event.progress = success ? 100 : 0;
            progress.onEventProgress(event, success);
        }
        if (callback != null) {
            callback.onOrderResult(null, success, data);
        }
    }

    /** As {@link #orderChapPack(int, String, ChapPackFeeInfo, OrderResultListener, DownloadLayout.IDownloadLayoutProgressListener)}, with no progress shown. */
    public void orderChapPack(int type, String url, ChapPackFeeInfo order, OrderResultListener callback,
                              IdeaContract.IdeaPresenter presenter) {
        // The cast picks the progress-listener overload, because a bare null would match both
        // overloads. presenter and type are not passed on.
        orderChapPack(type, url, order, callback, (DownloadLayout.IDownloadLayoutProgressListener) null);
    }
}
