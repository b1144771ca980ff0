/*
 * Lazily computes and caches the preview size and the scanning frame in a singleton; both getters
 * are synchronized, so only one caller opens the camera or reads the display at a time.
 */
package camera;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;

/**
 * The camera of the barcode scanner (android.hardware.Camera): the size of its preview frames and
 * the frame on screen inside which a code is scanned.
 */
public final class CameraManager {

    private static final CameraManager INSTANCE = new CameraManager();

    private Point previewSize;
    private Rect framingRect;

    private CameraManager() {
    }

    public static CameraManager getInstance() {
        return INSTANCE;
    }

    /**
     * The size of the back camera's preview frames (width, height), read once from the camera's
     * parameters; (0, 0) when there is no camera or it cannot be opened.
     */
    public synchronized Point getPreviewSize() {
        if (previewSize == null) {
            Camera camera = null;
            try {
                // Camera.open returns null on a device without a back camera, which gives (0, 0).
                camera = Camera.open();
                Camera.Size size = camera == null ? null : camera.getParameters().getPreviewSize();
                previewSize = size == null ? new Point() : new Point(size.width, size.height);
            } catch (RuntimeException e) {
                // A failed open, such as a camera held elsewhere, is not cached, so a later call
                // tries again.
                return new Point();
            } finally {
                if (camera != null) {
                    // Released right after reading the parameters, so this lookup does not keep
                    // the camera open.
                    camera.release();
                }
            }
        }
        return previewSize;
    }

    /**
     * The scanning frame on screen: a square of five eighths of the screen's shorter side,
     * centred.
     */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            // Example: on 1080 by 1920 pixels the side is 675, left 202 and top 622, giving the
            // rectangle (202, 622, 877, 1297).
            int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 5 / 8;
            int left = (metrics.widthPixels - side) / 2;
            int top = (metrics.heightPixels - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }
}
