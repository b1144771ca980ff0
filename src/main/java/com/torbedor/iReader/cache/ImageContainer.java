/*
 * Immutable pair of a decoded bitmap and the key it was requested under, handed to ImageListener;
 * getBitmap returns the same field.
 */
package com.torbedor.iReader.cache;

import android.graphics.Bitmap;

/**
 * A loaded image and the cache key it was requested under.
 */
public class ImageContainer {

    public final Bitmap mBitmap;
    public final String mCacheKey;

    public ImageContainer(Bitmap bitmap, String cacheKey) {
        mBitmap = bitmap;
        mCacheKey = cacheKey;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
