/*
 * RecyclerView used as the banner pager; it caps fling speed on both axes before the normal fling
 * handling.
 */
package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class BannerViewPager extends RecyclerView {
    private static final int MAX_FLING_VELOCITY = 3000;

    public BannerViewPager(Context context) {
        super(context);
    }

    public BannerViewPager(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerViewPager(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        return super.fling(clampVelocity(velocityX), clampVelocity(velocityY));
    }

    /**
     * Keeps the sign and caps the size at 3000: 5000 becomes 3000, -4200 becomes -3000, and 1200
     * and 0 pass through.
     */
    private int clampVelocity(int velocity) {
        if (velocity > 0) {
            return Math.min(velocity, MAX_FLING_VELOCITY);
        }
        return Math.max(velocity, -MAX_FLING_VELOCITY);
    }
}
