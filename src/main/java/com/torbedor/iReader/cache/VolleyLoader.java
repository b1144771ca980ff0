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

    private static final VolleyLoader INSTANCE = new VolleyLoader();

    private final LruCache<Integer, Bitmap> cache;

    private VolleyLoader() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<Integer, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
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
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (bitmap == null) {
            bitmap = drawToBitmap(ContextCompat.getDrawable(context, resId));
        }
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
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    private final Map<String, Bitmap> namedCache = new HashMap<>();

    /**
     * Keeps bitmap under key (replacing the previous one), for example the snapshot of a dragged
     * book.
     */
    public synchronized void addCache(String key, Bitmap bitmap) {
        namedCache.put(key, bitmap);
    }
}
