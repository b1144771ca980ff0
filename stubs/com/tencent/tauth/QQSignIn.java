// Stand-in for QQ's sign-in (the QQ open SDK, which no registry here serves): keeps each sign-in request the app sends to QQ until the user answers it in QQ (answer), then hands that answer back to the app on the main thread, as WeChat's comes back through the app's WeChat entry.
package com.tencent.tauth;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class QQSignIn {

    /** Told QQ's answer to one sign-in request. */
    public interface Listener {
        /** {@code code}: the one-time sign-in code the user's agreement gives, or null when the user declined. */
        void onAnswer(String code);
    }

    private static final List<Listener> REQUESTS = new ArrayList<>();

    private QQSignIn() {
    }

    /** Asks QQ to sign the user in; the answer goes to {@code listener}. */
    public static synchronized void login(Listener listener) {
        REQUESTS.add(listener);
    }

    /** The user's answer in QQ to the oldest open request ({@code code} null: declined); false when none is open. */
    public static boolean answer(final String code) {
        final Listener listener;
        synchronized (QQSignIn.class) {
            if (REQUESTS.isEmpty()) {
                return false;
            }
            listener = REQUESTS.remove(0);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAnswer(code);
            }
        });
        return true;
    }
}
