package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's avatar state. The avatar frame is fetched from
 * {@code URL_BASE_PHP + "/zyuc/api/avatar/frame?usr=<user>"} (answer
 * {@code {"code":0,"body":{"frameUrl":"...","expireTime":<ms>}}}) once per process on first use,
 * kept in the SharedPreferences file "avatar_frame", and the request listener is told when it
 * arrives.
 */
public class AvatarUploadManager {

    private static final String PATH = "/zyuc/api/avatar/frame";
    private static final AvatarUploadManager INSTANCE = new AvatarUploadManager();

    private MineRely.IRequestListener requestListener;
    private boolean requested;

    public static AvatarUploadManager getInstance() {
        return INSTANCE;
    }

    public void setRequestListener(MineRely.IRequestListener listener) {
        requestListener = listener;
    }

    /** As {@link #getAvatarFrameInfo()}, an empty frame (no address) when none is stored. */
    public AvatarFrameInfo getAvatarFrame() {
        AvatarFrameInfo info = getAvatarFrameInfo();
        return info != null ? info : new AvatarFrameInfo();
    }

    /** The stored frame (null when none); the first call also asks the server for the current one. */
    public AvatarFrameInfo getAvatarFrameInfo() {
        if (!requested) {
            requested = true;
            request();
        }
        SharedPreferences sp = prefs();
        if (!sp.contains("frameUrl")) {
            return null;
        }
        AvatarFrameInfo info = new AvatarFrameInfo();
        info.frameUrl = sp.getString("frameUrl", "");
        info.expireTime = sp.getLong("expireTime", 0);
        return info;
    }

    private void request() {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object msgObj) {
                if (msgType == HttpEvent.EVENT_SUCCESS && save((String) msgObj) && requestListener != null) {
                    requestListener.onLoadComplete();
                }
            }
        });
        String url = URL.URL_BASE_PHP + PATH + "?usr=" + Uri.encode(Account.getInstance().getUserName());
        channel.request(URL.appendURLParam(url), 0, 0);
    }

    private boolean save(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.optInt("code", -1) != 0) {
                return false;
            }
            JSONObject body = json.optJSONObject("body");
            SharedPreferences.Editor editor = prefs().edit();
            if (body == null || body.optString("frameUrl", "").isEmpty()) {
                editor.remove("frameUrl").remove("expireTime");
            } else {
                editor.putString("frameUrl", body.optString("frameUrl"));
                editor.putLong("expireTime", body.optLong("expireTime", 0));
            }
            editor.apply();
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private SharedPreferences prefs() {
        return APP.getAppContext().getSharedPreferences("avatar_frame", Context.MODE_PRIVATE);
    }
}
