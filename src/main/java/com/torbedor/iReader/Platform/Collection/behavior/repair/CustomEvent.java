/*
 * Builds one JSON event record holding type, session id, current timestamp, sequence number, name
 * and parameters. Each constructor supplies the parameters in one form, either as a ready JSON
 * string or as a map. toJsonString serializes the object that toJson builds.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomEvent extends BaseEvent {
    private String eventName;
    private String paramJson;
    private Map<String, String> params;

    public CustomEvent(String eventType, String eventName, Map<String, String> params) {
        super(eventType);
        this.eventName = eventName;
        this.params = params;
    }

    public CustomEvent(String eventType, String eventName, String params) {
        super(eventType);
        this.eventName = eventName;
        this.paramJson = params;
    }

    @Override
    String toJsonString() {
        JSONObject jsonEventData = toJson();
        return jsonEventData.toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonEventData = new JSONObject();
        try {
            jsonEventData.put("type", eventType);
            // Session id comes from preferences and is an empty string when none is stored.
            jsonEventData.put("session_id", SPHelperTemp.getInstance().getString("session_id", ""));
            jsonEventData.put("ts", System.currentTimeMillis());
            jsonEventData.put("sn", sequence);
            jsonEventData.put("name", eventName);
            // A string parameter is stored as a string value, so "{\"a\":1}" serializes as a
            // quoted string, while a map {a=1} becomes a nested object {"a":"1"}. With neither,
            // "para" is the string "{}".
            if (paramJson != null) {
                jsonEventData.put("para", paramJson);
            } else if (params != null) {
                // 组装参数
                JSONObject jsonEventPara = new JSONObject();
                Iterator<String> iter = params.keySet().iterator();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    // Null and empty keys are skipped; org.json's put with a null value removes
                    // the key, so null values are left out as well.
                    if (!TextUtils.isEmpty(key))
                        jsonEventPara.put(key, params.get(key));
                }
                jsonEventData.put("para", jsonEventPara);
            } else{
                jsonEventData.put("para", "{}");
            }
        } catch (JSONException e) {
            // On JSONException the partly filled object is still returned.
            LOG.e("prepareEventJSON::", e);
        }
        return jsonEventData;
    }
}
