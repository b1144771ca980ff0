/*
 * Asks the server to unbind a third-party login platform from the current account and reports
 * success and a message to UnbindCallback. unbindOauth ignores an empty platform name, activates
 * the request, builds the URL with URL.appendURLParam and posts the stored K12 user name, token,
 * platform, device and common parameters. A single responseListener handles every reply: events
 * that arrive while isActive() is false are dropped, failures pass the event data as text, and
 * successful HTTP replies go to parseResponse, which calls the callback itself.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpPostTask;

import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * 解绑第三方登录请求
 * <p>
 * 调用{@link #unbindOauth(String)}后，setCallback接收回调
 * 
 */
public class UnbindOauthRequest extends AccountIdeaSync {

    class UnbindParamKeys {

        /**
         * 设备IMEI
         */
        static final String IMEI = "imei";

        /**
         * 设备型号
         */
        static final String DEVICE = "device";

        /**
         * 渠道号
         */
        static final String CHANNEL_ID = "channelId";

        /**
         * 版本号
         */
        static final String VERSION_ID = "versionId";

        static final String USER_NAME = "userName";
        static final String TOKEN = "token";
        static final String PLATFORM = "platform";
    }

    private UnbindCallback callback;
    private HttpPostTask request;

    /**
     * One listener instance serves every unbindOauth call made on this object.
     */
    private HttpCallback responseListener = new HttpCallback() {

        @Override
        public void onHttpEvent(int id, Object data) {
            String response = null;
            switch (id) {
            case 5: // 请求成功
                if (!isActive()) {
                    return;
                }
                response = (String) data;
                parseResponse(response);
                break;
            case 0: // 请求失败
                if (!isActive()) {
                    return;
                }
                if (callback != null) {
                    // On an HTTP failure the message is the event's data as text, not a server
                    // message.
                    callback.onUnbindResult(false, data.toString());
                }
                break;
            }
        }
    };

    public void unbindOauth(String platform) {
        // A null or empty platform returns without any callback.
        if (TextUtils.isEmpty(platform)) {
            return;
        }
        activate();
        String url = getUnbindUrl();
        url = URL.appendURLParam(url);
        Map<String, String> params = buildUnbindParams(platform);
        request = new HttpPostTask(responseListener);
        request.post(url, params);
    }

    private String getUnbindUrl() {
        return URL.URL_ACCOUNT_K12_UNBIND_OAUTH;
    }

    public void setCallback(UnbindCallback callback) {
        this.callback = callback;
    }

    /**
     * 构造解绑请求参数
     * 
     * @param platform
     * @return
     */
    private Map<String, String> buildUnbindParams(String platform) {
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put(UnbindParamKeys.USER_NAME, Account.getInstance().getK12UserName());
        map.put(UnbindParamKeys.TOKEN, Account.getInstance().getK12Token());
        map.put(UnbindParamKeys.PLATFORM, platform);

        map.put(UnbindParamKeys.IMEI, DeviceInfor.getIMEI());
        map.put(UnbindParamKeys.DEVICE, DeviceInfor.mModelNumber);

        // Channel and version are put after the shared parameters, so these two values replace any
        // same-keyed entries putCommonParams added.
        AccountIdeaSync.putCommonParams(map);
        map.put(UnbindParamKeys.CHANNEL_ID, Device.CHANNEL_ID);// 渠道号
        map.put(UnbindParamKeys.VERSION_ID, Device.APP_UPDATE_VERSION);// 版本号

        return map;
    }

    /**
     * Reports through the callback on each path: a non-zero code, success, or an exception. A
     * missing "code" defaults to -1 and counts as a failure; resultCode and resultMsg are stored
     * in inherited fields.
     */
    @Override
    protected boolean parseResponse(String response) {
        boolean success = false;
        try {
            JSONObject rootObj = new JSONObject(response);
            resultCode = rootObj.optInt("code", -1);
            resultMsg = rootObj.optString("msg", "");
            if (resultCode != 0) {
                if (callback != null) {
                    callback.onUnbindResult(false, resultMsg);
                }
                return false;
            }
            if (callback != null) {
                callback.onUnbindResult(true, resultMsg);
            }
            success = true;

        } catch (Throwable e) {
            if (callback != null) {
                callback.onUnbindResult(false, resultMsg);
            }
            LOG.e(e);
        }
        return success;
    }

    public interface UnbindCallback {

        void onUnbindResult(boolean isSuccess, String msg);

    }
}
