/*
 * A discover row whose setLeftIcon records the URL and starts a new HttpChannel download for it.
 * When a type-5 event carries a byte array, the bytes are decoded and passed to setIconDrawable,
 * but only if that URL is still the last one set. Each call makes its own channel, and earlier
 * ones are left running; the URL check keeps their late results from replacing a newer icon.
 */
package com.torbedor.iReader.ui.view.discover;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.torbedor.iReader.ui.view.widget.ItemLineView;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

/**
 * A discover row whose left icon can come from a URL: the image is downloaded and shown once it
 * arrives; until then the icon set before stays.
 */
public class DiscoverItemLineView extends ItemLineView {

    private String iconUrl;

    public DiscoverItemLineView(Context context) {
        super(context);
    }

    public void setLeftIcon(final String url) {
        // Recorded before the empty check, so an empty or null URL also makes a download still
        // running for an earlier URL discard its result.
        iconUrl = url;
        if (TextUtils.isEmpty(url)) {
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object msgObj) {
                // Only the latest URL may set the icon.
                if (msgType != 5 || !url.equals(iconUrl) || !(msgObj instanceof byte[])) {
                    return;
                }
                byte[] data = (byte[]) msgObj;
                // decodeByteArray returns null for bytes it cannot decode, and then the icon set
                // before stays.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    setIconDrawable(new BitmapDrawable(getResources(), bitmap));
                }
            }
        });
        // Starts the request, with null as the second argument. The result arrives only through
        // the listener above.
        channel.getUrlByteArray(url, null);
    }
}
