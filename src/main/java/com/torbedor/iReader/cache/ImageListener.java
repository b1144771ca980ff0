/*
 * Callback for VolleyLoader loads: onResponse carries the bitmap and its key, with isImmediate
 * true when VolleyLoader answers from its cache inside the call and false after a download;
 * onErrorResponse carries the failure.
 */
package com.torbedor.iReader.cache;

import com.torbedor.iReader.cache.base.ErrorVolley;

/**
 * Gets the result of {@link VolleyLoader#get(String, String, ImageListener, int, int,
 * android.graphics.Bitmap.Config)} on the main thread.
 */
public interface ImageListener {

    void onResponse(ImageContainer response, boolean isImmediate);

    void onErrorResponse(ErrorVolley error);
}
