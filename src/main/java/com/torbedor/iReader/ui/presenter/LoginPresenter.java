/*
 * Runs the login screen's pages and its two ways in. Phone login: getCode checks the number,
 * requests a code and runs a once-a-second countdown on the main-thread handler, then login posts
 * phone and code and saves the returned account. WeChat login goes through OauthLoginRequest. Both
 * end in onLoggedIn, which returns RESULT_OK with a copy of the opening intent's extras and
 * finishes the activity. Callbacks that arrive after the fragment has left its activity are
 * ignored.
 */
package com.torbedor.iReader.ui.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.torbedor.iReader.Entrance.EntranceRouter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountIdeaSync;
import com.torbedor.iReader.account.Login.model.OauthLoginRequest;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.account.OauthLoginCallback;
import com.torbedor.iReader.account.PhoneCodeCallback;
import com.torbedor.iReader.account.PhoneCodeRequest;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpPostTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The login screen's presenter: shows the login choice (WeChat, or phone + code), asks the
 * server for verification codes (with the wait countdown), logs in with phone and code or with
 * WeChat and then closes the screen with RESULT_OK and the extra "LauncherBy" it was opened with.
 */
public class LoginPresenter extends FragmentPresenter<LoginFragment> {

    /** The server's code for a wrong or expired verification code. */
    static final int CODE_WRONG_PCODE = 40004;

    /**
     * Used only for the countdown, so removeCallbacksAndMessages(null) clears the whole countdown.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Seconds left; the runnable shows the value and then decrements it.
     */
    private int countdown;

