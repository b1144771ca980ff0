/*
 * A vertical, centred column of the name text and the VIP badge. The loggedIn flag decides whether
 * a name tap goes to the login callback or the info callback. Only updateHead, which reads the
 * Account singleton, and showLoggedOut set that flag, together with the name text. The constructor
 * colours the texts and then runs updateHead, so the head matches the account state before any
 * outside call. After release, or before a listener is set, every tap is ignored.
 */
package com.torbedor.iReader.ui.view.mine;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;

/**
 * The head of the mine page: the user's nick (or a login prompt when nobody is signed in) and
 * the VIP badge. A tap on the name asks to log in or opens the user's info; a tap on the badge
 * opens the VIP page.
 */
public class MineHeadView extends LinearLayout {

    /** What the head reports to the mine page. */
    public interface OnMeHeadViewListener {
        void onHeadLoginClick();

        void onHeadInfoClick();

        void onHeadVipClick();
    }

    /**
     * The name text shown while nobody is signed in.
     */
    static final String LOGIN_PROMPT = "点击登录";

    private final TextView name;
    private final TextView vip;
    private OnMeHeadViewListener listener;
    /**
     * Kept in step with the name text, so a tap on the prompt always asks to log in.
     */
    private boolean loggedIn;

    public MineHeadView(Context context) {
        this(context, null);
    }

    public MineHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // 24 dp of padding on every side, truncated to whole pixels.
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        name = new TextView(context);
        name.setTextSize(20);
        name.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before a listener is set, or after release, do nothing.
                if (listener == null) {
                    return;
                }
                if (loggedIn) {
                    listener.onHeadInfoClick();
                } else {
                    listener.onHeadLoginClick();
                }
            }
        });
        addView(name);
        vip = new TextView(context);
        vip.setTextSize(12);
        vip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onHeadVipClick();
                }
            }
        });
        addView(vip);
        // Colours come first, then the texts from the current account.
        onThemeChanged();
        updateHead();
    }

    public void setOnMeHeadViewListener(OnMeHeadViewListener listener) {
        this.listener = listener;
    }

    /** Colours the texts for the current theme. */
    public void onThemeChanged() {
        name.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        vip.setTextColor(Color.rgb(0xE8, 0x55, 0x4D));
    }

    /** Shows the VIP badge for status 1 ("VIP") and the plain one otherwise ("开通VIP"). */
    public void setStatus(int status) {
        // Any status other than 1, such as 0 or 2, shows the plain badge.
        vip.setText(status == 1 ? "VIP" : "开通VIP");
    }

    /** Nobody is signed in: a login prompt and the plain badge. */
    public void showLoggedOut() {
        loggedIn = false;
        name.setText(LOGIN_PROMPT);
        // The badge is reset too, so a previous account's VIP badge does not remain.
        setStatus(0);
    }

    /** The user has just signed out: same as {@link #showLoggedOut()}. */
    public void showLogout() {
        showLoggedOut();
    }

    /** Shows the current account: its nick (or user name), or the login prompt. */
    public void updateHead() {
        Account account = Account.getInstance();
        if (!account.isLoggedIn()) {
            showLoggedOut();
            return;
        }
        // The badge is not touched for a signed-in account; it keeps its last text until setStatus
        // is called.
        loggedIn = true;
        String nick = account.getFNick();
        // Shows the nick, or the user name when the nick is null or empty.
        name.setText(TextUtils.isEmpty(nick) ? account.getUserName() : nick);
    }

    /** Same as {@link #updateHead()}. */
    public void refresh() {
        updateHead();
    }

    /** Drops the listener; the head reports nothing afterwards. */
    public void release() {
        listener = null;
    }
}
