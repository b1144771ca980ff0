/*
 * Callback receiving an event result as code, message, trace id and JSON.
 */
package app.callback;

import org.json.JSONObject;

public interface EventCallback {
	void onResult(int code, String message, String traceId, JSONObject event);

}
