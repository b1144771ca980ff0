/*
 * Shows a short toast built on the application context. When called off the main thread, it posts
 * the work to a main-looper Handler; null or empty text is ignored.
 */
package com.torbedor.iReader.ui.view.widget;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torbedor.iReader.app.APP;

/**
 * Shows short toasts with the application context, from any thread.
 */
public class ToastHelper {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ToastHelper() {
    }

    public static void show(final String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // On the main thread the toast is shown at once; otherwise it waits its turn in the main
        // queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(APP.getAppContext(), text, Toast.LENGTH_SHORT).show();
        } else {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(APP.getAppContext(), text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
