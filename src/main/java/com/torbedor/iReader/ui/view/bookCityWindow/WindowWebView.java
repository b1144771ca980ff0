/*
 * Sets up its own WebViewClient and WebChromeClient and turns their callbacks into the four STATE
 * codes for the WebViewCallback. A JavaScript object named windowBridge lets the page close its
 * window or call the app; each call is posted to the view's thread and handed to
 * BookCityWindowHelper. After every finished page it also runs the Runnable its CommonWindow set.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view of a {@link CommonWindow}. It reports the loading of its page to the progress
 * listener ({@link #setmIWbViewProgListener}) and, separately, tells its window when a page has
 * finished, so the window can show itself.
 */
public class WindowWebView extends WebView {

    public static final int STATE_STARTED = 0;
    public static final int STATE_FINISHED = 1;
    public static final int STATE_TITLE = 2;
    public static final int STATE_ERROR = 3;

    private WebViewCallback progListener;
    private Runnable onPageLoaded;

    public WindowWebView(Context context) {
        super(context);
        init();
    }

    public WindowWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        // Script and DOM storage are on so the page can run and reach the windowBridge object.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                notifyEvent(STATE_STARTED, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress listener hears of the finished page before the window's own hook
                // runs.
                notifyEvent(STATE_FINISHED, url);
                if (onPageLoaded != null) {
                    onPageLoaded.run();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only the description goes to the listener; the error code and failing URL are
                // dropped.
                notifyEvent(STATE_ERROR, description);
            }
        });
        // The page closes its window with window.windowBridge.close(json) (keys: see WindowCallback)
        // and calls the app with window.windowBridge.call(json) (see JsCallback).
        addJavascriptInterface(new Object() {
            @android.webkit.JavascriptInterface
            public void close(final String jsonString) {
                // Bridge methods are called on a WebView background thread, so the call is posted
                // to the view's thread before reaching the helper.
                post(new Runnable() {
                    @Override
                    public void run() {
                        BookCityWindowHelper.getInstance().requestClose(jsonString);
                    }
                });
            }

            @android.webkit.JavascriptInterface
            public void call(final String jsonString) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        BookCityWindowHelper.getInstance().call(jsonString);
                    }
                });
            }
        }, "windowBridge");
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                notifyEvent(STATE_TITLE, title);
            }
        });
    }

    public void setmIWbViewProgListener(WebViewCallback listener) {
        progListener = listener;
    }

    /** Run by the window owning this view after each page has finished loading. */
    void setOnPageLoaded(Runnable onPageLoaded) {
        this.onPageLoaded = onPageLoaded;
    }

    private void notifyEvent(int state, Object object) {
        // With no listener set, events are dropped.
        if (progListener != null) {
            progListener.onWebEvent(this, state, object);
        }
    }
}
