/*
 * Builds a scrolling white-on-dark TextView as wide as the parent less its margins, measures it to
 * learn its height, and wraps it in a focusable PopupWindow placed next to the anchor. Each call
 * to show replaces the previous popup, so the listener hears the old popup's onDismiss before the
 * new one's onShow. The anchor rectangle is copied when the popup is constructed, so later changes
 * to the caller's rectangle do not move the popup.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.read.Book.ReadBook;

/**
 * A popup showing a text of the page (a footnote, an explanation) next to where it was tapped:
 * below the tapped area, or above it when the lower part of the screen has no room. A tap outside
 * closes it (the book it belongs to is not needed to show it). Its {@link OnPopupStateListener} is told when it shows and when it is dismissed.
 */
public class TextPopup {

    private static final int MAX_LINES = 10;

    private final Activity activity;
    private final NightShadowBookBrowserFrameLayout parent;
    private final Rect anchor;
    private PopupWindow popup;
    private OnPopupStateListener listener;

    public TextPopup(Activity activity, ReadBook book, NightShadowBookBrowserFrameLayout parent, Rect anchor) {
        this.activity = activity;
        this.parent = parent;
        // A null anchor becomes an empty rectangle, so placement starts from 0,0.
        this.anchor = anchor == null ? new Rect() : new Rect(anchor);
    }

    public void setListener(OnPopupStateListener listener) {
        this.listener = listener;
    }

    /** Shows the text; an empty text, or a closing screen, shows nothing. */
    public void show(String text) {
        // A parent with no window token is not attached to a window, and showing a popup against
        // it would throw, so nothing is shown.
        if (TextUtils.isEmpty(text) || activity == null || activity.isFinishing() || parent == null
                || parent.getWindowToken() == null) {
            return;
        }
        // Closes any popup that is still open; its dismiss callback fires before the new popup is
        // built.
        dismiss();
        int margin = dp(16);
        // Leaves 16dp on each side; a parent narrower than 32dp gives a negative width, which is
        // handled where the popup is created.
        int width = parent.getWidth() - 2 * margin;
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setLineSpacing(dp(3), 1f);
        view.setMaxLines(MAX_LINES);
        view.setVerticalScrollBarEnabled(true);
        view.setMovementMethod(new ScrollingMovementMethod());
        view.setPadding(dp(14), dp(10), dp(14), dp(10));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xF0333333);
        background.setCornerRadius(dp(6));
        view.setBackground(background);
        // Measured at exactly that width and at most the parent's height, so the popup's height
        // fits the wrapped text up to MAX_LINES lines, and longer text scrolls inside the view.
        view.measure(ViewGroup.MeasureSpec.makeMeasureSpec(Math.max(width, 0), ViewGroup.MeasureSpec.EXACTLY),
                ViewGroup.MeasureSpec.makeMeasureSpec(parent.getHeight(), ViewGroup.MeasureSpec.AT_MOST));
        int height = view.getMeasuredHeight();

        // A negative width falls back to WRAP_CONTENT (-2), because max keeps the larger value;
        // the last argument makes the popup focusable.
        popup = new PopupWindow(view, Math.max(width, ViewGroup.LayoutParams.WRAP_CONTENT), height, true);
        popup.setOutsideTouchable(true);
        // A PopupWindow dismisses on outside touches only when it has a background, hence the
        // transparent one.
        popup.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        // Example with density 1: parent height 1000, anchor top 850 and bottom 900, popup height
        // 300. Below gives y=906, and 906+300 overflows; above gives 850-6-300=544, which is not
        // negative, so y becomes 544.
        int y = anchor.bottom + dp(6);
        if (y + height > parent.getHeight() && anchor.top - dp(6) - height >= 0) {
            y = anchor.top - dp(6) - height;
        }
        // Keeps the popup inside the parent: with parent height 1000 and popup height 300, y stays
        // between 0 and 700, so when neither side has room the popup overlaps the anchor instead
        // of leaving the screen.
        y = Math.max(0, Math.min(y, parent.getHeight() - height));
        popup.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, margin, y);
        if (listener != null) {
            listener.onShow();
        }
    }

    public void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        popup = null;
    }

    /**
     * Converts dp to pixels at the screen density; the cast truncates, so 6dp at density 1.5 gives
     * 9 pixels.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }
}
