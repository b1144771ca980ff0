/*
 * Tracks one gallery of the page: its area, mode, current index and count, plus a gesture detector
 * that handleTouch feeds. The reader asks isInGallery whether a touch belongs here. A horizontal
 * fling changes the index and asks the layout core to redraw the page. Entering expanded mode
 * creates a ZoomView bound to the page view found by id. Folding, turning the page or showing
 * inline resets the page scale to 1 and drops that view. showing starts false, so touches are
 * ignored until show is called.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.vellelor.iReader.dj.zhdu.R;

/**
 * The image gallery of the current page: a strip of images the layout core draws in an area of the
 * page. While it shows, touches in its area are the gallery's (a horizontal swipe moves to the next
 * or previous image and the page is drawn again), not the page's. Expanded ({@link #MODE_EXPANDED})
 * the gallery owns the whole page: two fingers zoom the page view through {@link #getZoomView()},
 * and a tap outside the gallery area or the back key folds it. Turning the page closes it.
 */
public class GalleryManager {

    public static final int MODE_INLINE = 1;
    public static final int MODE_EXPANDED = 2;

    /**
     * Upper bound of the page view's zoom; the lower bound is 1.
     */
    private static final float MAX_ZOOM = 3f;

    private final Activity_BookBrowser_TXT activity;
    private final LayoutCore core;
    private final Rect area = new Rect();
    private final GestureDetector gestureDetector;
    private boolean showing;
    private int mode;
    /**
     * Kept within 0..count-1 by show and moveTo; with count 0 it is 0 and no move is allowed.
     */
    private int index;
    private int count;
    private ZoomView zoomView;

    public GalleryManager(Activity_BookBrowser_TXT activity, LayoutCore core) {
        this.activity = activity;
        this.core = core;
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The down must be claimed, or GestureDetector reports no fling or tap for the
                // rest of the gesture.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only a mostly horizontal fling moves: a left fling (negative velocity) goes to
                // the next image, a right fling to the previous one.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    moveTo(velocityX < 0 ? index + 1 : index - 1);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Inline, a tap does nothing. Expanded, only a tap outside the area folds; taps on
                // the images are just consumed.
                if (mode == MODE_EXPANDED && !area.contains((int) e.getX(), (int) e.getY())) {
                    fold();
                }
                return true;
            }
        });
    }

    /**
     * The gallery shows in area (page coordinates) in the given mode, at image index of count.
     * expand zooms the page in at once when the gallery opens expanded.
     */
    public void show(Rect area, int mode, int index, int count, boolean expand) {
        if (area != null) {
            // A null area keeps the previous one.
            this.area.set(area);
        }
        this.mode = mode;
        this.count = Math.max(count, 0);
        // Clamped: index 7 with count 5 becomes 4, and -2 becomes 0. With count 0 the min gives -1
        // and the max lifts it to 0.
        this.index = Math.max(0, Math.min(index, this.count - 1));
        showing = true;
        if (mode == MODE_EXPANDED) {
            // Reused when the gallery is already expanded, so a repeated show keeps the current
            // zoom unless expand asks for 2x.
            if (zoomView == null) {
                zoomView = new ZoomView(activity, activity.findViewById(R.id.bookview));
            }
            if (expand) {
                // Zooms to 2x about the gallery's centre: area (100,200)-(300,400) gives the pivot
                // (200,300).
                zoomView.zoomTo(2f, this.area.exactCenterX(), this.area.exactCenterY());
            }
        } else {
            // Inline mode keeps no zoom view, and the page scale returns to 1.
            releaseZoom();
        }
    }

    /** True when the event belongs to the showing gallery. */
    public boolean isInGallery(MotionEvent event) {
        // Expanded, every touch on the page belongs to the gallery; inline, only touches inside
        // the area do.
        return showing && (mode == MODE_EXPANDED || area.contains((int) event.getX(), (int) event.getY()));
    }

    /** Takes a touch of the gallery. False when no gallery shows. */
    public boolean handleTouch(MotionEvent event) {
        if (!showing) {
            return false;
        }
        // Returns true whenever the gallery shows, even for events the detector ignores, so the
        // page doesn't get them as well.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /** The view zooming the page while the gallery is expanded, else null. */
    public View getZoomView() {
        return zoomView;
    }

    /** The back key folds an expanded gallery. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && showing && mode == MODE_EXPANDED) {
            fold();
            return true;
        }
        return false;
    }

    /** The page turned: its gallery is gone. */
    public void onPageChanged() {
        showing = false;
        // The scale is reset because the new page has no gallery; mode and index stay until the
        // next show.
        releaseZoom();
    }

    private void moveTo(int newIndex) {
        // A move out of range or to the same index does nothing and draws nothing; at index 0 a
        // right fling is ignored.
        if (newIndex < 0 || newIndex >= count || newIndex == index) {
            return;
        }
        index = newIndex;
        if (core != null) {
            // With a null core the new index is kept but nothing is redrawn.
            core.onRefreshPage(false);
        }
    }

    private void fold() {
        // showing stays true, so touches inside the area still reach the gallery after folding.
        mode = MODE_INLINE;
        releaseZoom();
    }

    private void releaseZoom() {
        if (zoomView != null) {
            // Scale 1 undoes the zoom, and at scale 1 the pivot has no effect.
            zoomView.zoomTo(1f, 0, 0);
            zoomView = null;
        }
    }

    /** Not shown itself: the touches it is handed scale the page view between 1 and MAX_ZOOM. */
    private static final class ZoomView extends View {

        private final View target;
        private final ScaleGestureDetector detector;
        private float zoom = 1f;

        ZoomView(Context context, View target) {
            super(context);
            this.target = target;
            detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector d) {
                    // The factor is applied to the current zoom: at 2x a factor of 1.25 gives
                    // 2.5x, while 2x times 2 is clamped to 3.
                    zoomTo(zoom * d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                    return true;
                }
            });
        }

        void zoomTo(float value, float focusX, float focusY) {
            zoom = Math.max(1f, Math.min(MAX_ZOOM, value));
            if (target != null) {
                // Pivoting at the focus keeps the point under the fingers in place while the view
                // scales.
                target.setPivotX(focusX);
                target.setPivotY(focusY);
                target.setScaleX(zoom);
                target.setScaleY(zoom);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            detector.onTouchEvent(event);
            // Returning true keeps the rest of each gesture coming to this view.
            return true;
        }
    }
}
