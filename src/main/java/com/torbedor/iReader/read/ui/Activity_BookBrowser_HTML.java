/*
 * Opens the local file named in the "FilePath" extra in a full-screen web view; with no path the
 * view stays empty.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.File;

/**
 * Plain reader for HTML books: shows the local file given in the extra "FilePath" in a web
 * view.
 */
public class Activity_BookBrowser_HTML extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        setContentView(web);
        String path = getIntent().getStringExtra("FilePath");
        if (path != null) {
            web.getSettings().setAllowFileAccess(true);
            web.loadUrl(Uri.fromFile(new File(path)).toString());
        }
    }
}
