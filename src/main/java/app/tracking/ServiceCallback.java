/*
 * Ends the tracking session once the server has answered the end report; both outcomes post a
 * ShutdownRunnable to the main looper, so teardown always runs on the main thread.
 */
package app.tracking;

import android.os.Handler;
import android.os.Looper;

import app.core.ResponseCallback;

import org.json.JSONObject;

/**
 * Outcome of the session-end report sent by {@link StatSdk#stop()}: whatever the answer, the
 * SDK is then shut down on the main thread.
 */
final class ServiceCallback implements ResponseCallback {
    @Override
    public void onSuccess(int code, JSONObject response) {
        new Handler(Looper.getMainLooper()).post(new ShutdownRunnable(this));
    }

    @Override
    public void onFailure(Throwable e, String message) {
        new Handler(Looper.getMainLooper()).post(new ShutdownRunnable(this));
    }
}
