/*
 * Keeps one lazily built Dialog per helper, holding a spinner and a TextView. Each showDialog call
 * rewrites the message, the cancelable flag and the dismiss listener on that same dialog, and
 * shows it only if it is hidden. The cancel listener installed once in build reads the callback
 * and tag fields at cancel time, so setDialogListener works whether it is called before or after
 * the dialog exists. isShowing and dismissDialog also handle a dialog that was never built.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/**
 * A small "working…" dialog of one activity: a spinner and a message. One dialog is reused; showing
 * it again only changes the message. When the user cancels it with the back key, the
 * {@link APP.CancelCallback} set with {@link #setDialogListener} is told, with its tag.
 */
public class ProgressDialogHelper {

    private final Activity activity;
    private Dialog dialog;
    /**
     * Set only in build, together with dialog. showDialog relies on both being non-null after
     * build.
     */
    private TextView messageView;
    private APP.CancelCallback cancelCallback;
    /**
     * Passed unchanged to the callback and may be null.
     */
    private Object cancelTag;

    public ProgressDialogHelper(Activity activity) {
        this.activity = activity;
    }

    /** Sets who is told when the dialog is cancelled, and the tag passed to it. */
    public void setDialogListener(APP.CancelCallback callback, Object tag) {
        cancelCallback = callback;
        cancelTag = tag;
    }

    /** Shows the dialog, cancelable with the back key. */
    public void showDialog(String message, DialogInterface.OnDismissListener dismissListener) {
        showDialog(message, true, dismissListener);
    }

    public void showDialog(String message, boolean cancelable, DialogInterface.OnDismissListener dismissListener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Built on the first show only; later shows reuse the same views.
        if (dialog == null) {
            build();
        }
        messageView.setText(message);
        // With cancelable false, the back key cannot cancel the dialog, so the cancel callback is
        // not reached that way.
        dialog.setCancelable(cancelable);
        // Replaced on every call, so a listener from an earlier call is dropped, and passing null
        // removes it.
        dialog.setOnDismissListener(dismissListener);
        // Calling again while the dialog is visible only updates the message and settings.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void build() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touching outside never cancels; only the back key can, and only while the dialog is
        // cancelable.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // Only a cancel reaches this callback. Closing through dismissDialog does not run
                // it.
                if (cancelCallback != null) {
                    cancelCallback.onCancel(cancelTag);
                }
            }
        });
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Util.dipToPixel2(activity, 20);
        panel.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        // A dark translucent panel with rounded corners. The window background is made transparent
        // below, so only this rounded shape shows.
        background.setColor(0xEE333333);
        background.setCornerRadius(Util.dipToPixel2(activity, 8));
        panel.setBackground(background);
        int size = Util.dipToPixel2(activity, 28);
        // The spinner gets equal width and height and sits left of the message, which is spaced
        // from it by a left margin.
        panel.addView(new ProgressBar(activity), new LinearLayout.LayoutParams(size, size));
        messageView = new TextView(activity);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Util.dipToPixel2(activity, 12);
        panel.addView(messageView, lp);
        dialog.setContentView(panel);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        }
    }
}
