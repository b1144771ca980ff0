/*
 * Loads and caches bitmaps in three ways. get(Context, int) decodes resources into an LruCache
 * keyed by resource id and sized in kilobytes. The other methods share a HashMap keyed by file
 * path, with no size limit, guarded by synchronized methods. The six-argument get downloads on a
 * new thread, writes the file at key, decodes it scaled down and posts the result to APP's current
 * handler. The three-argument get checks memory and disk first, then downloads through HttpChannel
 * and reads the file back. get(String, int, int) decodes a file scaled down without caching it.
 */
package com.torbedor.iReader.cache;
import java.util.Map;
import java.util.HashMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.LruCache;

/**
 * Bitmap cache for images decoded from resources, sized to an eighth of the heap.
 */
public class VolleyLoader {

    /**
     * Created when the class loads; every caller shares these caches.
     */
    private static final VolleyLoader INSTANCE = new VolleyLoader();

    private final LruCache<Integer, Bitmap> cache;

    private VolleyLoader() {
        // Budget in kilobytes: a 256 MB heap gives 262144 / 8 = 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<Integer, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                // Sizes are in kilobytes to match the budget; a bitmap under 1 KB counts as 0.
                return value.getByteCount() / 1024;
            }
        };
    }

    public static VolleyLoader getInstance() {
        return INSTANCE;
    }

    /**
     * The bitmap of a drawable resource (bitmaps are decoded, other drawables are drawn at their
     * intrinsic size); cached. Null if the resource cannot be turned into a bitmap.
     */
    public Bitmap get(Context context, int resId) {
        Bitmap bitmap = cache.get(resId);
        // A recycled bitmap is treated as a miss and decoded again.
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        // decodeResource gives null for resources that are not bitmap files, such as vector or
        // shape drawables; those are drawn instead.
        if (bitmap == null) {
            bitmap = drawToBitmap(ContextCompat.getDrawable(context, resId));
        }
        // Failures are not cached, so a bad id is tried again on each call.
        if (bitmap != null) {
            cache.put(resId, bitmap);
        }
        return bitmap;
    }

    private static Bitmap drawToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable's own bitmap is returned without copying it.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size, such as a plain colour, cannot be sized and give null.
        if (w <= 0 || h <= 0) {
            return null;
        }
        // ARGB_8888 keeps the drawable's transparency.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Nothing is evicted: entries stay until replaced or found recycled. The download thread and
     * callers on other threads both reach it, so every method using it is synchronized.
     */
    private final Map<String, Bitmap> namedCache = new HashMap<>();

    /**
     * Keeps bitmap under key (replacing the previous one), for example the snapshot of a dragged
     * book.
     */
    public synchronized void addCache(String key, Bitmap bitmap) {
        namedCache.put(key, bitmap);
    }

    /**
     * The bitmap cached under {@code path}: from memory, else decoded from that file (and kept);
     * null when there is none.
     */
    public synchronized Bitmap getCachedBitmap(String path) {
        if (path == null) {
            return null;
        }
        Bitmap bitmap = namedCache.get(path);
        // A recycled entry is removed so it is neither returned nor found again.
        if (bitmap != null && bitmap.isRecycled()) {
            namedCache.remove(path);
            bitmap = null;
        }
        // On a miss the key is read as a file path; a file that decodes is kept in memory from
        // then on.
        if (bitmap == null && new java.io.File(path).isFile()) {
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                namedCache.put(path, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Loads the image at {@code url} on a worker thread, keeps its file at {@code key} and the
     * bitmap in memory under {@code key}, and gives it to {@code listener} on the main thread.
     * {@code maxWidth}/{@code maxHeight} above 0 decode it scaled down by a power of two to about
     * that size.
     */
    public void get(final String url, final String key, final com.torbedor.iReader.cache.ImageListener listener,
                    final int maxWidth, final int maxHeight, final Bitmap.Config config) {
        // Each call starts its own thread; nothing limits how many run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Exception error = null;
                java.net.HttpURLConnection connection = null;
                try {
                    connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                    // Connecting and reading each give up after 10 seconds.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // Any status other than 200 is a failure and ends in onErrorResponse.
                    if (connection.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) {
                        throw new java.io.IOException("HTTP " + connection.getResponseCode() + " for " + url);
                    }
                    // The body is written to the file key first; a negative result from FILE.copy
                    // counts as failure.
                    if (com.torbedor.iReader.tools.FILE.copy(connection.getInputStream(), key) < 0) {
                        throw new java.io.IOException("cannot keep " + url + " at " + key);
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = config;
                    if (maxWidth > 0 && maxHeight > 0) {
                        // The first pass reads only the dimensions into outWidth and outHeight.
                        options.inJustDecodeBounds = true;
                        options.inSampleSize = 1;
                        BitmapFactory.decodeFile(key, options);
                        // Doubles the sample while both sides would still be at least their limit:
                        // 2000 x 1500 with 400 x 300 gives 2, then 4 (500 x 375), and stops before
                        // 8 because 250 < 400.
                        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
                                && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
                            options.inSampleSize *= 2;
                        }
                        // Turned off so the next decode returns pixels at the chosen sample.
                        options.inJustDecodeBounds = false;
                    }
                    bitmap = BitmapFactory.decodeFile(key, options);
                    if (bitmap == null) {
                        throw new java.io.IOException("not an image: " + url);
                    }
                    // Kept in namedCache under key, so getCachedBitmap(key) finds it later.
                    addCache(key, bitmap);
                } catch (Exception e) {
                    error = e;
                } finally {
                    if (connection != null) {
                        // The connection is released on success and failure alike.
                        connection.disconnect();
                    }
                }
                final Bitmap result = bitmap;
                final Exception failure = error;
                // The result goes through APP.getCurrHandler, so the listener runs on that
                // handler's thread; exactly one of the two callbacks is called.
                com.torbedor.iReader.app.APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            listener.onResponse(new com.torbedor.iReader.cache.ImageContainer(result, key), false);
                        } else {
                            listener.onErrorResponse(new com.torbedor.iReader.cache.base.ErrorVolley(url, failure));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Loads the image at {@code url} (a relative address is on the app's server) into the file
     * {@code path} and tells {@code listener} on the main thread; a cached one is told at once.
     * With no listener the image is only fetched into the file.
     */
    public void get(String url, final String path, final com.torbedor.iReader.cache.ImageListener listener) {
        Bitmap cached = getCachedBitmap(path);
        // With no listener and nothing cached, the file is fetched with no callback; the address
        // first passes through URL.toConversion.
        if (listener == null && cached == null && !android.text.TextUtils.isEmpty(url) && path != null) {
            new com.torbedor.net.HttpChannel().getUrlFile(com.torbedor.iReader.app.URL.toConversion(url), path);
            return;
        } else if (listener == null) {
            // Without a listener nothing more happens, even when the image is cached.
            return;
        }
        if (cached != null) {
            // isImmediate is true because the listener is called during this call, before it
            // returns.
            listener.onResponse(new ImageContainer(cached, path), true);
            return;
        }
        // A null path or an empty address cannot be fetched and is reported at once.
        if (android.text.TextUtils.isEmpty(url) || path == null) {
            listener.onErrorResponse(new com.torbedor.iReader.cache.base.ErrorVolley("no image address"));
            return;
        }
        com.torbedor.net.HttpChannel channel = new com.torbedor.net.HttpChannel();
        channel.setOnHttpEventListener(new com.torbedor.net.HttpEventListener2() {
            @Override
            public void onHttpEvent(com.torbedor.net.HttpEvent event, int msgType, Object msgObj) {
                if (msgType == com.torbedor.net.HttpEvent.EVENT_SUCCESS) {
                    // The downloaded file is read back through getCachedBitmap, which decodes it
                    // and keeps it in memory.
                    Bitmap bitmap = getCachedBitmap(path);
                    if (bitmap != null) {
                        listener.onResponse(new ImageContainer(bitmap, path), false);
                        return;
                    }
                    // A file that does not decode is removed from disk before the error is
                    // reported.
                    new java.io.File(path).delete();
                    listener.onErrorResponse(new com.torbedor.iReader.cache.base.ErrorVolley("not an image"));
                } else if (msgType == com.torbedor.net.HttpEvent.EVENT_FAIL) {
                    // The failure's message object becomes the error text; event types other than
                    // success and failure are ignored.
                    listener.onErrorResponse(new com.torbedor.iReader.cache.base.ErrorVolley(String.valueOf(msgObj)));
                }
            }
        });
        channel.getUrlFile(com.torbedor.iReader.app.URL.toConversion(url), path);
    }
    /**
     * The bitmap of the image file {@code path}, scaled down to fit {@code maxWidth} x
     * {@code maxHeight} (0 leaves that side unbounded); null if it cannot be read.
     */
    public Bitmap get(String path, int maxWidth, int maxHeight) {
        // A null path or a missing file gives null without decoding.
        if (path == null || !new java.io.File(path).exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles while either bounded side is still at least twice its limit: 2000 x 1500 with
        // 400 x 0 gives 2, then 4 (500 x 375), and stops because 250 < 400. If the bounds pass
        // fails, outWidth is -1 and the sample stays 1.
        while ((maxWidth > 0 && options.outWidth / (sample * 2) >= maxWidth)
                || (maxHeight > 0 && options.outHeight / (sample * 2) >= maxHeight)) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // Not cached: each call decodes the file again.
        return BitmapFactory.decodeFile(path, options);
    }
}
