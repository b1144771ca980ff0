/*
 * Keeps the user's privacy and network-warning consent in SPHelper boolean preferences and builds
 * the two consent dialogs tied to them. The is, set and has methods read and write three keys.
 * hasAgreedPrivacy accepts either the permanent or the delayed agreement, and shouldShowNetWarn
 * also honours the in-memory netWarnAgreed flag. Both dialog builders inflate a layout with the
 * application context, hand it to a new AlertDialogController, swallow the back key, show the
 * dialog and return the controller. Before showing, the privacy dialog passes its text through
 * setPrivacyLinks, which turns the policy and agreement titles into coloured, tappable links.
 */
package com.vellelor.iReader.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.dync.DyncPlugin;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

public class PrivacyDialogHelper {

    /**
     * Lives only as long as the process. Because shouldShowNetWarn ORs it with the stored key,
     * setting it true makes that method return true without writing any preference.
     */
    public static boolean netWarnAgreed = false;
    public static boolean privacyAgreedFlag = false;

    public static boolean isPrivacyAgreed() {
        return SPHelper.getInstance().getBoolean("user_agree_privacy_dialog", false);
    }

    /**
     * Only ever writes true; nothing in this class resets this key to false.
     */
    public static void setPrivacyAgreed() {
        SPHelper.getInstance().setBoolean("user_agree_privacy_dialog", true);
    }

    public static boolean isDelayPrivacyAgreed() {
        return SPHelper.getInstance().getBoolean("user_delay_agree_privacy_dialog", false);
    }

    /**
     * Unlike setPrivacyAgreed this takes a value, so passing false withdraws the delayed
     * agreement.
     */
    public static void setDelayPrivacyAgreed(boolean is) {
        SPHelper.getInstance().setBoolean("user_delay_agree_privacy_dialog", is);
    }

    public static boolean hasAgreedPrivacy() {
        // The non-short-circuit | reads both preferences and yields true when either stored flag
        // is true; for example, delayed agreed and permanent not agreed gives true.
        return isPrivacyAgreed() | isDelayPrivacyAgreed();
    }


    public static boolean shouldShowNetWarn() {
        // True once setNetWarnShown has stored the key or netWarnAgreed is set in memory; false
        // only when both are false.
        return SPHelper.getInstance().getBoolean("net_warn_key", false) | netWarnAgreed;
    }

    public static void setNetWarnShown() {
        SPHelper.getInstance().setBoolean("net_warn_key", true);
    }

