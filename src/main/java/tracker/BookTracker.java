/*
 * Turns reader actions into BEvent behaviour events. trackGift puts the book's id and name into a
 * map under the keys bid and name, and sends it as read_send_gift.
 */
package tracker;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import java.util.HashMap;
import java.util.Map;

/** Records the reader's book actions as behaviour events. */
public final class BookTracker {

    public static final String EVENT_GIFT = "read_send_gift";

    private BookTracker() {
    }

    /** The user opened the gift page of the book. */
    public static void trackGift(String bookId, String bookName) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("bid", bookId);
        params.put("name", bookName);
        BEvent.event(EVENT_GIFT, params);
    }
}
