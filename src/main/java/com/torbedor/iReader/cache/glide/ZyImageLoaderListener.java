/*
 * Callback pair for an image load: one method reports a failure with its URL and fallback
 * drawable, the other hands over the decoded bitmap.
 */
package com.torbedor.iReader.cache.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Answer of an image load (see PluginRely.loadImage), on the main thread.
 */
public interface ZyImageLoaderListener {

    void onError(Exception e, String url, Drawable errorDrawable);

    void onResponse(Bitmap bitmap, String url, boolean isTempUrl);
}
