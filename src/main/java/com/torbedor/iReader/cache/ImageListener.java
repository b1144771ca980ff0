package com.torbedor.iReader.cache;

import com.torbedor.iReader.cache.base.ErrorVolley;

/** Told the outcome of an image load started with {@link VolleyLoader#get(String, String, ImageListener)}. */
public interface ImageListener {

    void onErrorResponse(ErrorVolley error);

    /** {@code immediate} is true when the bitmap came from the cache without a download. */
    void onResponse(ImageContainer container, boolean immediate);
}
