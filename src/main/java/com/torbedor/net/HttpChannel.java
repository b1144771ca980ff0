package com.torbedor.net;

import java.util.Map;

/**
 * The app's HTTP request: set a listener, then start one of the request methods. Events reach
 * the {@link HttpEventListener2} on the main thread (see {@link HttpEvent}); success carries the
 * body as a String, the bytes for {@link #getUrlByteArray}, or the file path for
 * {@link #getUrlFile}.
 */
public class HttpChannel extends HttpEvent {

    /** Method code for POST; every other code means GET. */
    public static final int METHOD_POST = 1;

    private HttpEventListener2 listener;

    /** Whether a request may answer from the cache first: the request types the loaders take. */
    public enum CacheMode {
        /** Network only; the answer is not kept. */
        NET_ONLY(0),
        /** The kept answer when the network fails. */
        CACHE_THEN_NET(1);

        private final int requestType;

        CacheMode(int requestType) {
            this.requestType = requestType;
        }

        public int getRequstType() {
            return requestType;
        }
    }

    public void setOnHttpEventListener(HttpEventListener2 listener) {
        this.listener = listener;
    }

    /** As {@link #setOnHttpEventListener}. */
    public void setListener(HttpEventListener2 listener) {
        setOnHttpEventListener(listener);
    }

    /** As {@link #setOnHttpEventListener}. */
    public void setHttpListener(HttpEventListener2 listener) {
        setOnHttpEventListener(listener);
    }

    /**
     * Fetches the URL as text. {@code method} is {@link #METHOD_POST} (empty body) or GET;
     * {@code retries} is how many times a connection failure is retried.
     */
    public void request(String url, int method, int retries) {
        send(url, method == METHOD_POST ? new byte[0] : null, FORM_TYPE, null, false, retries);
    }

    /** Same as {@link #request}. */
    public void getUrlString(String url, int method, int retries) {
        request(url, method, retries);
    }

    /**
     * Sends {@code data} as the request body and answers the body as text. A body always makes
     * the request a POST, so {@code method} does not change it.
     */
    public void getUrlStringWithData(String url, byte[] data, int method, int retries) {
        send(url, data == null ? new byte[0] : data, "application/octet-stream", null, false, retries);
    }

    /** Posts the map as a form and answers the body as text. */
    public void getUrlStringWithParams(String url, Map<?, ?> params) {
        send(url, encodeForm(params), FORM_TYPE, null, false, 0);
    }

    /** Fetches the URL (POSTing {@code data} when non-null) and answers the raw bytes. */
    public void getUrlByteArray(String url, byte[] data) {
        send(url, data, "application/octet-stream", null, true, 0);
    }

    /** Downloads the URL into {@code fileName}, with events 7 and 4 before success. */
    public void getUrlFile(String url, String fileName) {
        send(url, null, null, fileName, false, 0);
    }

    @Override
    protected void dispatch(int msgType, Object msgObj) {
        if (listener != null) {
            listener.onHttpEvent(this, msgType, msgObj);
        }
    }

    /** Fetches the URL as text with GET, without retries. */
    public void request(String url) {
        request(url, 0, 0);
    }

    /** A GET answered as text, without retries. */
    public void getUrlString(String url) {
        request(url, 0, 0);
    }

    /** As {@link #getUrlString(String)}. */
    public void requestUrl(String url) {
        getUrlString(url);
    }

    /** As {@link #getUrlStringWithParams}: posts the map as a form. */
    public void post(String url, Map<?, ?> params) {
        getUrlStringWithParams(url, params);
    }

    /** As {@link #getUrlStringWithData}: posts {@code data} as the body. */
    public void post(String url, byte[] data) {
        getUrlStringWithData(url, data, METHOD_POST, 0);
    }
}
