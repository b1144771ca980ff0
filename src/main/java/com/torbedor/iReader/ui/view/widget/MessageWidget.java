/*
 * A static-only helper that drops null or empty text and hands the rest to ToastHelper, which
 * shows it from any thread.
 */
package com.torbedor.iReader.ui.view.widget;

import android.text.TextUtils;

/**
 * Shows a short message (a text sent to a screen's handler) to the user as a toast.
 */
public final class MessageWidget {

    private MessageWidget() {
    }

    /** Shows {@code message}; an empty message shows nothing. */
    public static void show(String message) {
        if (!TextUtils.isEmpty(message)) {
            ToastHelper.show(message);
        }
    }
}
