/*
 * Builds the window in code on first show: a dimmed FrameLayout holding a WebView of fixed height
 * and a close button, added over the fragment's root view. The entry page address comes from
 * MsgChannelCache for one of two channel keys. isShowing() is derived from the layer being
 * attached, and dismiss() is the single exit path: it detaches the layer, destroys the WebView,
 * drops both references and then tells the BookCityListener, so a later show builds everything
 * afresh.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torbedor.iReader.Platform.msg.channel.MsgChannelCache;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;

/**
 * The book-city window over the shelf: a dimmed layer with the book-city web page (the address
 * the server gives in the message channel, "10oduf" for the old-user entry, "10" for the normal
 * one) and a close button. Closing it, by the button, a tap outside, back or {@link #dismiss()},
 * tells the listener.
 */
public class BookCityWindow {

    private static final String CHANNEL_PRIMARY = "10oduf";
    private static final String CHANNEL_SECONDARY = "10";

    private final BookShelfFragment fragment;
    private FrameLayout layer;
    private WebView webView;
    private BookCityListener listener;
    private View.OnClickListener closeListener;

    public BookCityWindow(BookShelfFragment fragment) {
        this.fragment = fragment;
    }

    /** Told when the window closes. */
    public void setListener(BookCityListener listener) {
        this.listener = listener;
    }

    /** Also told when the close button is tapped; null for none. */
    public void setOnCloseListener(View.OnClickListener listener) {
        closeListener = listener;
    }

    /** Shows the old-user entry page. */
    public void showPrimary() {
        show(MsgChannelCache.getInstance().getMsg(CHANNEL_PRIMARY));
    }

    /** Shows the normal entry page. */
    public void showSecondary() {
        show(MsgChannelCache.getInstance().getMsg(CHANNEL_SECONDARY));
    }

    public boolean isShowing() {
        // The layer is null both before the first show and after dismiss, so this is false in
        // either case.
        return layer != null && layer.getParent() != null;
    }

    /** Closes the window if it shows; returns true when it did. */
    public boolean handleBackPress() {
        if (!isShowing()) {
            return false;
        }
        dismiss();
        return true;
    }

    public void dismiss() {
        // Because dismiss does nothing unless the layer is attached, the listener is told at most
        // once per show, whichever close path runs first.
        if (!isShowing()) {
            return;
        }
        ((ViewGroup) layer.getParent()).removeView(layer);
        // The WebView is destroyed only after it has left the view tree, and the references are
        // cleared so isShowing() turns false before the listener runs.
        webView.destroy();
        layer = null;
        webView = null;
        if (listener != null) {
            listener.onCityClosed();
        }
    }

    private void show(String url) {
        View root = fragment.getView();
        // Nothing is built, and no listener is told, when the window already shows, the channel
        // gave a null or empty address, or the fragment has no ViewGroup root view (null
        // included).
        if (isShowing() || TextUtils.isEmpty(url) || !(root instanceof ViewGroup)) {
            return;
        }
        Context context = root.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        layer = new FrameLayout(context);
        // ARGB colour with alpha 0x99, about 60% black over the shelf.
        layer.setBackgroundColor(0x99000000);
        layer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(URL.appendURLParam(url));
        // Sizes are in dp scaled by density; at density 2 the side margins are 64 px, the page 800
        // px high and the close button 88 px square, 96 px from the top and 32 px from the right.
        int margin = (int) (32 * density);
        FrameLayout.LayoutParams pageParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (400 * density), Gravity.CENTER);
        pageParams.setMargins(margin, 0, margin, 0);
        layer.addView(webView, pageParams);

        TextView close = new TextView(context);
        close.setText("\u00D7");
        close.setTextSize(24);
        close.setTextColor(0xFFFFFFFF);
        close.setGravity(Gravity.CENTER);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close-button listener runs before dismiss, while the window still counts as
                // showing.
                if (closeListener != null) {
                    closeListener.onClick(v);
                }
                dismiss();
            }
        });
        int size = (int) (44 * density);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
        closeParams.setMargins(0, (int) (48 * density), margin / 2, 0);
        layer.addView(close, closeParams);

        ((ViewGroup) root).addView(layer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
