/*
 * Shows an image fitted and centred in the view, with a user zoom-and-pan matrix applied on top of
 * that fit. Two-finger pinches scale about the fingers' focus, clamped so the total user scale
 * stays within 1 to MAX_SCALE. One-finger drags pan only while zoomed in, and a confirmed single
 * tap reports dismissal. applyMatrix rebuilds the final image matrix after every image, size or
 * gesture change, and a size change resets the zoom.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可用两指缩放（最大 {@link #MAX_SCALE} 倍）、放大后单指拖动的图片，单击时通知关闭。
 * 显示、关闭和分享栏的出现/隐藏通过 {@link onImageViewStateChangeListener} 告知使用者。
 */
public class PinchImageView extends ImageView {

    public static final float MAX_SCALE = 4f;

    /** 图片查看状态 */
    public interface onImageViewStateChangeListener {
        void onImageViewShow();

        void onImageViewDismiss();

        void onShareShow();

        void onShareHide();
    }

    /**
     * User zoom and pan, applied after the fit-to-view transform; the identity matrix means the
     * plain fitted image.
     */
    private final Matrix mZoom = new Matrix();
    /**
     * Scale held in mZoom, tracked separately because the clamp needs it; it stays within 1 to
     * MAX_SCALE.
     */
    private float mScale = 1f;
    private onImageViewStateChangeListener mListener;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The accumulated scale is clamped, and only the ratio still allowed is applied.
                // For example, at mScale 3.5 a factor of 1.5 asks for 5.25, which clamps to 4, so
                // mZoom is scaled by 4 / 3.5 ≈ 1.14.
                float target = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                float factor = target / mScale;
                mScale = target;
                // Scaling about the focus point keeps the spot under the fingers in place.
                mZoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The unzoomed image does not pan. GestureDetector reports the distance as
                // previous minus current position, so negating it makes the image follow the
                // finger.
                if (mScale > 1f) {
                    mZoom.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Only a tap confirmed not to be the first half of a double tap reports dismissal.
                if (mListener != null) {
                    mListener.onImageViewDismiss();
                }
                return true;
            }
        });
    }

    public void setOnImageViewStateChangeListener(onImageViewStateChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The fit is recomputed for the new drawable, while the user zoom in mZoom is kept.
        applyMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        applyMatrix();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mListener != null) {
            mListener.onImageViewShow();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size changes the fit, so the user zoom is dropped and the image starts fitted
        // again.
        mZoom.reset();
        mScale = 1f;
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event. The gesture detector sees events only while no
        // pinch runs, so a pinch neither pans nor counts as a tap.
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // Touches are always consumed, so both detectors receive the whole gesture.
        return true;
    }

    /** 图片按比例放进视图居中，再加上缩放和拖动 */
    private void applyMatrix() {
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float dw = getDrawable().getIntrinsicWidth();
        float dh = getDrawable().getIntrinsicHeight();
        Matrix matrix = new Matrix();
        // A drawable without an intrinsic size gets no fit, only the user zoom.
        if (dw > 0 && dh > 0) {
            // The fit keeps the aspect ratio. For example, a 2000×1000 image in a 1000×1000 view
            // gets 0.5, is drawn 1000×500, and is moved 250 px down to centre it.
            float fit = Math.min(getWidth() / dw, getHeight() / dh);
            matrix.setScale(fit, fit);
            matrix.postTranslate((getWidth() - dw * fit) / 2f, (getHeight() - dh * fit) / 2f);
        }
        // postConcat applies mZoom after the fit, so zoom and pan work in view coordinates, the
        // same ones the gesture focus and scroll distances use.
        matrix.postConcat(mZoom);
        setImageMatrix(matrix);
    }
}
