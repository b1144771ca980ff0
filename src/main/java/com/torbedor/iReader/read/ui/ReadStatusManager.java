/*
 * A process-wide singleton caches each book's value in a SparseArray the first time it is asked
 * for. The value is read from SPHelper under the key prefix plus the book id. Both queries go
 * through autoOrder, and every public method is synchronized on the instance, so the lookup and
 * cache fill happen as one step. A stored 1 means auto-order, any other stored value means a
 * setting exists but is off, and a missing key caches -1.
 */
package com.torbedor.iReader.read.ui;

import android.util.SparseArray;

import com.torbedor.iReader.DB.SPHelper;

/**
 * The reading state saved per book: whether the reader buys the next chapters of a book
 * automatically (its auto-order setting). Values are read from the preferences once per book and
 * kept while a book is open; {@link #clear()} drops what is kept when the reader closes.
 */
public class ReadStatusManager {

    private static final String KEY_AUTO_ORDER = "read_status_auto_order_";
    /**
     * Default for a missing key. It is cached too, so a book without a setting is not read again
     * until clear.
     */
    private static final int NO_SETTING = -1;

    private static final ReadStatusManager INSTANCE = new ReadStatusManager();

    private final SparseArray<Integer> autoOrders = new SparseArray<>();

    private ReadStatusManager() {
    }

    public static ReadStatusManager getInstance() {
        return INSTANCE;
    }

    /** True when an auto-order setting has been saved for this book. */
    public synchronized boolean hasAutoOrderSetting(int bookId) {
        return autoOrder(bookId) != NO_SETTING;
    }

    /** True when the book's saved setting is to order automatically (false without a setting). */
    public synchronized boolean isAutoOrder(int bookId) {
        return autoOrder(bookId) == 1;
    }

    public synchronized void clear() {
        autoOrders.clear();
    }

    private int autoOrder(int bookId) {
        Integer value = autoOrders.get(bookId);
        if (value == null) {
            value = SPHelper.getInstance().getInt(KEY_AUTO_ORDER + bookId, NO_SETTING);
            // Example: book 42 reads key "read_status_auto_order_42". A later change to that key
            // is not seen until clear drops the cached value.
            autoOrders.put(bookId, value);
        }
        return value;
    }
}
