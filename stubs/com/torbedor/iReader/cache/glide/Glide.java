// Stand-in for the app's repackaged image loader (its callback form is not the registry's Glide): loads a local file or an http address (the server replacement) into an ImageView, or downloads it to a cache file; only the members the app calls.
package com.torbedor.iReader.cache.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.torbedor.iReader.cache.glide.load.engine.DiskCacheStrategy;
import com.torbedor.iReader.cache.glide.request.GenericRequest;
import com.torbedor.iReader.cache.glide.request.target.SimpleTarget;
import com.torbedor.iReader.cache.glide.signature.StringSignature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@code Glide.with(context).load(file or address)...into(view)} decodes the picture (a GIF shows
 * its first frame) off the main thread and sets it on the view; {@code downloadOnly(target)} saves
 * the address' bytes to a file in the context's cache folder and hands that file to the target.
 * A download is kept per address and signature: the next request for them is served from it.
 */
public final class Glide {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Downloaded files by address + signature. */
    private static final Map<String, File> DOWNLOADS = new ConcurrentHashMap<>();

    private final Context context;

    private Glide(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Glide with(Context context) {
        return new Glide(context);
    }

    public Request load(File file) {
        return new Request(context, file, null);
    }

    public Request load(String url) {
        return new Request(context, null, url);
    }

    /** One load; the options the app sets are kept, the load runs on into/downloadOnly. */
    public static final class Request {
        private final Context context;
        private final File file;
        private final String url;
        private String signature = "";
        private DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.RESULT;
        private Priority priority = Priority.NORMAL;

        Request(Context context, File file, String url) {
            this.context = context;
            this.file = file;
            this.url = url;
        }

        public Request asGif() {
            return this;
        }

        public Request signature(StringSignature signature) {
            this.signature = signature.toString();
            return this;
        }

        public Request diskCacheStrategy(DiskCacheStrategy strategy) {
            diskCacheStrategy = strategy;
            return this;
        }

        public Request priority(Priority priority) {
            this.priority = priority;
            return this;
        }

        /**
         * Does nothing in this stub; Glide instead fades the new picture in over what the view
         * showed before.
         */
        public Request crossFade() {
            return this;
        }

        /** Decodes the picture and shows it in {@code view}; a picture that cannot be had leaves the view as it is. */
        public void into(final ImageView view) {
            // Each call starts its own thread, and nothing cancels an earlier load into the same
            // view, so whichever load finishes last is shown; Glide cancels a view's previous
            // request when a new one is started into it.
            start(new Runnable() {
                @Override
                public void run() {
                    File source = fetch();
                    final Bitmap bitmap = source == null ? null : BitmapFactory.decodeFile(source.getPath());
                    if (bitmap != null) {
                        MAIN.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            });
        }

        /** Saves the picture to a file and hands it to {@code target} on the main thread; on failure the target hears nothing. */
        public void downloadOnly(final SimpleTarget<File> target) {
            final boolean cached = file == null && DOWNLOADS.containsKey(key());
            start(new Runnable() {
                @Override
                public void run() {
                    final File source = fetch();
                    if (source != null) {
                        MAIN.post(new Runnable() {
                            @Override
                            public void run() {
                                target.onResourceReady(source, null, new GenericRequest(url != null ? url : file.getPath()), cached);
                            }
                        });
                    }
                }
            });
        }

        private void start(Runnable work) {
            Thread thread = new Thread(work, "image-load");
            // Priority only sets this load thread's priority here (HIGH and IMMEDIATE get the
            // maximum); Glide uses it to order requests waiting in its executor queue.
            thread.setPriority(priority == Priority.HIGH || priority == Priority.IMMEDIATE ? Thread.MAX_PRIORITY : Thread.NORM_PRIORITY);
            thread.start();
        }

        private String key() {
            return url + "#" + signature;
        }

        /** The local file, or the address downloaded (once per address and signature unless the strategy keeps nothing). */
        private File fetch() {
            if (file != null) {
                return file.isFile() ? file : null;
            }
            if (url == null) {
                return null;
            }
            File done = DOWNLOADS.get(key());
            // With NONE this stub still writes the download and records it in DOWNLOADS, and only
            // skips reusing it; Glide's NONE writes nothing to its disk cache.
            if (done != null && done.isFile() && diskCacheStrategy != DiskCacheStrategy.NONE) {
                return done;
            }
            File out = new File(context.getCacheDir(), "image_" + Integer.toHexString(key().hashCode()));
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new java.net.URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                try (InputStream in = conn.getInputStream(); OutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                }
                DOWNLOADS.put(key(), out);
                return out;
            } catch (Exception e) {
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}
