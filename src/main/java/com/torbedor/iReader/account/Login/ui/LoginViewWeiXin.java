/*
 * Builds a centred vertical page of two text buttons and splits their taps. The WeChat button goes
 * to ThirdLoginListener with ThirdPlatformWeixin, and the phone button calls the LoginPresenter's
 * onPhoneLoginClick. Both targets are set after construction, and a tap before that is ignored.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.ui.presenter.LoginPresenter;

/** The first login page: "微信登录" and a link to the phone login. */
public class LoginViewWeiXin extends LinearLayout {

    /**
     * Only the phone button uses it; the WeChat button goes through the listener instead.
     */
    private LoginPresenter presenter;
    private ThirdLoginListener listener;

    public LoginViewWeiXin(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // 20dp in pixels, truncated: 40 at density 2.0. It is used for the page padding and for
        // each button's vertical padding.
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        TextView weixin = new TextView(context);
        weixin.setText("微信登录");
        weixin.setPadding(0, pad, 0, pad);
        weixin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onThirdLogin(LoginType.ThirdPlatformWeixin);
                }
            }
        });
        addView(weixin);
        TextView phone = new TextView(context);
        phone.setText("手机号登录");
        phone.setPadding(0, pad, 0, pad);
        phone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.onPhoneLoginClick();
                }
            }
        });
        addView(phone);
    }

    public void setPresenter(LoginPresenter presenter) {
        this.presenter = presenter;
    }

    public void setThirdLoginClickListener(ThirdLoginListener listener) {
        this.listener = listener;
    }
}
