/*
 * Keeps a single counter in SPHelper and raises it by one for each online book added, through a
 * process-wide singleton.
 */
package booktag;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Counts the user's reading behaviours that shape the recommendation tags; here, how many books
 * were added to the shelf from the reader.
 */
public final class BehaviorTagManager {

    private static final String KEY_ADDED_COUNT = "behavior_tag_book_added";

    private static final BehaviorTagManager INSTANCE = new BehaviorTagManager();

    private BehaviorTagManager() {
    }

    public static BehaviorTagManager getInstance() {
        return INSTANCE;
    }

    /** Counts one more book added to the shelf; a local book (id 0 or less) is not counted. */
    public synchronized void onBookAdded(int bookId) {
        if (bookId <= 0) {
            return;
        }
        SPHelper sp = SPHelper.getInstance();
        // The read and the write happen inside the synchronized method, so two adds on different
        // threads do not lose a count: 4 becomes 5, then 6.
        sp.setInt(KEY_ADDED_COUNT, sp.getInt(KEY_ADDED_COUNT, 0) + 1);
    }
}
