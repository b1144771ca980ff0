package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Plain reader for text books: shows the file given in the extra "FilePath" in a scrolling
 * text view. The text is read as UTF-8, or as GBK when it is not valid UTF-8.
 */
public class Activity_BookBrowser_TXT extends Activity {

    static final int MAX_BYTES = 4 * 1024 * 1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setTextSize(18);
        text.setText(readText(getIntent().getStringExtra("FilePath")));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }

    static String readText(String path) {
        if (path == null) {
            return "";
        }
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0 && out.size() < MAX_BYTES) {
                out.write(buf, 0, n);
            }
            byte[] bytes = out.toByteArray();
            String utf8 = new String(bytes, Charset.forName("UTF-8"));
            return utf8.indexOf('\uFFFD') >= 0 ? new String(bytes, Charset.forName("GBK")) : utf8;
        } catch (IOException e) {
            return "";
        }
    }
}