    public LoginPresenter(LoginFragment fragment) {
        super(fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getView().showLoginView();
        getView().autoFillPhone();
    }

    @Override
    public void onDestroy() {
        // Drops a pending countdown tick so nothing is left queued after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private Activity activity() {
        // Null once the fragment has left its activity; goBack checks for that.
        return getView().getActivity();
    }

    /** The WeChat page's link to the phone login. */
    public void onPhoneLoginClick() {
        getView().showPhonePage();
    }

    /** The toolbar's back: from the phone page back to the choice, else the screen closes. */
    public void goBack() {
        // If the phone page took the back press, the activity stays; otherwise it finishes when
        // there is one.
        if (!handleBackPress() && activity() != null) {
            activity().finish();
        }
    }

    /** The phone page goes back to the login choice (true); elsewhere back is not handled here. */
    public boolean handleBackPress() {
        if (getView().isPhonePage()) {
            getView().showLoginPage();
            return true;
        }
        return false;
    }

    public void openUserAgreement() {
        EntranceRouter.startOnlineUrl(activity(), URL.URL_USE_PROTOCOL, "");
    }

    public void openPrivacy() {
        EntranceRouter.startOnlineUrl(activity(), URL.URL_PRIVACY_AGREEMENT, "");
    }

    public void onPhoneLostLink() {
        EntranceRouter.startOnlineUrl(activity(), URL.appendURLParamNoSign(URL.URL_BASE_PHP + "/zyuc/phone/lost"), "");
    }

    /** Opens the forgotten-password screen over the login screen. */
    public void forgetPwd() {
        getView().getCoverFragmentManager().startFragment(new com.torbedor.iReader.ui.fragment.LoginForgetpwdFragment());
    }

    /** A password change goes through the forgotten-password screen (phone, code, new password). */
    public void changePwd(String userName, String code) {
        // userName and code are not used; the user enters phone and code again on the
        // forgotten-password screen.
        forgetPwd();
    }

    /** Asks the server to send a login code to {@code phone}; while waiting the button counts down. */
    public void getCode(String phone, int sendType) {
        // Exactly eleven digits starting with 1: "12345678901" passes, while a ten-digit number or
        // one with a "+" prefix gets the toast and sends no request.
        if (phone == null || !phone.matches("1\\d{10}")) {
            APP.showToast("请输入正确的手机号");
            return;
        }
        PhoneCodeRequest request = new PhoneCodeRequest();
        request.setCallback(new PhoneCodeCallback() {
            @Override
            public void onStart() {
                getView().updateGetCodeState(false, false, "");
            }

            @Override
            public void onComplete(boolean ok, int code, String msg, int type, int interval) {
                if (!isViewAttached()) {
                    return;
                }
                if (!ok) {
                    APP.showToast(msg == null || msg.isEmpty() ? "验证码发送失败" : msg);
                    // The same state the countdown ends in, so the button is ready for another
                    // try.
                    getView().updateGetCodeState(true, false, "");
                    return;
                }
                // Always a 60-second wait; the interval from the server is not used here.
                startCountdown(60);
            }
        });
        request.requestPhoneCode(phone, sendType, "1");
    }

    private void startCountdown(int seconds) {
        countdown = seconds;
        // Clears any earlier countdown, so a second successful request restarts at 60 instead of
        // running two timers.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isViewAttached()) {
                    return;
                }
                if (countdown <= 0) {
                    getView().updateGetCodeState(true, false, "");
                    return;
                }
                // Post-decrement: the run that shows "60" stores 59. From 60 the runs show 60 down
                // to 1 one second apart; the next run sees 0, sets the final state and does not
                // repost.
                getView().updateGetCodeState(false, true, String.valueOf(countdown--));
                // Reposts this same runnable; the chain ends at zero, on detach, or when onDestroy
                // or a new countdown clears the handler.
                handler.postDelayed(this, 1000);
            }
        });
    }

    /** Logs in with phone and code; the last argument is unused. */
    public void login(LoginType type, final String phone, String code, String extra) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("code", code);
        AccountIdeaSync.putCommonParams(params);
        new HttpPostTask(new HttpCallback() {
            @Override
            public void onHttpEvent(int id, Object data) {
                // As on the forgotten-password screen: id 0 is the network toast, and id 5 carries
                // the reply, used only while attached.
                if (id == 0) {
                    APP.showToast("网络连接失败，请稍后重试");
                } else if (id == 5 && isViewAttached()) {
                    onLoginReply((String) data, phone);
                }
            }
        }).post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PCODE_LOGIN), params);
    }

    private void onLoginReply(String reply, String phone) {
        try {
            JSONObject json = new JSONObject(reply);
            int code = json.optInt("code", -1);
            JSONObject body = json.optJSONObject("body");
            // The wrong-code reply is checked before the general failure, so it gets its own tip
            // instead of a toast.
            if (code == CODE_WRONG_PCODE) {
                getView().showCodeFailTip();
                return;
            }
            if (code != 0 || body == null) {
                // Shows the server's msg, or the fallback text when the reply has none.
                APP.showToast(json.optString("msg", "登录失败"));
                return;
            }
            String userName = body.optString("userName");
            // userName fills both the first and the fifth argument; the phone typed on this screen
            // is stored last.
            Account.getInstance().saveAccount(userName, body.optString("token"), body.optString("avatar"), userName,
                    "phone", body.optString("sessionId"), body.optString("nick"), phone);
            onLoggedIn();
        } catch (Exception e) {
            // Non-JSON replies, and any exception from saving the account or closing the screen,
            // end in this toast.
            APP.showToast("登录失败");
        }
    }

    /** Closes the screen with RESULT_OK and the extras it was opened with. */
    private void onLoggedIn() {
        APP.showToast("登录成功");
        Activity activity = activity();
        Intent result = new Intent();
        // Extras are copied only when the opening intent has any; the result is RESULT_OK either
        // way.
        if (activity.getIntent() != null && activity.getIntent().getExtras() != null) {
            result.putExtras(activity.getIntent().getExtras());
        }
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }

    /**
     * WeChat login: asks WeChat for an authorisation and signs in with its answer; without WeChat
     * installed, or when WeChat or the server refuse, the user is told.
     */
    public void thirdLogin(LoginType type) {
        OauthLoginRequest request = new OauthLoginRequest(activity());
        request.setCallback(new OauthLoginCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(boolean success, int errCode, String errMsg) {
                if (!isViewAttached()) {
                    return;
                }
                // Success goes straight to onLoggedIn; nothing from the answer is saved here.
                if (success) {
                    onLoggedIn();
                } else {
                    // errMsg is shown as given, with no fallback text.
                    APP.showToast(errMsg);
                }
            }

            @Override
            public void onFinish() {
            }
        });
        request.login("weixin");
    }
}
