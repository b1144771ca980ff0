/*
 * Supplier of a JSONObject that callers request through getJson when needed.
 */
package app.callback;

import org.json.JSONObject;

public interface JsonProvider {
	JSONObject getJson();
}
