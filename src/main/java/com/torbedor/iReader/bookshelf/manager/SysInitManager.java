/*
 * requestInit fires one HTTP request and remembers its URL in a static field that acts as the
 * once-per-process guard. The listener clears that field when the request fails or when apply
 * rejects the answer, so the next call can try again. apply parses the JSON answer, hands config
 * to ServerConfigHandler and limitFree to ShelfLimitManager.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The system-init request (server settings fetched once the shelf is up). The shelf asks for it on
 * every resume; only the first call of a process counts, unless it failed. The answer's body
 * carries the remote settings ({@code config}, applied by ServerConfigHandler) and the books the
 * store gives away for a limited time ({@code limitFree}, kept by ShelfLimitManager).
 */
public final class SysInitManager {

    /**
     * Non-null while a request is pending or after one succeeded; read and written only under the
     * class lock.
     */
    private static String requestedUrl;

    private SysInitManager() {
    }

    /** Requests the first non-empty init URL of the process; later calls are ignored. */
    public static synchronized void requestInit(String url) {
        // A second call while the first request is still pending is ignored too, even with a
        // different URL.
        if (requestedUrl != null || TextUtils.isEmpty(url)) {
            return;
        }
        requestedUrl = url;
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object resultObj) {
                // A failed request or a bad answer is asked again on the next resume.
                if (msgType == 0 || (msgType == 5 && !apply(String.valueOf(resultObj)))) {
                    // The callback runs outside requestInit's lock, so it takes the class lock
                    // itself before resetting the guard.
                    synchronized (SysInitManager.class) {
                        requestedUrl = null;
                    }
                }
            }
        });
        channel.getUrlString(URL.appendURLParam(url), 0, 0);
    }

    private static boolean apply(String answer) {
        try {
            JSONObject json = new JSONObject(answer);
            JSONObject body = json.optJSONObject("body");
            // An answer needs code 0 and a body object; for example {"code":1,"body":{}} is
            // rejected, and the request is sent again on the next call.
            if (json.optInt("code", -1) != 0 || body == null) {
                return false;
            }
            JSONObject config = body.optJSONObject("config");
            if (config != null) {
                new ServerConfigHandler().applyRemoteConfig(config.toString());
            }
            // Called even when limitFree is missing; optJSONArray then gives null, and
            // setLimitFreeBooks skips a null array.
            ShelfLimitManager.getInstance().setLimitFreeBooks(body.optJSONArray("limitFree"));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
