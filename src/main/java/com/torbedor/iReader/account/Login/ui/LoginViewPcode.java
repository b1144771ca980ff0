/*
 * Builds the phone-and-code login form in code and routes its taps to three listeners. The code
 * button goes to PcodeListener, the submit button to LoginListener, and the forgotten-password
 * link to ForgetPwdListener. A shared TextWatcher re-runs updateSubmitState on every edit of
 * either field. The owner drives the code button's countdown through setGetCode and shows a wrong
 * code through setCodeFailVisible; submit hides that line again.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.account.PhoneCodeRequest;
import com.torbedor.iReader.ui.presenter.LoginPresenter;

/**
 * The phone + verification code form: a phone field, a code field with its "获取验证码" button
 * (a countdown while a new code cannot be asked for), a line telling a wrong code, the
 * submit button and, where the screen offers it, a "忘记密码" link.
 */
public class LoginViewPcode extends LinearLayout {

    private final EditText phone;
    private final EditText code;
    private final TextView getCode;
    private final TextView codeFail;
    private final TextView submit;
    private final TextView forgetPwd;
    private LoginListener loginListener;
    private PcodeListener pcodeListener;
    private ForgetPwdListener forgetPwdListener;
    /**
     * Sent with every submit; nothing in this class assigns it, so it stays Phone.
     */
    private LoginType loginType = LoginType.Phone;

    public LoginViewPcode(Context context) {
        this(context, null);
    }

    public LoginViewPcode(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 20dp converted to pixels and truncated, e.g. 40 at density 2.0 or 30 at 1.5. It is
        // reused for the form, button and row padding.
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        phone = new EditText(context);
        phone.setHint("请输入手机号");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(phone);
        LinearLayout codeRow = new LinearLayout(context);
        code = new EditText(context);
        code.setHint("请输入验证码");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Width 0 with weight 1 lets the code field take all the row width left beside the code
        // button.
        codeRow.addView(code, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        getCode = new TextView(context);
        getCode.setPadding(pad, 0, 0, 0);
        getCode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The enabled check keeps a tap during the countdown from asking for another code;
                // the request always uses the SMS send type.
                if (pcodeListener != null && getCode.isEnabled()) {
                    pcodeListener.onGetCode(getPhoneNum(), PhoneCodeRequest.SEND_TYPE_SMS);
                }
            }
        });
        codeRow.addView(getCode);
        addView(codeRow);
        codeFail = new TextView(context);
        codeFail.setText("验证码错误，请重新输入");
        codeFail.setVisibility(GONE);
        addView(codeFail);
        submit = new TextView(context);
        submit.setText("登录");
        submit.setGravity(android.view.Gravity.CENTER);
        submit.setPadding(0, pad, 0, pad);
        submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        addView(submit);
        forgetPwd = new TextView(context);
        forgetPwd.setText("忘记密码");
        // Stays hidden until a ForgetPwdListener is set.
        forgetPwd.setVisibility(GONE);
        forgetPwd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (forgetPwdListener != null) {
                    forgetPwdListener.onForgetPwd();
                }
            }
        });
        addView(forgetPwd);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        };
        phone.addTextChangedListener(watcher);
        code.addTextChangedListener(watcher);
        // Runs last because it touches the code field, the error line and the code button, which
        // must all exist by then.
        resetState();
    }

    /** The form reports to the listeners; the presenter is not called directly. */
    public void setPresenter(LoginPresenter presenter) {
    }

    public void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    public void setPcodeListener(PcodeListener listener) {
        pcodeListener = listener;
    }

    /** Shows the "忘记密码" link, which tells {@code listener} (null hides it). */
    public void setForgetPwdListener(ForgetPwdListener listener) {
        forgetPwdListener = listener;
        forgetPwd.setVisibility(listener == null ? GONE : VISIBLE);
    }

    public String getPhoneNum() {
        // Trimmed, so " 123 " gives "123"; the submit check and both listeners rely on this value.
        return phone.getText().toString().trim();
    }

    public void setPhoneNum(String number) {
        phone.setText(number);
    }

    /** Clears the code and the error line and lets a code be asked for. */
    public void resetState() {
        // Clearing the code fires the TextWatcher, which disables submit again.
        code.setText("");
        codeFail.setVisibility(GONE);
        setGetCode(true, false, "");
    }

    public void setSubmitName(String name) {
        submit.setText(name);
    }

    public void setNameEditable(boolean editable) {
        // Passing false locks the phone field, so the number shown is the one submitted.
        phone.setEnabled(editable);
    }

    /** The form is shown: the phone field takes the focus. */
    public void onShow() {
        phone.requestFocus();
    }

    /** The form is left: the error line goes. */
    public void onHide() {
        codeFail.setVisibility(GONE);
    }

    public void setSMSCode(String smsCode) {
        code.setText(smsCode);
        updateSubmitState();
    }

    /**
     * The code button: {@code canGet} enables it; with {@code showInterval} it shows
     * {@code text} as the seconds to wait ("60s"), else "获取验证码".
     */
    public void setGetCode(boolean canGet, boolean showInterval, String text) {
        getCode.setEnabled(canGet);
        // For example, (false, true, "60") shows "60s" on a disabled button; an empty text, or
        // showInterval false, shows "获取验证码".
        getCode.setText(showInterval && !TextUtils.isEmpty(text) ? text + "s" : "获取验证码");
    }

    /** Submits phone and code to the login listener. */
    public void submit() {
        // Any earlier wrong-code line is hidden before reporting, so the owner can show a new
        // error for this attempt.
        codeFail.setVisibility(GONE);
        if (loginListener != null) {
            loginListener.onLogin(loginType, getPhoneNum(), code.getText().toString().trim());
        }
    }

    public void setCodeFailVisible(int visibility) {
        codeFail.setVisibility(visibility);
    }

    /** Shows the form empty, ready for a phone number. */
    public void initView() {
        resetState();
        updateSubmitState();
    }

    /** The submit button is enabled once phone and code are filled. */
    public void updateSubmitState() {
        // Works on trimmed text, so input made only of spaces keeps submit disabled.
        submit.setEnabled(!TextUtils.isEmpty(getPhoneNum()) && !TextUtils.isEmpty(code.getText().toString().trim()));
    }
}
