/*
 * Runs a bind in two steps. The platform SDK delivers an authorisation code to one shared
 * AuthListener. That listener posts the code with the signed-in account's user name and token,
 * plus the common parameters inherited from AccountIdeaSync. Every outcome passes through finish,
 * so a set callback gets onResult and then onFinish; onStart is sent only after authorisation
 * succeeds.
 */
package com.torbedor.iReader.account;

import android.app.Activity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.tauth.QQSignIn;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.thirdAuthor.WXAuthHandler;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpPostTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds a third-party account ("weixin" or "qq") to the signed-in account: WeChat or QQ is asked
 * for an authorisation, and its one-time code goes to {@code /api/account/bind} (POST userName,
 * token, platform, code, bindType).
 */
public class ThirdPartyBindRequest extends AccountIdeaSync {

    private final Activity activity;
    private ThirdPartyBindCallback callback;
    /**
     * Sent as a string; it stays 0 unless setBindType is called.
     */
    private int bindType;

    /** {@code activity} asks WeChat; null: the one given to {@link #bind}. */
    public ThirdPartyBindRequest(Activity activity) {
        this.activity = activity;
    }

    /** How to bind; 1: to the signed-in account. */
    public void setBindType(int bindType) {
        this.bindType = bindType;
    }

    public void setCallback(ThirdPartyBindCallback callback) {
        this.callback = callback;
    }

    public void bind(Activity from, final String platform) {
        // Any other platform ends at once, without contacting an SDK.
        if (!"weixin".equals(platform) && !"qq".equals(platform)) {
            finish(false, "暂不支持该绑定方式");
            return;
        }
        final WXAuthHandler.AuthListener listener = new WXAuthHandler.AuthListener() {
            @Override
            public void onAuth(int errCode, String code) {
                if (errCode != BaseResp.ErrCode.ERR_OK) {
                    finish(false, errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "已取消" : "微信授权失败");
                    return;
                }
                if (callback != null) {
                    callback.onStart();
                }
                Map<String, String> params = new HashMap<>();
                params.put("userName", Account.getInstance().getK12UserName());
                params.put("token", Account.getInstance().getK12Token());
                params.put("platform", platform);
                params.put("code", code);
                params.put("bindType", String.valueOf(bindType));
                putCommonParams(params);
                new HttpPostTask(new HttpCallback() {
                    @Override
                    public void onHttpEvent(int id, Object data) {
                        if (id == 0) {
                            finish(false, "网络连接失败，请稍后重试");
                        } else if (id == 5) {
                            // Arguments are evaluated left to right, so parseResponse has returned
                            // before the inherited resultMsg is read for the message.
                            finish(parseResponse((String) data), resultMsg);
                        }
                    }
                }).post(URL.appendURLParamNoSign(URL.URL_BASE_PHP + "/api/account/bind"), params);
            }
        };
        if ("qq".equals(platform)) {
            // A non-null QQ code is mapped to ERR_OK and null to a user cancel, so QQ reuses the
            // WeChat listener's request path.
            QQSignIn.login(code -> listener.onAuth(code != null ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL, code));
            return;
        }
        // The constructor's activity wins; the one passed to bind is used only when that is null.
        boolean sent = WXAuthHandler.authorize(activity != null ? activity : from, listener);
        if (!sent) {
            finish(false, "请先安装微信");
        }
    }

    private void finish(boolean success, String errMsg) {
        // Without a callback, the result is dropped.
        if (callback != null) {
            callback.onResult(success, errMsg);
            callback.onFinish();
        }
    }
}
