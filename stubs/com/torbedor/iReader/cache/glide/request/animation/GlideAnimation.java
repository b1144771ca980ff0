// Stand-in for the app's repackaged image loader: the transition a target may run with its resource (none here).
package com.torbedor.iReader.cache.glide.request.animation;

public interface GlideAnimation<R> {
}
