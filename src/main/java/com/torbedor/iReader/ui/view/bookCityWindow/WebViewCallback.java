/*
 * One method, reporting each loading stage with its view and a state-specific object.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

/**
 * Told how the page of a {@link WindowWebView} loads: {@link WindowWebView#STATE_STARTED},
 * {@link WindowWebView#STATE_FINISHED}, {@link WindowWebView#STATE_TITLE} (object: the title) and
 * {@link WindowWebView#STATE_ERROR} (object: the error description).
 */
public interface WebViewCallback {
    /**
     * The object is a String in every case WindowWebView reports.
     */
    void onWebEvent(WindowWebView webView, int state, Object object);
}
