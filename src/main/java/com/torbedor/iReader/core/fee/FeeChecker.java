/*
 * Holds the reader's payment state in one shared instance, plus two per-book tables. Store fee
 * info goes into a static table guarded by its own lock. Auto-buy answers come first from an
 * in-memory session override and otherwise from stored preferences. An order result is recorded by
 * onChapterOrderFinished or onBookOrderFinished; the reader then reads isOrderFinished and the
 * download fields, and calls the matching finish method to clear them. release wipes everything
 * except stored settings and the fee info table.
 */
package com.torbedor.iReader.core.fee;

import android.util.SparseArray;

import com.torbedor.iReader.DB.SPHelper;

import app.feeinfo.FeeInfo;

/**
 * The state of paying while a book is read: the order under way (for a chapter or the whole
 * book, and whether the book is then downloaded), whether the book must be reloaded after it,
 * where the order was started from, and the per-book auto-buy setting and store fee info. Nothing
 * here grants a book: a book counts as free only when the store said so.
 */
public class FeeChecker {

    /**
     * Prefix of the stored auto-buy key; the book id is appended, so book 42 gives
     * "fee_auto_buy_42".
     */
    private static final String KEY_AUTO_BUY = "fee_auto_buy_";

    private static final FeeChecker INSTANCE = new FeeChecker();

    /** The store's fee info per book id, as it came. */
    private static final SparseArray<FeeInfo> FEE_INFOS = new SparseArray<FeeInfo>();

    /**
     * Set through setChecked and cleared only by release; nothing else in this class reads it.
     */
    private boolean checked;
    /**
     * Set by a finished chapter order or setNeedReload and cleared only by release; a book order
     * and both finish methods leave it as it was.
     */
    private boolean needReload;
    /**
     * True from an on...OrderFinished call until finishChapterOrder, finishBookOrder or release.
     */
    private boolean orderFinished;
    private boolean autoOrder;
    /**
     * Only a book order can set this; a chapter order resets it to false.
     */
    private boolean downloadBook;
    private String downloadFile;
    private String downloadUrl;
    private String source;
    private String sourcePosition;
    /**
     * Session override per book: an entry here wins over the stored preference in isAutoBuy, and
     * release removes all entries.
     */
    private final SparseArray<Boolean> autoBuy = new SparseArray<Boolean>();

    public static FeeChecker getInstance() {
        return INSTANCE;
    }

    // ---- per book, from the store and the user

    /** Keeps the store's fee info of book {@code bookId}. */
    public static void recordFeeInfo(int bookId, FeeInfo info) {
        // A later put for the same book replaces the earlier info. The lock is shared with
        // isBookFree, so a read never overlaps a put.
        synchronized (FEE_INFOS) {
            FEE_INFOS.put(bookId, info);
        }
    }

    /** The store said book {@code bookId} is free. */
    public static boolean isBookFree(int bookId) {
        synchronized (FEE_INFOS) {
            FeeInfo info = FEE_INFOS.get(bookId);
            // A book with no recorded info counts as not free, so only the store's answer can make
            // it free.
            return info != null && info.isFree;
        }
    }

    /** Chapters of book {@code bookId} are bought without asking (the stored auto-buy setting). */
    public static boolean isAutoBuy(int bookId) {
        // The session value comes first: after setAutoBuy(7, false), book 7 is not auto-buy even
        // if its stored setting is true, until release.
        Boolean set = INSTANCE.autoBuy.get(bookId);
        return set != null ? set : SPHelper.getInstance().getBoolean(KEY_AUTO_BUY + bookId, false);
    }

    /** Orders for book {@code bookId} are placed at once, without the fee dialog. */
    public static boolean isAutoOrder(int bookId) {
        // Auto-order has no setting of its own; it gives the same answer as auto-buy.
        return isAutoBuy(bookId);
    }

    /** Stores the auto-buy setting of book {@code bookId}. */
    public static void saveAutoBuy(int bookId, boolean on) {
        // Writes the stored setting only; a session override set earlier for the same book still
        // wins in isAutoBuy.
        SPHelper.getInstance().setBoolean(KEY_AUTO_BUY + bookId, on);
    }

    /** The auto-buy setting of book {@code bookId} for this session (not stored). */
    public void setAutoBuy(int bookId, boolean on) {
        // Not written to storage, so the value is lost on release.
        autoBuy.put(bookId, on);
    }

    // ---- the order under way

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isNeedReload() {
        return needReload;
    }

    public void setNeedReload(boolean needReload) {
        this.needReload = needReload;
    }

    /** A chapter order went through; {@code auto}: it was placed by auto-buy. */
    public void onChapterOrderFinished(boolean auto) {
        // A chapter order always asks for a reload and never a book download. The download file
        // and URL of an earlier book order are left as they were.
        orderFinished = true;
        autoOrder = auto;
        downloadBook = false;
        needReload = true;
    }

    /** A book order went through; {@code download}: the book file at {@code url} is fetched into {@code file}. */
    public void onBookOrderFinished(boolean auto, boolean download, String file, String url) {
        // Unlike a chapter order, this leaves needReload untouched.
        orderFinished = true;
        autoOrder = auto;
        downloadBook = download;
        downloadFile = file;
        downloadUrl = url;
    }

    public boolean isOrderFinished() {
        return orderFinished;
    }

    public boolean isAutoOrder() {
        return autoOrder;
    }

    public boolean isDownloadBook() {
        return downloadBook;
    }

    public String getDownloadFile() {
        return downloadFile;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /** The reader handled the chapter order. */
    public void finishChapterOrder() {
        // needReload stays set, so the reader can still see that the chapter must be reloaded
        // after it handles the order.
        orderFinished = false;
        autoOrder = false;
    }

    /** The reader handled the book order. */
    public void finishBookOrder() {
        // Also clears the download target, so isDownloadBook and getDownloadFile report nothing
        // until the next book order.
        orderFinished = false;
        autoOrder = false;
        downloadBook = false;
        downloadFile = null;
        downloadUrl = null;
    }

    // ---- where an order starts from (for the order's report)

    /** The order that may follow starts from {@code source} (an event id) at {@code position} (a screen part). */
    public void setSource(String source, String position) {
        // Both values are replaced together; passing nulls forgets where the order came from.
        this.source = source;
        this.sourcePosition = position;
    }

    public void record(String source, String position) {
        // Same as setSource.
        setSource(source, position);
    }

    public String getSource() {
        return source;
    }

    public String getSourcePosition() {
        return sourcePosition;
    }

    /** The reader closed: forgets the order state (stored settings stay). */
    public void release() {
        // Only instance state is reset. Stored auto-buy preferences and the static fee info table
        // survive a close.
        checked = false;
        needReload = false;
        orderFinished = false;
        autoOrder = false;
        downloadBook = false;
        downloadFile = null;
        downloadUrl = null;
        source = null;
        sourcePosition = null;
        autoBuy.clear();
    }
}
