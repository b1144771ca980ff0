package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Keeps, per serialized book, whether the user asked to be told of new chapters, as the server
 * last confirmed it.
 */
public final class SerialNotifyHelper {

    private static final String KEY_PREFIX = "serial_update_notify_";

    private SerialNotifyHelper() {
    }

    public static void setUpdateNotify(String bookId, boolean on) {
        SPHelper.getInstance().setBoolean(KEY_PREFIX + bookId, on);
    }
}
