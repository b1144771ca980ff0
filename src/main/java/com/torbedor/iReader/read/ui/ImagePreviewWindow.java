/*
 * Adds to the given parent a full-size dark FrameLayout holding an ImageView drawn through a
 * matrix, plus an optional caption at the bottom, and removes it again on dismiss. The image
 * matrix combines a fit matrix, set once in show, with a zoom matrix that pinch and scroll
 * gestures change. applyMatrix joins the two and pulls a zoomed image back so it still covers the
 * screen edges. Touches on the layer go first to the scale detector, and to a gesture detector
 * only while no pinch is in progress; a tap there closes the preview. Dismissal redraws the page
 * through the layout core passed to show.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.ui.extension.view.PinchImageView;

/**
 * Shows an image of the book over the whole page: the image file, fitted to the screen, on a dark
 * layer, with its caption below when there is one. Two fingers zoom it (up to four times), one
 * finger then moves it; a tap or the back key closes it and the page is drawn again. It may open
 * growing from where the image is on the page. The state listener hears when it shows and when it
 * is dismissed.
 */
public class ImagePreviewWindow {

    /**
     * Zoom on top of the fit scale, so 4 means four times the fitted size.
     */
    private static final float MAX_SCALE = 4f;
    private static final int ANIMATION_DURATION = 250;

    private final Activity activity;
    private final NightShadowBookBrowserFrameLayout parent;
    /**
     * Copied, so later changes to the caller's Rect don't move the opening animation; null becomes
     * an empty rect, which turns the animation off.
     */
    private final Rect imageRect;
    private final PinchImageView.onImageViewStateChangeListener stateListener;

    private FrameLayout layer;
    private ImageView imageView;
    private LayoutCore core;
    /**
     * Fits and centres the image on the screen; set in show and never changed by gestures.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * Gesture zoom and pan, applied after baseMatrix; the identity matrix means the fitted view.
     */
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Current gesture zoom, kept within 1..MAX_SCALE and in step with the scale held in
     * zoomMatrix.
     */
    private float zoom = 1f;
    /**
     * True during a pinch; it can also be set from outside through setScaling.
     */
    private boolean scaling;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ImagePreviewWindow(Activity activity, NightShadowBookBrowserFrameLayout parent, Rect imageRect,
                              PinchImageView.onImageViewStateChangeListener stateListener) {
        this.activity = activity;
        this.parent = parent;
        this.imageRect = imageRect == null ? new Rect() : new Rect(imageRect);
        this.stateListener = stateListener;
    }

    /**
     * Shows the image file at imagePath with its caption (may be empty). fitWidth fits the image to
     * the screen's width (it may then be taller than the screen) rather than to the whole screen;
     * animated makes it grow from its place on the page. A missing or unreadable file shows nothing.
     */
    public void show(LayoutCore core, String imagePath, String caption, boolean fitWidth, boolean animated) {
        // One preview at a time: a show while another preview is on screen is ignored.
        if (isShowing() || activity == null || activity.isFinishing() || parent == null) {
            return;
        }
        // Decoded before any view is built, so a bad path leaves nothing half made.
        Bitmap bitmap = decode(imagePath);
        if (bitmap == null) {
            return;
        }
        // Kept for the page redraw in dismiss.
        this.core = core;
        layer = new FrameLayout(activity);
        layer.setBackgroundColor(0xF0000000);
        // Clickable, so touches on the layer don't fall through to the page below.
        layer.setClickable(true);
        imageView = new ImageView(activity);
        // The MATRIX scale type makes the view draw the bitmap exactly through the matrix given to
        // setImageMatrix.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageBitmap(bitmap);
        layer.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        if (!TextUtils.isEmpty(caption)) {
            TextView captionView = new TextView(activity);
            captionView.setText(caption);
            captionView.setTextColor(Color.WHITE);
            captionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int pad = dp(16);
            captionView.setPadding(pad, pad, pad, pad);
            layer.addView(captionView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        // Before the parent is laid out its size is 0, so the display size is used instead.
        int width = parent.getWidth() > 0 ? parent.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        int height = parent.getHeight() > 0 ? parent.getHeight() : activity.getResources().getDisplayMetrics().heightPixels;
        // A 1000x2000 image on a 1080x1920 screen gets 1.08 when fitting the width, and otherwise
        // min(1.08, 0.96) = 0.96.
        float scale = fitWidth ? (float) width / bitmap.getWidth()
                : Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        baseMatrix.reset();
        baseMatrix.postScale(scale, scale);
        // Centres the image on both axes but never places it above the top. At scale 0.96 the
        // offsets are (1080-960)/2 = 60 and 0. At 1.08 the image is 2160 tall, so the y offset
        // would be -120 and is clamped to 0.
        baseMatrix.postTranslate((width - bitmap.getWidth() * scale) / 2f,
                Math.max(0, (height - bitmap.getHeight() * scale) / 2f));
        // Every show starts unzoomed, even if an earlier preview was left zoomed.
        zoomMatrix.reset();
        zoom = 1f;
        applyMatrix();
        // The detectors are built before the touch listener that uses them is set.
        initGestures();
        layer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return ImagePreviewWindow.this.onTouch(v, event);
            }
        });
        parent.addView(layer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The layer starts shrunk to the image's rect on the page and then grows to full size. The
        // pivot is at the top left, so scale and translation line up with imageRect's corner. A
        // 540x480 rect on a 1080x1920 layer starts at scale 0.5 by 0.25.
        if (animated && !imageRect.isEmpty() && width > 0 && height > 0) {
            layer.setPivotX(0);
            layer.setPivotY(0);
            layer.setScaleX((float) imageRect.width() / width);
            layer.setScaleY((float) imageRect.height() / height);
            layer.setTranslationX(imageRect.left);
            layer.setTranslationY(imageRect.top);
            layer.animate().scaleX(1f).scaleY(1f).translationX(0).translationY(0)
                    .setDuration(ANIMATION_DURATION).start();
        }
        // The listener hears of the show at once, not when the animation ends.
        if (stateListener != null) {
            stateListener.onImageViewShow();
        }
    }

