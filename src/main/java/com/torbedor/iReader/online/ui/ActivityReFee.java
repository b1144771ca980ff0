/*
 * Rewrites the url extra into a full address before ActivityFee's onCreate reads it, so the parent
 * loads the address as it stands.
 */
package com.torbedor.iReader.online.ui;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;

/**
 * The fee page the reader opens again after a free preview ended (the extra "url" is the page as
 * the fee info gave it, relative or absolute); it is an {@link ActivityFee} whose page gets the
 * common parameters added first.
 */
public class ActivityReFee extends ActivityFee {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String url = getIntent().getStringExtra("url");
        // Without an address the extra is left as it is, and the parent shows a blank page.
        if (!TextUtils.isEmpty(url)) {
            getIntent().putExtra("url", URL.appendURLParam(URL.toConversion(url)));
        }
        // Must come after the rewrite, because the parent reads the extra during onCreate.
        super.onCreate(savedInstanceState);
    }
}
