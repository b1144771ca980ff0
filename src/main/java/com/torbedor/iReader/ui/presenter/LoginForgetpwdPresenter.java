/*
 * Two network steps drive the forgotten-password screen. getPcode sends a PhoneCodeRequest and
 * updates the get-code button through updateGetCode. login posts the phone, the code and the
 * shared account params to the verify URL. A reply with code 0 and a body makes onVerified push a
 * LoginSetpwdFragment with the reply's pcodeSid; any other reply, or one that does not parse,
 * calls showCodeFail.
 */
package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.account.AccountIdeaSync;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.account.PhoneCodeCallback;
import com.torbedor.iReader.account.PhoneCodeRequest;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.ui.fragment.LoginForgetpwdFragment;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpPostTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The forgotten-password screen's presenter: sends a code to the phone, has the server check
 * phone and code, and then opens the set-password screen with the server's proof (pcodeSid).
 */
public class LoginForgetpwdPresenter extends FragmentPresenter<LoginForgetpwdFragment> {

    public LoginForgetpwdPresenter(LoginForgetpwdFragment fragment) {
        super(fragment);
    }

    public void onBack() {
        getView().finish();
    }

    /** Asks the server to send a code to {@code phone}; {@code flag} says what the code is for. */
    public void getPcode(String phone, int sendType, String flag) {
        PhoneCodeRequest request = new PhoneCodeRequest();
        request.setCallback(new PhoneCodeCallback() {
            @Override
            public void onStart() {
                getView().updateGetCode(false, false, "");
            }

            @Override
            public void onComplete(boolean ok, int code, String msg, int type, int interval) {
                if (!isViewAttached()) {
                    return;
                }
                if (!ok) {
                    APP.showToast(msg == null || msg.isEmpty() ? "验证码发送失败" : msg);
                }
                // Example: success with interval 60 gives updateGetCode(false, true, "60");
                // failure gives (true, false, "") after the toast.
                getView().updateGetCode(!ok, ok, ok ? String.valueOf(interval) : "");
            }
        });
        request.requestPhoneCode(phone, sendType, flag);
    }

    /** Has the server check phone and code; a right code opens the set-password screen. */
    public void login(LoginType type, String phone, String code) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("code", code);
        // Adds the shared request fields into the same map before it is posted.
        AccountIdeaSync.putCommonParams(params);
        new HttpPostTask(new HttpCallback() {
            @Override
            public void onHttpEvent(int id, Object data) {
                // Event id 0 only shows the network toast; id 5 carries the reply text and is used
                // only while attached; other ids are ignored.
                if (id == 0) {
                    APP.showToast("网络连接失败，请稍后重试");
                } else if (id == 5 && isViewAttached()) {
                    onVerified((String) data);
                }
            }
        }).post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PWD_VERIFY), params);
    }

    private void onVerified(String reply) {
        try {
            JSONObject json = new JSONObject(reply);
            JSONObject body = json.optJSONObject("body");
            // A missing code reads as -1, so a reply without one counts as failure.
            if (json.optInt("code", -1) != 0 || body == null) {
                getView().showCodeFail();
                return;
            }
            // The new screen covers this one through the shared stack; this screen stays under it.
            getView().getCoverFragmentManager().startFragment(LoginSetpwdFragment.newInstance(body.optString("pcodeSid"), true));
        } catch (Exception e) {
            // A reply that is not JSON lands here and is shown the same way as a wrong code.
            getView().showCodeFail();
        }
    }
}
