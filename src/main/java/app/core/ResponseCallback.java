package app.core;

import org.json.JSONObject;

/** Outcome of one request to the tracking server. */
public interface ResponseCallback {
    /** The server answered {@code code} (HTTP 2xx) with the JSON {@code response}. */
    void onSuccess(int code, JSONObject response);

    /** The request failed: no answer, an error status or an unreadable answer. */
    void onFailure(Throwable e, String message);
}
