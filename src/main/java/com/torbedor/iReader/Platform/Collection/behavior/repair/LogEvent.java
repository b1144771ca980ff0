/*
 * Formats one event as a tab-separated text line: local timestamp, event name, a JSON object of
 * account and device fields, and the parameters as JSON text. Parameters arrive either as a ready
 * JSON string or as a map that mapToJson converts. The third constructor also records plugin name
 * and version, which appear only for ad-show events. toJson returns null, so toJsonString is the
 * only usable output.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.NetworkUtil;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LogEvent extends BaseEvent {

    private String eventName;
    private String paramJson;
    private int logType;
    private String pluginName;
    private String pluginVer;

    public LogEvent(String eventType, int logType, String eventName, String params) {
        super(eventType);
        this.eventName = eventName;
        this.paramJson = params;
        this.logType = logType;
    }

    public LogEvent(String eventType, int logType, String eventName, Map<String, String> params) {
        super(eventType);
        this.eventName = eventName;
        this.paramJson = mapToJson(params);
        this.logType = logType;
    }

    public LogEvent(String eventType, int logType, String eventName, Map<String, String> params, String pluginName, String pluginVer) {
        super(eventType);
        this.logType = logType;
        this.eventName = eventName;
        this.paramJson = mapToJson(params);
        this.pluginName = pluginName;
        this.pluginVer = pluginVer;
    }
    @Override
    String toJsonString() {
        // SimpleDateFormat accepts the long millisecond value as a Number and formats it in the
        // default time zone.
        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
        // Every case, including default, returns the same line; the four DATA_ cases only add a
        // debug log. Each call to buildPublicParams builds a new object, so the logged "ts" can
        // differ from the returned one. Example: name "open" with params "{}" gives time, tab,
        // "open", tab, the public JSON, tab, "{}". A null string parameter prints as "null".
        switch (logType) {
            case EventConfig.DATA_TYPE_BOOKSTORE:
                LOG.D("write to file ", ts + "\t" + eventName + "\t" + buildPublicParams() + "\t" + paramJson);
                return ts + "\t" + eventName + "\t" + buildPublicParams() + "\t" + paramJson;
            case EventConfig.DATA_COLLECT_APP:
                LOG.D("write to file ", ts + "\t" + eventName + "\t" + buildPublicParams() + "\t" + paramJson);
                return ts + "\t" + eventName + "\t" + buildPublicParams() + "\t" + paramJson;
            case EventConfig.DATA_REALTIME_REPAIR:
                LOG.D("write to file ", ts + "\t" + eventName + "\t" + buildPublicParams() + "\t" + paramJson);
                return ts + "\t" + eventName + "\t" + buildPublicParams() + "\t" + paramJson;
            case EventConfig.DATA_AD_SHOW:
                LOG.D("write to file ", ts + "\t" + eventName + "\t" + buildPublicParams() + "\t" + paramJson);
                return ts + "\t" + eventName + "\t" + buildPublicParams() + "\t" + paramJson;
            default:
                return ts + "\t" + eventName + "\t" + buildPublicParams() + "\t" + paramJson;
        }
    }

    /**
     * Values are read at the moment each line is formatted, not when the event is built. On
     * JSONException this returns "", which leaves the third field of the line empty.
     */
    private String buildPublicParams() {
        try {
            JSONObject jsonEventData = new JSONObject();
            jsonEventData.put("user_id", Account.getInstance().getUserName());
            jsonEventData.put("device_id", ClientInfoUtil.getDeviceId(BEvent.getAppContext()));
            jsonEventData.put("inner_version", Device.APP_UPDATE_VERSION);
            jsonEventData.put("network", "" + DeviceInfor.getNetAndApnType(BEvent.getAppContext()));
            jsonEventData.put("channel_id", Device.CHANNEL_ID);
            jsonEventData.put("app_platform", "501656");
            jsonEventData.put("ts", "" + System.currentTimeMillis());
            jsonEventData.put("model", DeviceInfor.mBrand + " " + DeviceInfor.mModelNumber);
            jsonEventData.put("version_code", String.valueOf(17113156));
            jsonEventData.put("ip", NetworkUtil.getIpAddress());
            jsonEventData.put("imei", DeviceInfor.getOriginIMEI());
            jsonEventData.put("os_ver", DeviceInfor.mAndroidVersion);
            jsonEventData.put("os_type", "android");
            if (logType == EventConfig.DATA_AD_SHOW){
                // Null or empty plugin name and version become "unKnow".
                jsonEventData.put("plugin_name", TextUtils.isEmpty(pluginName) ? "unKnow" : pluginName);
                jsonEventData.put("plugin_ver", TextUtils.isEmpty(pluginVer) ? "unKnow" : pluginVer);
            }

            return jsonEventData.toString();
        } catch (JSONException e) {
            LOG.e("buildPublicParams fail::", e);
        }
        return "";
    }

    /**
     * Example: {a=1, ""=x, b=null} gives {"a":"1"}. A null or empty map gives "{}", and any
     * exception also yields "{}".
     */
    private String mapToJson(Map<String, String> params) {
        try {
            JSONObject obj = new JSONObject();
            if (params != null && !params.isEmpty()) {
                Set<Map.Entry<String, String>> enrty = params.entrySet();
                for (Map.Entry<String, String> en : enrty) {
                    if (!TextUtils.isEmpty(en.getKey()) && en.getValue() != null) {
                        obj.put(en.getKey(), en.getValue());
                    }
                }
            }
            return obj.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @Override
    JSONObject toJson() {
        return null;
    }
}
