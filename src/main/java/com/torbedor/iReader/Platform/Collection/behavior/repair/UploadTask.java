/*
 * Sends one text body by POST to the collection endpoint, with the name as a URL-encoded topic
 * parameter. It maps the HTTP outcome plus the answer's code to one of two abstract callbacks that
 * subclasses implement. BEvent.post subclasses it for each upload to release the topic and notify
 * the listener.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * Uploads one piece of data under a name (the topic) to the server's collection endpoint:
 * POST {@code URL_BASE_PHP + "/api/event/upload?topic=<name>"} (plus the common parameters) with
 * the data as the body. An answer {@code {"code":0,...}} calls {@link #onUploadSuccess()}; an
 * other answer, an error status or no connection calls {@link #onUploadFail()}, on the main
 * thread.
 */
public abstract class UploadTask {

    static final String PATH = "/api/event/upload";

    private final String name;
    private final String data;

    public UploadTask(String name, String data) {
        this.name = name;
        this.data = data;
    }

    /** Starts the upload; the outcome arrives later through the two callbacks. */
    public void upload() {
        // With no data, the failure callback runs at once on the caller's thread and nothing is
        // sent.
        if (data == null) {
            onUploadFail();
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object msgObj) {
                if (msgType == HttpEvent.EVENT_SUCCESS) {
                    if (isOk((String) msgObj)) {
                        onUploadSuccess();
                    } else {
                        onUploadFail();
                    }
                } else if (msgType == HttpEvent.EVENT_FAIL) {
                    onUploadFail();
                }
            }
        });
        String url;
        try {
            // The topic is URL-encoded, so a space becomes "+"; UTF-8 is a required charset, so
            // the exception branch is not expected to run.
            url = URL.URL_BASE_PHP + PATH + "?topic=" + URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        channel.getUrlStringWithData(URL.appendURLParam(url), data.getBytes(Charset.forName("UTF-8")),
                HttpChannel.METHOD_POST, 0);
    }

    private static boolean isOk(String answer) {
        try {
            // A missing code counts as -1, so only an explicit code 0 succeeds and {"code":1}
            // fails; a null or non-JSON answer also fails.
            return new JSONObject(answer).optInt("code", -1) == 0;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    protected abstract void onUploadFail();

    protected abstract void onUploadSuccess();
}
