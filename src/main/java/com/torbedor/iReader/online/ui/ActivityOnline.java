/*
 * Hosts a CustomWebView with JavaScript turned on. Every navigation inside the page goes to
 * BookListEntrance.openFromUrl, whose answer decides whether the web view still loads the link
 * itself. onCreate chooses POST or GET from the extras, back walks the page history, and onDestroy
 * releases the view.
 */
package com.torbedor.iReader.online.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebViewClient;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;

import java.nio.charset.StandardCharsets;

/**
 * A screen showing one web page of the app's server: the address in the extra "url" (with the
 * common parameters added), posted the form in the extra "postData" when it is given. Links open
 * in the same screen, a book list's page in its detail; back goes back through the page history
 * before closing.
 */
public class ActivityOnline extends ActivityBase {

    private CustomWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new CustomWebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                // Returning true stops the web view from loading the link, so openFromUrl decides
                // which links it takes over; false lets the page navigate in place.
                return com.torbedor.iReader.Entrance.BookListEntrance.openFromUrl(ActivityOnline.this, url);
            }
        });
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        String postData = getIntent().getStringExtra("postData");
        // A missing or empty url leaves a blank page.
        if (!TextUtils.isEmpty(url)) {
            if (postData != null) {
                // The form goes as UTF-8 bytes to the address with the common parameters added.
                webView.postUrl(URL.appendURLParam(url), postData.getBytes(StandardCharsets.UTF_8));
            } else {
                webView.loadUrl(URL.appendURLParam(url));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Walks back through the page history first; the screen closes only when no history is
        // left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Destroying frees the web view's resources; nulling the field keeps later calls off a
            // destroyed view.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
