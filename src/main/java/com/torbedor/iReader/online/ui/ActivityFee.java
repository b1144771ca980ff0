/*
 * Web page screen for payments. launch builds the full address before starting the screen.
 * onCreate loads either that prepared url extra or a raw feeUrl extra, which it completes itself.
 */
package com.torbedor.iReader.online.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;

/**
 * A payment page (e.g. the half-screen VIP offer) shown in a web view; the extra "url" is the page,
 * or "feeUrl" (the reader's order page, the common parameters not yet added).
 */
public class ActivityFee extends ActivityBase {

    /** Opens {@code url} (relative or absolute; the common parameters are added) as a fee page. */
    public static void launch(Activity activity, String url) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ActivityFee.class);
        // Converts a relative path first and then appends the common parameters, so onCreate can
        // load the url extra unchanged.
        intent.putExtra("url", URL.appendURLParam(URL.toConversion(url)));
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        setContentView(web);
        // feeUrl wins when both extras are present, and only it gets the common parameters here; a
        // url extra from launch or ActivityReFee already has them.
        String url = getIntent().hasExtra("feeUrl") ? URL.appendURLParam(getIntent().getStringExtra("feeUrl"))
                : getIntent().getStringExtra("url");
        // With no address the web view stays blank.
        if (url != null) {
            web.loadUrl(url);
        }
    }
}
