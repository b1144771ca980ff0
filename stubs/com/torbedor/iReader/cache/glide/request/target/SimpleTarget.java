// Stand-in for the app's repackaged image loader: a target that is handed the loaded resource.
package com.torbedor.iReader.cache.glide.request.target;

import com.torbedor.iReader.cache.glide.request.GenericRequest;
import com.torbedor.iReader.cache.glide.request.animation.GlideAnimation;

public abstract class SimpleTarget<R> {

    /** The resource is loaded; request names where it came from, isFromMemoryCache whether it was cached. */
    public abstract void onResourceReady(R resource, GlideAnimation<? super R> glideAnimation, GenericRequest request,
                                         boolean isFromMemoryCache);
}
