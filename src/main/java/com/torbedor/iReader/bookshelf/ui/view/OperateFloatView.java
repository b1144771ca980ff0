/*
 * Builds a FrameLayout in code: a full-size picture and a small round close button pinned top
 * right. setFloatAd stores the ad and loads its picture through Util.setCover. Both click handlers
 * pass this view and the stored ad to the listener. Until both an ad and a listener are set, taps
 * on either part are ignored.
 */
package com.torbedor.iReader.bookshelf.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fetcher.FloatAd;

/**
 * Floating operation icon of the shelf: the picture of a {@link FloatAd} with a small close
 * button in its top right corner. Taps on the picture and on the close button go to the listener.
 */
public class OperateFloatView extends FrameLayout {

    /** Taps on the picture and on the close button. */
    public interface OnFloatClickListener {
        void onFloatClick(OperateFloatView view, FloatAd ad);

        void onCloseClick(OperateFloatView view, FloatAd ad);
    }

    private final ImageView pictureView;
    /**
     * Null until setFloatAd is given an ad; taps are dropped while it is null.
     */
    private FloatAd floatAd;
    private OnFloatClickListener listener;

    public OperateFloatView(Context context) {
        super(context);
        pictureView = new ImageView(context);
        // FIT_CENTER scales the picture to fit the view without cropping, keeping its aspect
        // ratio.
        pictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(pictureView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TextView closeView = new TextView(context);
        closeView.setText("\u00d7");
        closeView.setTextColor(Color.WHITE);
        closeView.setGravity(Gravity.CENTER);
        // The background is black with alpha 0x99 in the ARGB value, so the picture shows through
        // it.
        closeView.setBackgroundDrawable(Util.getShapeRoundBg(0, 0, Util.dipToPixel2(context, 9), 0x99000000));
        int size = Util.dipToPixel2(context, 18);
        // An 18 dp square, added after the picture so it is drawn on top and gets touches in that
        // corner first.
        addView(closeView, new LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
        pictureView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && floatAd != null) {
                    listener.onFloatClick(OperateFloatView.this, floatAd);
                }
            }
        });
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && floatAd != null) {
                    listener.onCloseClick(OperateFloatView.this, floatAd);
                }
            }
        });
    }

    /** Shows ad (its picture is loaded from its picture address). */
    public void setFloatAd(FloatAd ad) {
        floatAd = ad;
        // A null ad only clears the stored ad; the previous picture stays in the image view.
        if (ad != null) {
            Util.setCover(pictureView, ad.getPicUrl());
        }
    }

    public FloatAd getFloatAd() {
        return floatAd;
    }

    public void setFloatClickListener(OnFloatClickListener listener) {
        this.listener = listener;
    }
}
