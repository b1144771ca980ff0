/*
 * Builds the discover rows from a server reply: it checks the code, then runs LineItemData.parse
 * on each body.items element and keeps the rows in order.
 */
package com.torbedor.iReader.discover;

import com.torbedor.iReader.exception.JSONCodeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the discover tab. Empty when made without data; otherwise read from the server's
 * reply {@code {code, msg, body:{items:[...]}}}, where a code other than 0 is an error.
 */
public class DiscoverData {

    public List<LineItemData> items = new ArrayList<>();

    public DiscoverData() {
    }

    public DiscoverData(String json) throws JSONException, JSONCodeException {
        JSONObject reply = new JSONObject(json);
        // A missing "code" reads as 0, so such a reply counts as success.
        int code = reply.optInt("code");
        if (code != 0) {
            throw new JSONCodeException(code, reply.optString("msg"));
        }
        JSONObject body = reply.optJSONObject("body");
        // A reply with no body or no items leaves the list empty; an element that is not an object
        // makes getJSONObject throw.
        JSONArray array = body == null ? null : body.optJSONArray("items");
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            items.add(LineItemData.parse(array.getJSONObject(i)));
        }
    }
}
