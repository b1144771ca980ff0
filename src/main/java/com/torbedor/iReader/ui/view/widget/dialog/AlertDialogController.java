/*
 * Builds each dialog entirely in code. Every public variant feeds the private eight-argument show.
 * That method first closes any dialog this controller still has open. It then stacks an optional
 * title, the content view, a divider and a row of buttons on a rounded white panel, and shows it
 * at 85% of the screen width. The controller holds one dialog at a time, so isShowing and dismiss
 * refer to the latest one. The footer and key listeners are stored here and reach every dialog
 * built afterwards.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds and shows a dialog with a title, a content view and a footer of two buttons. Pressing a
 * button closes the dialog and tells the {@link IDefaultFooterListener}: {@link #EVENT_LEFT} for the
 * left button, {@link #EVENT_RIGHT} for the right (confirming) one.
 */
public class AlertDialogController {

    public static final int EVENT_RIGHT = 11;
    public static final int EVENT_LEFT = 12;
    /** The middle button of a three-button dialog. */
    public static final int EVENT_NEUTRAL = 13;

    /**
     * Title, button, confirming-button and divider colors are fixed ARGB values, not theme colors.
     */
    private static final int COLOR_TITLE = 0xFF222222;
    private static final int COLOR_BUTTON = 0xFF666666;
    private static final int COLOR_BUTTON_CONFIRM = 0xFFE8554D;
    private static final int COLOR_DIVIDER = 0xFFE5E5E5;

    /**
     * The most recent dialog, replaced on every show; null until the first one.
     */
    private Dialog dialog;
    private IDefaultFooterListener listener;
    private DialogInterface.OnKeyListener onKeyListener;

    /**
     * Read only when a button is pressed, so setting it after the dialog is showing still takes
     * effect.
     */
    public void setListenerResult(IDefaultFooterListener listener) {
        this.listener = listener;
    }

