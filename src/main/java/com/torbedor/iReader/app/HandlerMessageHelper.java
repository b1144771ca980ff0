/*
 * Wraps a main-looper Handler whose messages all pass through dispatch. dispatch drops, defers or
 * forwards each one according to the flags that onStop, onResume and onDestroy set, so the host
 * must forward those lifecycle calls. All state is touched only on the main thread, since messages
 * and lifecycle callbacks both arrive there.
 */
package com.torbedor.iReader.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A main-thread Handler tied to a screen's lifecycle: messages reach the callback while the screen
 * is started; those sent while it is stopped are kept and delivered on resume; after onDestroy (or
 * once the activity is finishing) they are dropped.
 */
public class HandlerMessageHelper {

    private final Activity activity;
    private final Handler.Callback callback;
    private final List<Message> deferred = new ArrayList<>();
    /**
     * Starts false, so messages are delivered directly before the first onStop.
     */
    private boolean stopped;
    private boolean destroyed;
    private final Handler handler;

    /**
     * @param activity the host; messages are dropped once it is finishing
     * @param callback receives the messages
     * @param owner    the view the helper serves (not used by the helper itself)
     */
    public HandlerMessageHelper(Activity activity, Handler.Callback callback, Object owner) {
        this.activity = activity;
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                dispatch(msg);
            }
        };
    }

    private void dispatch(Message msg) {
        if (destroyed || (activity != null && activity.isFinishing())) {
            return;
        }
        if (stopped) {
            // The looper recycles msg once handleMessage returns, so a copy is kept. The
            // callback's boolean result is ignored here and in the direct call below.
            deferred.add(Message.obtain(msg));
            return;
        }
        callback.handleMessage(msg);
    }

    public Handler getHandler() {
        return handler;
    }

    public void onResume() {
        stopped = false;
        // Drains a copy, so deferred is already empty while the callbacks run, and a message
        // arriving meanwhile is handled normally. Each copy is recycled after its dispatch; if the
        // screen finishes during the loop, dispatch drops the rest.
        List<Message> pending = new ArrayList<>(deferred);
        deferred.clear();
        for (Message msg : pending) {
            dispatch(msg);
            msg.recycle();
        }
    }

    public void onPause() {
    }

    public void onStop() {
        stopped = true;
    }

    public void onDestroy() {
        destroyed = true;
        deferred.clear();
        // The null token removes every pending message and posted runnable of this handler.
        handler.removeCallbacksAndMessages(null);
    }
}
