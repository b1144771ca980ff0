/*
 * A single static method; the ImageView's tag is the only state, and it is set on every bind.
 */
package eg;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.plugin.PluginRely;

/**
 * Loads list-row images into their views. A recycled row may be bound again before an earlier
 * load answers, so the view's tag holds the address it waits for and drops other answers.
 */
public final class ListLoadBinder {

    private ListLoadBinder() {
    }

    /** Shows the image at {@code url} (w x h) in {@code view}; an empty address keeps the current image. */
    public static void bindImage(final ImageView view, final String url, int width, int height) {
        // The tag is set before the empty check, so binding an empty address also makes any
        // earlier pending load ignore its answer.
        view.setTag(url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        PluginRely.loadImage(url, new ZyImageLoaderListener() {
            @Override
            public void onError(Exception e, String imageUrl, Drawable errorDrawable) {
            }

            @Override
            public void onResponse(Bitmap bitmap, String imageUrl, boolean isTempUrl) {
                // Answers for an address the view no longer waits for are dropped.
                if (url.equals(view.getTag())) {
                    view.setImageBitmap(bitmap);
                }
            }
        }, width, height, Bitmap.Config.ARGB_8888);
    }
}