    public static AlertDialogController showNetWarnDialog(Context context, String title, String checkboxText, String btnLeft, String btnRight, final IDefaultFooterListener listener) {
        AlertDialogController controller = new AlertDialogController();
        ViewGroup view = (ViewGroup) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.alert_net_warn, null);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.delete_source_checkbox);
        // Wraps the caller's listener and replaces the controller's result object with the
        // checkbox state: its checked value when visible, otherwise true, so a hidden checkbox
        // always reports agreement.
        IDefaultFooterListener listenerResult = new IDefaultFooterListener() {
            @Override
            public void onEvent(int position, Object objResult) {
                if (listener != null) {
                    listener.onEvent(position, checkBox.getVisibility() == View.VISIBLE ? checkBox.isChecked() : true);
                }
            }
        };

        // A null or empty checkboxText keeps whatever text the layout defines for the checkbox.
        if (!(TextUtils.isEmpty(checkboxText))) {
            checkBox.setText(checkboxText);
        }
        controller.setListenerResult(listenerResult);
        // Returning true for KEYCODE_BACK consumes the key, so the dialog cannot be dismissed with
        // back and the user must press a button; other keys fall through to default handling.
        controller.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        controller.showDialog(context, view, title, btnLeft, btnRight, false);
        return controller;
    }

    /**
     * 显示隐私提示窗口
     *
     * @param activity         所在的 Activity
     * @param title            提示窗口 标题
     * @param content          提示内容
     * @param btnLeft          左侧按钮文字
     * @param btnRight         右侧按钮文字
     * @param listenerResult   回调监听
     */
    public static AlertDialogController showPrivacyDialog(Activity activity, String title, String content,
                                                          String btnLeft, String btnRight,
                                                          IDefaultFooterListener listenerResult) {
        AlertDialogController controller = new AlertDialogController();
        ViewGroup view = (ViewGroup) LayoutInflater.from(APP.getAppContext()).inflate(R.layout.alert_user_agreement, null);
        // Links are applied before the dialog is shown so the TextView already holds the spanned
        // text.
        setPrivacyLinks(activity, view, content);
        controller.setListenerResult(listenerResult);
        // Same back-key rule as the network dialog: back is swallowed so the privacy choice cannot
        // be skipped.
        controller.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        controller.showPrivacyDialog(activity, view, title, btnLeft, btnRight, false, true);
        return controller;
    }

    private static void setPrivacyLinks(final Activity activity, View view, String msg) {
        // For a missing view or an empty message the layout's own text is left untouched.
        if (view == null || TextUtils.isEmpty(msg))
            return;
        TextView tv = view.findViewById(R.id.tv_bottom);
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(msg);
        // Offsets come from both the plain titles and their bracketed forms. For msg
        // "请阅读《用户协议》和《隐私政策》", agreementStartL is 3 and agreementStart 4, while privacyStartL is 10
        // and privacyStart 11. Each clickable span therefore covers the four title characters, and
        // each colour span also covers the brackets.
        final int privacyStart = msg.indexOf("隐私政策");
        final int agreementStart = msg.indexOf("用户协议");
        final int privacyStartL = msg.indexOf("《隐私政策》");
        final int agreementStartL = msg.indexOf("《用户协议》");
        // One opaque ARGB colour is shared by the link text and the bracket highlight.
        final int color = Color.parseColor("#FFE8554D");
        ClickableSpan clickableSpanWebPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while Util.inQuickClick() returns true.
                if (Util.inQuickClick())
                    return;
                // Opens the page in the activity APP reports as current rather than the one passed
                // in; with no current activity the tap does nothing.
                if (APP.getCurrActivity() != null) {
                    DyncPlugin.openUrl(APP.getCurrActivity(),
                            URL.URL_PRIVACY_AGREEMENT, null, -1, false);
                }
            }

            @Override
            public void updateDrawState(TextPaint draw) {
                // ClickableSpan's own updateDrawState colours the text from linkColor and
                // underlines it, so linkColor must be set before calling super.
                draw.linkColor = color;
                super.updateDrawState(draw);
            }
        };
        // With privacyStart 11 the clickable range is 11 to 15, end exclusive.
        spannableBuilder.setSpan(clickableSpanWebPrivacy, privacyStart,
                privacyStart + "隐私政策".length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // With privacyStartL 10 the colour span runs 10 to 16, painting the brackets in the link
        // colour.
        spannableBuilder.setSpan(new ForegroundColorSpan(color), privacyStartL,
                privacyStartL + "《隐私政策》".length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        ClickableSpan clickableSpanWebAgreement = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (Util.inQuickClick())
                    return;
                if (APP.getCurrActivity() != null) {
                    DyncPlugin.openUrl(APP.getCurrActivity(),
                            URL.URL_USE_PROTOCOL, null, -1, false);
                }
            }

            @Override
            public void updateDrawState(TextPaint draw) {
                draw.linkColor = color;
                super.updateDrawState(draw);
            }
        };
        spannableBuilder.setSpan(clickableSpanWebAgreement, agreementStart,
                agreementStart + "用户协议".length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableBuilder.setSpan(new ForegroundColorSpan(color), agreementStartL,
                agreementStartL + "《用户协议》".length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        tv.setText(spannableBuilder);
        // LinkMovementMethod routes touch events to the ClickableSpans; without it the links are
        // drawn but do not respond to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
