/*
 * Sends a form-encoded POST through the inherited HttpEvent machinery and forwards each resulting
 * event to the callback given at construction.
 */
package com.torbedor.net;

import java.util.Map;

/**
 * A form POST whose events go to an {@link HttpCallback} on the main thread; success carries the
 * response body as a String.
 */
public class HttpPostTask extends HttpEvent {

    private final HttpCallback callback;

    public HttpPostTask(HttpCallback callback) {
        this.callback = callback;
    }

    public void post(String url, Map<String, String> params) {
        send(url, encodeForm(params), FORM_TYPE, null, false, 0);
    }

    @Override
    protected void dispatch(int msgType, Object msgObj) {
        if (callback != null) {
            callback.onHttpEvent(msgType, msgObj);
        }
    }
}
