/*
 * Sends a request by method, URL and parameters, reporting through ResultCallback.
 */
package app.callback;

import java.util.Map;

public interface NetworkSender {
    void send(String method, String url, Map<String, Object> params, ResultCallback callback);

}
