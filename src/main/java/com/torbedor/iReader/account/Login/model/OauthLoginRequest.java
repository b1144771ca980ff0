/*
 * Runs a third-party login in two steps. The platform SDK (QQSignIn for "qq", WXAuthHandler for
 * "weixin") delivers an authorisation code to one shared AuthListener, which posts that code with
 * the common parameters and passes the reply to onReply to store the account. Every outcome ends
 * in finish, so a set callback gets onResult and then onFinish. onStart is sent only after
 * authorisation succeeds.
 */
package com.torbedor.iReader.account.Login.model;

import android.app.Activity;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.tauth.QQSignIn;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountIdeaSync;
import com.torbedor.iReader.account.OauthLoginCallback;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.thirdAuthor.WXAuthHandler;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpPostTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs in with a third-party account ("weixin" or "qq"): WeChat or QQ is asked for an
 * authorisation, and its one-time code is sent to {@code /api/account/oauth/login} (POST platform,
 * code), which answers the account (userName, token, sessionId, nick, phone) that is then stored.
 */
public class OauthLoginRequest {

    private final Activity activity;
    private OauthLoginCallback callback;

    public OauthLoginRequest(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(OauthLoginCallback callback) {
        this.callback = callback;
    }

    public void login(final String platform) {
        // Any other platform ends at once with errCode -1, before any SDK is used.
        if (!"weixin".equals(platform) && !"qq".equals(platform)) {
            finish(false, -1, "暂不支持该登录方式");
            return;
        }
        final WXAuthHandler.AuthListener listener = new WXAuthHandler.AuthListener() {
            @Override
            public void onAuth(int errCode, String code) {
                // Any non-OK code ends the login; a user cancel gets its own message and every
                // other code gets the authorisation-failed one.
                if (errCode != BaseResp.ErrCode.ERR_OK) {
                    finish(false, errCode, errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "已取消" : "微信授权失败");
                    return;
                }
                if (callback != null) {
                    callback.onStart();
                }
                Map<String, String> params = new HashMap<>();
                params.put("platform", platform);
                params.put("code", code);
                AccountIdeaSync.putCommonParams(params);
                new HttpPostTask(new HttpCallback() {
                    @Override
                    public void onHttpEvent(int id, Object data) {
                        // HTTP event 0 is treated as failure and event 5 as the reply text; other
                        // events are ignored.
                        if (id == 0) {
                            finish(false, -1, "网络连接失败，请稍后重试");
                        } else if (id == 5) {
                            onReply((String) data, platform);
                        }
                    }
                }).post(URL.appendURLParamNoSign(URL.URL_BASE_PHP + "/api/account/oauth/login"), params);
            }
        };
        if ("qq".equals(platform)) {
            // The QQ result is adapted to the WeChat-style listener: a non-null code counts as
            // ERR_OK and null as a user cancel, so both platforms share the request code above.
            QQSignIn.login(code -> listener.onAuth(code != null ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL, code));
            return;
        }
        boolean sent = WXAuthHandler.authorize(activity, listener);
        // A false return from authorize ends the login with the install-WeChat message.
        if (!sent) {
            finish(false, -1, "请先安装微信");
        }
    }

    private void onReply(String reply, String platform) {
        try {
            JSONObject json = new JSONObject(reply);
            JSONObject body = json.optJSONObject("body");
            // Success needs both code 0 and a body object; otherwise the server's code and msg (or
            // -1 and a default) are passed on.
            if (json.optInt("code", -1) != 0 || body == null) {
                finish(false, json.optInt("code", -1), json.optString("msg", "登录失败"));
                return;
            }
            String userName = body.optString("userName");
            // The account is saved before finish reports success; userName fills both the first
            // and the fourth arguments.
            Account.getInstance().saveAccount(userName, body.optString("token"), body.optString("avatar"), userName,
                    platform, body.optString("sessionId"), body.optString("nick"), body.optString("phone"));
            finish(true, 0, "");
        } catch (Exception e) {
            // A malformed reply, or any exception while saving, ends as a generic failure with
            // code -1.
            finish(false, -1, "登录失败");
        }
    }

    private void finish(boolean success, int errCode, String errMsg) {
        // With no callback set, the outcome is dropped.
        if (callback != null) {
            callback.onResult(success, errCode, errMsg);
            callback.onFinish();
        }
    }
}
