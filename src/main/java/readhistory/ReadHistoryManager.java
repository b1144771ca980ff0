/*
 * Queues read-history writes on one background thread, so they run in the order they were added
 * and never on the caller's thread. Each task fills in the item's pinyin before inserting it.
 */
package readhistory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import data.readhistory.ReadHistoryDatabase;
import model.readhistory.ReadHistoryItem;

/**
 * Writes the reader's read history: each opened book becomes (or refreshes) its row in the read
 * history table, off the main thread.
 */
public final class ReadHistoryManager {

    private static final ReadHistoryManager INSTANCE = new ReadHistoryManager();

    /**
     * With a single thread, writes to the table never overlap; this class never shuts the executor
     * down.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    private ReadHistoryManager() {
    }

    public static ReadHistoryManager getInstance() {
        return INSTANCE;
    }

    /** Stores the record; null, or a record without a book id, is dropped by the table. */
    public void addRecord(final ReadHistoryItem item) {
        if (item == null) {
            return;
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                item.fillPinyin();
                ReadHistoryDatabase.getInstance().insert(item);
            }
        });
    }
}
