/*
 * Sends a new password to the account server for the set-password screen and reacts to the reply.
 * submitPwd builds the form from the screen's "pcodeSid" argument and the typed password, adds the
 * common account parameters and posts it. The callback toasts on event 0 and, only while the view
 * is attached, passes event 5's reply text to onReply. onReply reads the JSON code: a nonzero code
 * shows the server's message, while 0 closes this screen and, when "isForgetPwd" is set, also
 * closes the forgot-password screen if it is then on top.
 */
package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.account.AccountIdeaSync;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpPostTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The set-password screen's presenter: sends the new password with the proof of the verified
 * code (argument "pcodeSid"); on success the screen closes (and, after a forgotten password,
 * the one below it too).
 */
public class SetPwdPresenter extends FragmentPresenter<LoginSetpwdFragment> {

    public SetPwdPresenter(LoginSetpwdFragment fragment) {
        super(fragment);
    }

    public void onBack() {
        getView().finish();
    }

    public void submitPwd(String pwd) {
        Map<String, String> params = new HashMap<>();
        params.put("pcodeSid", getView().getArguments().getString("pcodeSid", ""));
        params.put("password", pwd);
        AccountIdeaSync.putCommonParams(params);
        new HttpPostTask(new HttpCallback() {
            @Override
            public void onHttpEvent(int id, Object data) {
                if (id == 0) {
                    APP.showToast("网络连接失败，请稍后重试");
                } else if (id == 5 && isViewAttached()) {
                    onReply((String) data);
                }
            }
        }).post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PWD_SET), params);
    }

    private void onReply(String reply) {
        try {
            JSONObject json = new JSONObject(reply);
            // A reply with no code counts as -1, so it takes the failure path and shows "msg" or
            // the default text.
            if (json.optInt("code", -1) != 0) {
                APP.showToast(json.optString("msg", "密码设置失败"));
                return;
            }
            APP.showToast("密码设置成功");
            boolean forget = getView().getArguments().getBoolean("isForgetPwd", false);
            // The manager is taken before finish(), so it is still at hand once this screen has
            // closed; the top fragment is then checked to be the forgot-password screen before it
            // is closed too.
            com.torbedor.iReader.ui.fragment.base.CoverFragmentManager manager = getView().getCoverFragmentManager();
            getView().finish();
            if (forget && manager != null && manager.getTopFragment() instanceof com.torbedor.iReader.ui.fragment.LoginForgetpwdFragment) {
                manager.getTopFragment().finish();
            }
        } catch (Exception e) {
            APP.showToast("密码设置失败");
        }
    }
}
