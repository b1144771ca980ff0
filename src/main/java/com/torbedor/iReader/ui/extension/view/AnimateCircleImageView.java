/*
 * Extends CircleImageView with an optional frame image and a fade-in. setFrame loads the frame
 * through VolleyLoader. Once it arrives, updateInset pads the view by a share of its size so the
 * avatar shrinks inside the frame, and onDraw paints the frame over the whole view. The padding is
 * recomputed whenever the frame or the view size changes.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;

/**
 * 圆形头像，可带头像框：{@link #setFrame(String)} 下载头像框图片画在头像外圈（头像相应缩小），
 * 新头像以淡入显示。
 */
public class AnimateCircleImageView extends CircleImageView {

    /** 有头像框时头像四周留出的比例 */
    private static final float FRAME_INSET = 0.12f;
    /**
     * Fade-in length in milliseconds.
     */
    private static final int FADE_IN_TIME = 200;

    private String mFrameUrl;
    private Bitmap mFrameBitmap;
    private final Rect mFrameRect = new Rect();

    public AnimateCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 头像框图片地址，空时去掉头像框
     */
    public void setFrame(String frameUrl) {
        // Passing the same address again, null included, does nothing, so a repeated call neither
        // drops the frame nor loads it again.
        if (TextUtils.equals(frameUrl, mFrameUrl)) {
            return;
        }
        mFrameUrl = frameUrl;
        // The old frame is dropped and the padding removed at once, so the old frame is not drawn
        // while the new one loads.
        mFrameBitmap = null;
        updateInset();
        invalidate();
        if (TextUtils.isEmpty(frameUrl)) {
            return;
        }
        final String url = frameUrl;
        VolleyLoader.getInstance().get(url, PATH.getUsrHeadPicPath(url), new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // 期间可能已换成别的头像框
                if (url.equals(mFrameUrl) && response.mBitmap != null) {
                    mFrameBitmap = response.mBitmap;
                    updateInset();
                    invalidate();
                }
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Every bitmap set here fades in from transparent over FADE_IN_TIME ms, even when the same
        // bitmap is set again.
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(FADE_IN_TIME);
        startAnimation(fadeIn);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The inset depends on the view's size, so it is recomputed after every resize.
        updateInset();
    }

    private void updateInset() {
        // Example: a 100×120 px view with a frame gets 100 × 0.12 = 12 px of padding on every
        // side; without a frame the padding is 0.
        int inset = mFrameBitmap == null ? 0 : (int) (Math.min(getWidth(), getHeight()) * FRAME_INSET);
        // Padding is set only when it changes, since setPadding requests a new layout.
        if (getPaddingLeft() != inset) {
            setPadding(inset, inset, inset, inset);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A recycled frame bitmap is skipped, because drawing a recycled bitmap throws.
        if (mFrameBitmap != null && !mFrameBitmap.isRecycled()) {
            // The frame is stretched over the full view, outside the padding that shrinks the
            // avatar.
            mFrameRect.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(mFrameBitmap, null, mFrameRect, null);
        }
    }
}