    /**
     * Stored for dialogs built later and also applied at once to the one already built.
     */
    public void setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        this.onKeyListener = onKeyListener;
        if (dialog != null) {
            dialog.setOnKeyListener(onKeyListener);
        }
    }

    /**
     * Shows the dialog; it cannot be closed by touching outside it when
     * {@code canceledOnTouchOutside} is false.
     */
    public void showDialog(Context context, ViewGroup content, String title, String btnLeft,
                           String btnRight, boolean canceledOnTouchOutside) {
        show(context, content, title, btnLeft, btnRight, canceledOnTouchOutside, true);
    }

    /** As the one above, with the usual 取消 / 确定 buttons; {@code cancelable}: the back key closes it. */
    public void showDialog(Context context, ViewGroup content, String title, boolean canceledOnTouchOutside,
                           boolean cancelable) {
        show(context, content, title, context.getString(com.vellelor.iReader.dj.zhdu.R.string.btn_cancel),
                context.getString(com.vellelor.iReader.dj.zhdu.R.string.btn_ok), canceledOnTouchOutside, cancelable);
    }

    /** As the one below; a touch outside the dialog closes it. */
    public void showDialog(Context context, String message, String title, int buttonsRes) {
        showDialog(context, message, title, buttonsRes, true);
    }

    /**
     * Shows {@code message} with the two button labels of the string-array resource
     * {@code buttonsRes} (left, then the confirming right one).
     */
    public void showDialog(Context context, String message, String title, int buttonsRes,
                           boolean canceledOnTouchOutside) {
        // buttonsRes must name an array of at least two strings: entry 0 labels the left button
        // and entry 1 the right. A shorter array throws ArrayIndexOutOfBoundsException.
        String[] buttons = context.getResources().getStringArray(buttonsRes);
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        text.setTextColor(0xFF666666);
        int pad = dp(context, 20);
        // The top padding is half, so the text sits closer to the title. For example, 20dp at
        // density 3 gives 60 px on the sides and bottom and 30 px on top.
        text.setPadding(pad, pad / 2, pad, pad);
        LinearLayout content = new LinearLayout(context);
        content.addView(text);
        show(context, content, title, buttons[0], buttons[1], canceledOnTouchOutside, true);
    }

    /**
     * Shows the privacy dialog. {@code cancelable} lets the back key close it unless the key
     * listener consumes the key.
     */
    public void showPrivacyDialog(Activity activity, ViewGroup content, String title, String btnLeft,
                                  String btnRight, boolean canceledOnTouchOutside, boolean cancelable) {
        show(activity, content, title, btnLeft, btnRight, canceledOnTouchOutside, cancelable);
    }

    /** Shows {@code message} with the given buttons (an empty label leaves its button out). */
    public void showDialog(Context context, String message, String title, String btnLeft, String btnRight,
                           boolean canceledOnTouchOutside, boolean cancelable) {
        // Passes null as the neutral label, so only the left and right buttons can appear.
        show(context, messageView(context, message), title, btnLeft, null, btnRight, canceledOnTouchOutside, cancelable);
    }

    /** As above, with a middle button ({@link #EVENT_NEUTRAL}). */
    public void showDialog(Context context, String message, String title, String btnLeft, String btnNeutral,
                           String btnRight, boolean canceledOnTouchOutside, boolean cancelable) {
        show(context, messageView(context, message), title, btnLeft, btnNeutral, btnRight, canceledOnTouchOutside,
                cancelable);
    }

    /** Shows {@code content} with up to three buttons (an empty label leaves its button out). */
    public void showDialogSingle(Context context, ViewGroup content, String title, String btnLeft, String btnNeutral,
                                 String btnRight, boolean canceledOnTouchOutside, boolean cancelable) {
        show(context, content, title, btnLeft, btnNeutral, btnRight, canceledOnTouchOutside, cancelable);
    }

    /**
     * Wraps the message in a LinearLayout that show stretches to the panel width; the TextView
     * inside keeps its wrap-content size.
     */
    private static View messageView(Context context, String message) {
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        text.setTextColor(0xFF666666);
        int pad = dp(context, 20);
        text.setPadding(pad, pad / 2, pad, pad);
        LinearLayout content = new LinearLayout(context);
        content.addView(text);
        return content;
    }

    /**
     * False before the first show and after the dialog has closed, whatever closed it.
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Does nothing when no dialog exists or it is already closed.
     */
    public void dismiss() {
        if (isShowing()) {
            dialog.dismiss();
        }
    }

    private void show(Context context, View content, String title, String btnLeft, String btnRight,
                      boolean canceledOnTouchOutside, boolean cancelable) {
        // Two-button form: the neutral label is null, so that button is left out.
        show(context, content, title, btnLeft, null, btnRight, canceledOnTouchOutside, cancelable);
    }

    private void show(Context context, View content, String title, String btnLeft, String btnNeutral, String btnRight,
                      boolean canceledOnTouchOutside, boolean cancelable) {
        // The previous dialog is closed first, so repeated calls on one controller never stack
        // dialogs.
        dismiss();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(context, 8));
        // The 8dp rounded corners are visible because the window background is made transparent
        // further down.
        root.setBackground(background);

        // An empty or null title adds no view, so the content starts at the top of the panel.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(COLOR_TITLE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setGravity(Gravity.CENTER);
            int padding = dp(context, 16);
            titleView.setPadding(padding, dp(context, 20), padding, 0);
            root.addView(titleView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (content != null) {
            // A content view still inside another parent, for example from an earlier dialog, is
            // detached first. Otherwise addView throws IllegalStateException.
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            root.addView(content, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        View divider = new View(context);
        divider.setBackgroundColor(COLOR_DIVIDER);
        // Exactly 1 px tall at any density, since this height is not converted from dp.
        root.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        LinearLayout footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        // Each optional button is followed by a 1 px vertical line, so lines sit only between
        // buttons. Equal weights share the width: with three labels on a 918 px panel, each button
        // gets (918 − 2) / 3 ≈ 305 px.
        if (!TextUtils.isEmpty(btnLeft)) {
            footer.addView(button(context, btnLeft, COLOR_BUTTON, EVENT_LEFT),
                    new LinearLayout.LayoutParams(0, dp(context, 48), 1f));
            View line = new View(context);
            line.setBackgroundColor(COLOR_DIVIDER);
            footer.addView(line, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (!TextUtils.isEmpty(btnNeutral)) {
            footer.addView(button(context, btnNeutral, COLOR_BUTTON, EVENT_NEUTRAL),
                    new LinearLayout.LayoutParams(0, dp(context, 48), 1f));
            View line = new View(context);
            line.setBackgroundColor(COLOR_DIVIDER);
            footer.addView(line, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The right button is always added and always uses the confirming color; when it is the
        // only one, it fills the whole row.
        footer.addView(button(context, btnRight, COLOR_BUTTON_CONFIRM, EVENT_RIGHT),
                new LinearLayout.LayoutParams(0, dp(context, 48), 1f));
        root.addView(footer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // requestWindowFeature has to come before setContentView, or the platform throws.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // setCancelable runs second, so cancelable false wins over a true here and the dialog then
        // ignores outside touches as well.
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setCancelable(cancelable);
        if (onKeyListener != null) {
            dialog.setOnKeyListener(onKeyListener);
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // For example, a 1080 px wide screen gives a 918 px wide dialog; the height follows
            // the content.
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    private TextView button(Context context, String text, int color, final int event) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the listener is notified, so the listener sees it
                // closed and may open another dialog through this controller.
                dismiss();
                if (listener != null) {
                    // The result argument is always null here; only the event code tells the
                    // buttons apart.
                    listener.onEvent(event, null);
                }
            }
        });
        return button;
    }

    private static int dp(Context context, float dp) {
        // applyDimension returns a float and the cast truncates. For example, at density 2.75, 8dp
        // is 22 px and 20dp is 55 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