    public boolean isShowing() {
        // Showing means the layer is still in a parent, not merely built.
        return layer != null && layer.getParent() != null;
    }

    public void dismiss() {
        if (layer == null) {
            return;
        }
        // Cancels an opening animation that is still running before the layer is removed.
        layer.animate().cancel();
        if (layer.getParent() != null) {
            parent.removeView(layer);
        }
        layer = null;
        imageView = null;
        // A pinch cut off by dismiss would otherwise leave scaling true.
        scaling = false;
        // The core redraws the page behind the closed preview; if show was given no core, this is
        // skipped.
        if (core != null) {
            core.onRefreshPage(false);
        }
        if (stateListener != null) {
            stateListener.onImageViewDismiss();
        }
    }

    public boolean isZoomed() {
        // The small margin above 1 keeps float drift, left after pinching back down, from counting
        // as zoomed.
        return isShowing() && zoom > 1.01f;
    }

    public boolean isScaling() {
        return scaling;
    }

    public void setScaling(boolean scaling) {
        this.scaling = scaling;
    }

    /** The back key closes a showing image. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isShowing()) {
            dismiss();
            return true;
        }
        return false;
    }

    /** Zooms, moves or (on a tap) closes the image. False when no image is showing. */
    public boolean onTouch(View v, MotionEvent event) {
        if (!isShowing()) {
            return false;
        }
        // The scale detector sees every event. The gesture detector is skipped during a pinch, so
        // a two-finger move neither scrolls nor counts as a tap.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    private void initGestures() {
        scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The zoom is clamped first and only the ratio is applied: at zoom 3.5 with factor
                // 1.5 the target is 4, so the matrix scales by 4/3.5, about 1.14.
                float target = Math.max(1f, Math.min(MAX_SCALE, zoom * detector.getScaleFactor()));
                float factor = target / zoom;
                zoom = target;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Once the zoom is back at 1, the reset also drops any pan, so the image returns
                // to its fitted place.
                if (zoom <= 1f) {
                    zoomMatrix.reset();
                }
                applyMatrix();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
            }
        });
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                dismiss();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning works only while zoomed, so at fit size the image stays put. Scroll
                // distances are old position minus new, hence the negation.
                if (zoom > 1f) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
    }

    private void applyMatrix() {
        if (imageView == null) {
            return;
        }
        // Copied, so baseMatrix itself is never changed.
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(zoomMatrix);
        // the zoomed image never leaves a gap at an edge it covers
        if (imageView.getDrawable() != null && zoom > 1f) {
            // The drawable's bounds, mapped through the combined matrix, give the image's current
            // rect on screen.
            RectF bounds = new RectF(0, 0, imageView.getDrawable().getIntrinsicWidth(),
                    imageView.getDrawable().getIntrinsicHeight());
            matrix.mapRect(bounds);
            int width = parent.getWidth();
            int height = parent.getHeight();
            float dx = 0;
            float dy = 0;
            // Only an axis on which the image is at least as large as the screen is pinned. A left
            // edge at 30 moves by -30; a right edge at 1000 on a 1080-wide screen moves 80 to the
            // right.
            if (bounds.width() >= width) {
                dx = bounds.left > 0 ? -bounds.left : (bounds.right < width ? width - bounds.right : 0);
            }
            if (bounds.height() >= height) {
                dy = bounds.top > 0 ? -bounds.top : (bounds.bottom < height ? height - bounds.bottom : 0);
            }
            // The correction goes into zoomMatrix as well, so the next gesture starts from the
            // pinned position.
            zoomMatrix.postTranslate(dx, dy);
            matrix.postTranslate(dx, dy);
        }
        imageView.setImageMatrix(matrix);
    }

    private Bitmap decode(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels; a file that can't be read
        // reports no positive size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // The limit is twice the longer screen side: 1920x1080 gives 3840.
        int max = Math.max(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels) * 2;
        int sample = 1;
        // The sample doubles until both sides fit. A 9000x6000 image with limit 3840 needs sample
        // 4 (2250x1500), because sample 2 would still leave 4500.
        while (options.outWidth / sample > max || options.outHeight / sample > max) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // The full decode can still return null, and show then treats it as nothing to show.
        return BitmapFactory.decodeFile(path, options);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics());
    }
}
