/*
 * Sends tracking requests on one daemon worker thread, so they run in submission order, one at a
 * time. Each post opens a connection, writes the JSON as UTF-8 and reports to the callback on that
 * thread. A 2xx answer goes to onSuccess, and everything else to onFailure.
 */
package app.core;

import android.content.Context;

import com.reyun.tracking.common.CommonUtil;
import com.reyun.tracking.common.SdkType;
import com.torbedor.iReader.app.URL;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts JSON to the tracking server, one request at a time on a background thread, and reports
 * the outcome to a {@link ResponseCallback} on that thread. Addresses are
 * {@link #BASE_URL} + path, moved onto the debug custom host by {@link URL#toConversion}.
 */
public final class RequestSender {
    /** The tracking server. */
    public static final String BASE_URL = "https://tracking.example/";
    /** Path of single events. */
    public static final String EVENT_PATH = "receive/event";

    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 15000;
    /**
     * A single daemon thread keeps requests in order and does not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tracking-sender");
        t.setDaemon(true);
        return t;
    });

    private RequestSender() {
    }

    /** Posts {@code body} to {@code path}. */
    public static void sendRequest(Context context, final String path, final JSONObject body,
            final ResponseCallback callback, SdkType type) {
        // body.toString() runs on the worker thread, so the body is read when the request runs,
        // not when it is queued.
        EXECUTOR.execute(() -> post(path, body.toString(), callback));
    }

    /** Posts one event of session {@code sessionId} as {"from":"tkio","sessionid":..,"data":event}. */
    public static void sendEvent(Context context, String sessionId, JSONObject event,
            ResponseCallback callback, SdkType type) {
        JSONObject body = new JSONObject();
        try {
            body.put("from", "tkio");
            body.put("sessionid", sessionId);
            body.put("data", event);
        } catch (JSONException e) {
            callback.onFailure(e, "bad event");
            return;
        }
        sendRequest(context, EVENT_PATH, body, callback, type);
    }

    private static void post(String path, String body, ResponseCallback callback) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new java.net.URL(URL.toConversion(BASE_URL + path)).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // A status outside 200 to 299 fails with a message such as "HTTP 404", and the answer
            // body is not read.
            if (code < 200 || code >= 300) {
                callback.onFailure(null, "HTTP " + code);
                return;
            }
            String text = read(connection.getInputStream());
            // An empty answer counts as an empty JSON object. Any other text that is not JSON
            // lands in the catch below.
            JSONObject response = new JSONObject(text.isEmpty() ? "{}" : text);
            callback.onSuccess(code, response);
        } catch (IOException | JSONException e) {
            CommonUtil.logError("TrackingIO", "request " + path + " failed: " + e);
            callback.onFailure(e, String.valueOf(e.getMessage()));
        } finally {
            // The connection is always released, whatever the outcome.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        // Reads the whole stream in 4 KB chunks, decodes it as UTF-8 and closes it on return or
        // error.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
