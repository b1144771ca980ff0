/*
 * Hosts one WebView, made fresh in each onCreateView and kept in webView, which every other method
 * reads. Lifecycle calls are passed to the view: onResume and onPause resume and pause it, and
 * onDestroy destroys it and clears the field. The address lives only in the arguments bundle, so
 * it survives rebuilding the view, and getPageKey can read it at any time.
 */
package com.torbedor.iReader.ui.fragment;
import com.torbedor.iReader.online.ui.CustomWebView;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

/**
 * Shows a web page. The address comes in the arguments under "url"; links open in the same
 * page, and the back key goes back through the page history first.
 */
public class WebFragment extends BaseFragment<FragmentPresenter<WebFragment>> {

    private WebView webView;

    public static WebFragment newInstance(Bundle bundle) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        // A copy, so later changes to the caller's bundle do not reach the arguments.
        args.putAll(bundle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view left from an earlier onCreateView is destroyed before the new one replaces it, so
        // one fragment never holds two live WebViews.
        if (webView != null) {
            webView.destroy();
        }
        webView = new CustomWebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // With a plain WebViewClient set, the WebView loads clicked links itself instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        String url = getArguments() == null ? null : getArguments().getString("url");
        // Without a "url" argument the view stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }

    @Override
    public boolean onBackPress() {
        // Back first walks the page history. Only at its start does the base handling run, which
        // returns false and leaves the key unconsumed.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onBackPress();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The field is cleared, so later calls to getWebView, getPageName and onBackPress see
            // no view.
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public boolean hasWebView() {
        // Tells the host that this screen holds a WebView.
        return true;
    }

    /** A page showing {@code url}. */
    public static WebFragment newInstance(String url) {
        // The "url" key must match the one read by onCreateView and getPageKey.
        Bundle args = new Bundle();
        args.putString("url", url);
        return newInstance(args);
    }

    /**
     * The page's web view when it is a {@link CustomWebView}, otherwise (or before the view is
     * made, or after it is destroyed) null.
     */
    public CustomWebView getWebView() {
        // The view is always made as a CustomWebView, so this returns null only while no view
        // exists.
        return webView instanceof CustomWebView ? (CustomWebView) webView : null;
    }

    /** The title of the page shown, for statistics; empty before one has loaded. */
    public String getPageName() {
        // getTitle gives null before any page has a title, and null becomes an empty string.
        String title = webView == null ? null : webView.getTitle();
        return title == null ? "" : title;
    }

    /** The address the page was opened with, for statistics; empty if none. */
    public String getPageKey() {
        String url = getArguments() == null ? null : getArguments().getString("url");
        return url == null ? "" : url;
    }
}
