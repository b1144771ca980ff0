/*
 * Plain web view screen that does not finish when it is left with no page history and no active
 * bookshelf. Instead it starts the shelf and keeps itself in a static weak reference. The shelf
 * then calls onShelfCreated, which finishes this screen. That static reference is the only state
 * the two screens share.
 */
package com.torbedor.iReader.online.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;

import java.lang.ref.WeakReference;

/**
 * Shows the web page given in the "url" extra. Leaving the page history with the back key returns
 * to the bookshelf; when no shelf has been created yet (the app was opened straight into this
 * page), the shelf is started first and this screen closes once it exists
 * ({@link #onShelfCreated()}).
 */
public class ActivityWeb extends Activity {

    /**
     * Weak, so a static field does not keep a closed activity in memory; null when no screen is
     * waiting.
     */
    private static WeakReference<ActivityWeb> waitingForShelf;

    private WebView webView;

    /**
     * Called by the bookshelf when it has been created; closes the page that started it.
     */
    public static void onShelfCreated() {
        ActivityWeb activity = waitingForShelf == null ? null : waitingForShelf.get();
        // Cleared before finishing, so a second call finds nothing to close.
        waitingForShelf = null;
        // Skips a screen that is already gone or already finishing.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else if (!ActivityBookShelf.isActive) {
            Intent intent = new Intent(this, ActivityBookShelf.class);
            intent.putExtra("fromActivityWeb", true);
            // Stored before startActivity, so the reference is in place when the shelf reports
            // back.
            waitingForShelf = new WeakReference<>(this);
            startActivity(intent);
        } else {
            // A shelf is already active, so this screen simply closes.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
