/*
 * Wraps a page view supplied by the caller and a hidden progress line in a white vertical column,
 * and shows that column as a focusable PopupWindow at the bottom of the anchor's window. A new
 * popup is built on each show and dropped on dismiss, while the column lives as long as the
 * helper. Progress calls reveal the line; onFinish hides it and dismisses. release also takes the
 * page view out of the column.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The buy page of a chapter shown as a popup at the bottom of the reading screen: its page view
 * (the offer, given by the caller) and under it a line telling how the download of what was bought
 * goes. When the download finishes the popup closes. {@link #rootView} is the popup's whole
 * content and {@link #pageView} the offer in it.
 */
public class BookPageHelper {

    public final View rootView;
    public final View pageView;

    private final Activity activity;
    private final View anchor;
    private final TextView progressView;
    private PopupWindow popup;

    public BookPageHelper(Activity activity, View anchor, View pageView) {
        this.activity = activity;
        this.anchor = anchor;
        this.pageView = pageView;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        if (pageView != null) {
            // A view can have only one parent, and addView throws for a view that still has one,
            // so the page view is first taken out of its old parent.
            if (pageView.getParent() instanceof ViewGroup) {
                ((ViewGroup) pageView.getParent()).removeView(pageView);
            }
            root.addView(pageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        progressView = new TextView(activity);
        progressView.setTextColor(0xFF666666);
        progressView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        progressView.setGravity(Gravity.CENTER);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                activity.getResources().getDisplayMetrics());
        progressView.setPadding(pad, pad, pad, pad);
        // GONE until the first onProgress call, so it takes no space below the page.
        progressView.setVisibility(View.GONE);
        root.addView(progressView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        rootView = root;
    }

    /** Shows the popup at the bottom of the screen; nothing when the screen is closing. */
    public void show() {
        // A popup needs the anchor's window token, which is null before the anchor is attached,
        // and showing without it would throw; in that case nothing happens.
        if (isShowing() || activity.isFinishing() || anchor == null || anchor.getWindowToken() == null) {
            return;
        }
        // focusable true lets the popup take key events such as back; together with the background
        // set below, a touch outside it closes it.
        popup = new PopupWindow(rootView, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    public boolean isShowing() {
        return popup != null && popup.isShowing();
    }

    public void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        // Cleared even when the popup was already hidden, so isShowing is false afterwards and the
        // next show builds a new popup.
        popup = null;
    }

    /** The download of the named file goes on. */
    public void onProgress(String fileName) {
        // "正在下载 " (downloading)
        progressView.setText("\u6b63\u5728\u4e0b\u8f7d " + (TextUtils.isEmpty(fileName) ? "" : fileName));
        // Each call replaces the text, and a null or empty file name leaves only the prefix; the
        // line stays visible until onFinish.
        progressView.setVisibility(View.VISIBLE);
    }

    /** The download has finished: the buy page has done its work and closes. */
    public void onFinish() {
        // Hidden first, so a later show of the same column doesn't start with an old download
        // line.
        progressView.setVisibility(View.GONE);
        dismiss();
    }

    /** A window over the reader was closed: the page takes touches again. */
    public void onWindowDismiss() {
        // Both views are enabled because setEnabled on a ViewGroup does not pass to its children.
        rootView.setEnabled(true);
        if (pageView != null) {
            pageView.setEnabled(true);
        }
    }

    /** Lays the page view out and draws it again (after the reader came back). */
    public void refresh() {
        if (pageView != null) {
            pageView.requestLayout();
            pageView.invalidate();
        }
    }

    /** Closes the popup for good. */
    public void release() {
        dismiss();
        // After dismiss the page view is still a child of the column; removing it frees it to be
        // added to another parent.
        if (pageView != null && pageView.getParent() instanceof ViewGroup) {
            ((ViewGroup) pageView.getParent()).removeView(pageView);
        }
    }
}
