/*
 * A RecyclerView that rescales every attached child after each layout and each scroll step. The
 * scale comes from how far the child's centre is from the view's horizontal middle, measured in
 * the child's own widths. Only the drawn size changes; the layout positions stay the same.
 */
package com.torbedor.iReader.ui.view.themeDetail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * The horizontal gallery of skin previews: the card in the middle is shown at full size, the
 * others smaller the farther they are from the middle (down to {@link #MIN_SCALE}).
 */
public class GalleryRecyclerView extends RecyclerView {

    static final float MIN_SCALE = 0.85f;

    public GalleryRecyclerView(Context context) {
        super(context);
    }

    public GalleryRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Rescaling after layout sizes newly laid-out cards before the first scroll.
        scaleCards();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        scaleCards();
    }

    private void scaleCards() {
        float middle = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View card = getChildAt(i);
            // Children that are not yet measured are skipped, because their width would be a zero
            // divisor.
            if (card.getWidth() == 0) {
                continue;
            }
            // The distance is in card widths and capped at 1. A card 200 wide centred 100 px from
            // the middle gets 0.5, so scale 1 - 0.15 × 0.5 = 0.925. A card one width or more away
            // gets 0.85.
            float distance = Math.min(1f, Math.abs((card.getLeft() + card.getRight()) / 2f - middle) / card.getWidth());
            float scale = 1f - (1f - MIN_SCALE) * distance;
            // Scaling does not change getLeft, getRight or getWidth, so later passes still measure
            // unscaled distances.
            card.setScaleX(scale);
            card.setScaleY(scale);
        }
    }
}
