/*
 * Each start sends one server time request, and onAnswer both saves the stamp and tells the
 * callback. The callback is read when the answer arrives, not when start runs, so a callback set
 * after start still hears the answer.
 */
package com.torbedor.iReader.core.drm;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the server's time, which the keys of DRM books are checked against (a phone's clock
 * can be set back). The answer is {@code {"code":0,"body":{"timestamp":"<seconds>"}}}; the
 * callback hears it, or an error text, on the main thread, and the last one is kept in
 * {@link SPHelper}.
 */
public class DRMHelper {

    /** The server time request (no constant for it on URL yet). */
    static final String PATH_TIME_STAMP = "/api/drm/timestamp";
    /** The last server time that came (the reader shows it when a check fails). */
    static final String KEY_SERVICE_TIME = "DRM_CORE_PREFIX_EpubServiceTime";

    /**
     * Read at answer time; if it is null then, the answer is dropped and nothing is saved.
     */
    private TimeStampCallback callback;

    public void setCallback(TimeStampCallback callback) {
        this.callback = callback;
    }

    public void start() {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int what, Object data) {
                // Without a callback the answer is ignored entirely, including the save to
                // SPHelper.
                if (callback == null) {
                    return;
                }
                // Event codes other than these three produce no call.
                if (what == HttpEvent.EVENT_SUCCESS) {
                    onAnswer(String.valueOf(data));
                } else if (what == HttpEvent.EVENT_FAIL || what == HttpEvent.EVENT_ERR_STATUS) {
                    // The text carries whatever data the channel passed, for example "request
                    // failed: null" when it gave none.
                    callback.onError("request failed: " + data);
                }
            }
        });
        // Each start makes a new channel, so two calls run two independent requests.
        channel.request(URL.appendURLParam(URL.URL_BASE_PHP + PATH_TIME_STAMP));
    }

    private void onAnswer(String text) {
        try {
            JSONObject json = new JSONObject(text);
            JSONObject body = json.optJSONObject("body");
            // A missing body or timestamp leaves stamp null, which routes to onError with the raw
            // text.
            String stamp = body == null ? null : body.optString("timestamp", null);
            // Success needs a code of exactly 0 (an absent code counts as -1) and a non-empty
            // stamp: {"code":0,"body":{"timestamp":"12345"}} saves "12345" and calls onComplete,
            // while code 1 calls onError.
            if (json.optInt("code", -1) == 0 && stamp != null && stamp.length() > 0) {
                // Saved before the callback, so code inside onComplete that reads the stored key
                // already sees the new value.
                SPHelper.getInstance().setString(KEY_SERVICE_TIME, stamp);
                callback.onComplete(stamp);
            } else {
                callback.onError(text);
            }
        } catch (JSONException e) {
            // Text that is not JSON at all is also reported raw, as the error.
            callback.onError(text);
        }
    }
}
