/*
 * Writes the device name for each book into SPHelper under a key made of a fixed prefix plus the
 * database id, overwriting the previous value.
 */
package bookstatus;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Remembers on which device an EBK book was last read, so a book file carried over to another
 * device can be told apart. The reader marks the book when it is closed.
 */
public final class EbkStatusHelper {

    private static final String KEY_PREFIX = "ebk_status_";

    private static final EbkStatusHelper INSTANCE = new EbkStatusHelper();

    private EbkStatusHelper() {
    }

    public static EbkStatusHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Marks the book with database id {@code bookId} as read on {@code device} (brand + model).
     */
    public void markStatus(long bookId, String device) {
        // Example: book 15 uses key ebk_status_15; a null device is stored as empty text.
        SPHelper.getInstance().setString(KEY_PREFIX + bookId, device == null ? "" : device);
    }
}
