/*
 * Builds the popup's view in code on each show: a rounded dark row with the link text, shortened
 * in the middle when too long, and an open button. Only one popup exists at a time, since show
 * first dismisses the previous one and dismiss drops the reference. The PopupWindow's dismiss
 * listener forwards to the Listener, so onDismiss follows every way the popup closes. The open
 * button closes the popup before handing the link to LinkClickHandler.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.read.Book.ReadBook;

/**
 * A popup at the bottom of the page showing where a tapped link leads, with a button that opens it
 * (through {@link LinkClickHandler}) and closes the popup. A tap outside closes it too. Its
 * {@link Listener} is told when it shows and when it is dismissed.
 */
public class LinkPopupWindow {

    /** Told when the popup shows and when it is gone. */
    public interface Listener {
        void onShow();

        void onDismiss();
    }

    private final Activity activity;
    private final NightShadowBookBrowserFrameLayout parent;
    private final ReadBook book;
    /**
     * Owned by this popup and given the book once, in the constructor. Its tail ad id is never set
     * here, so links opened from this popup carry no ad id.
     */
    private final LinkClickHandler linkHandler = new LinkClickHandler();
    private PopupWindow popup;
    private Listener listener;

    public LinkPopupWindow(Activity activity, NightShadowBookBrowserFrameLayout parent, ReadBook book) {
        this.activity = activity;
        this.parent = parent;
        this.book = book;
        linkHandler.setBook(book);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Shows the link; an empty link, or a closing screen, shows nothing. */
    public void show(final String link) {
        // The window token is null until the page is attached to a window, and showAtLocation
        // cannot show a popup without it.
        if (TextUtils.isEmpty(link) || activity == null || activity.isFinishing() || parent == null
                || parent.getWindowToken() == null) {
            return;
        }
        // Closes any popup from an earlier show; that fires the listener's onDismiss before the
        // new onShow.
        dismiss();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(dp(14), dp(8), dp(8), dp(8));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xF0333333);
        background.setCornerRadius(dp(6));
        layout.setBackground(background);

        TextView linkView = new TextView(activity);
        linkView.setText(link);
        linkView.setTextColor(Color.WHITE);
        linkView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        linkView.setSingleLine(true);
        linkView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        layout.addView(linkView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView open = new TextView(activity);
        // "打开" (open)
        open.setText("\u6253\u5f00");
        open.setTextColor(0xFF4FC3F7);
        open.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        open.setPadding(dp(12), dp(6), dp(6), dp(6));
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means onDismiss reaches the listener before the link is opened.
                dismiss();
                linkHandler.handleLink(activity, book, link);
            }
        });
        layout.addView(open);

        int margin = dp(16);
        // The width is the page width less 16dp on each side; for example, 1080px at density 3
        // gives 1080 - 96 = 984px. Being focusable, the popup takes the back key and outside taps.
        popup = new PopupWindow(layout, parent.getWidth() - 2 * margin, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        // Transparent, so only the rounded row shows.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        // Placed 48dp above the bottom of the page's window and centred across it.
        popup.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, dp(48));
        if (listener != null) {
            listener.onShow();
        }
    }

    public void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        // Cleared even when the popup was already gone, so the next show starts clean.
        popup = null;
    }

    /**
     * Converts dp to whole pixels by truncating; 14dp at density 2.625 is 36.75, which gives 36.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }
}
