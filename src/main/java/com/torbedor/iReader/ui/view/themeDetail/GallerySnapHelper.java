/*
 * A LinearSnapHelper that also remembers a start card. setCurrentPosition must come before
 * bindRecyclerView, because the position is read only there.
 */
package com.torbedor.iReader.ui.view.themeDetail;

import android.support.v7.widget.LinearSnapHelper;

/**
 * Makes a {@link GalleryRecyclerView} stop with a card in the middle, starting at the card of
 * {@link #setCurrentPosition}.
 */
public class GallerySnapHelper extends LinearSnapHelper {

    private int currentPosition;

    /** The card shown first. */
    public void setCurrentPosition(int position) {
        currentPosition = position;
    }

    /** Snaps the cards of {@code galleryView} from now on and brings the first card into sight. */
    public void bindRecyclerView(GalleryRecyclerView galleryView) {
        // After this, flings and drags end with the card nearest the middle snapped there.
        attachToRecyclerView(galleryView);
        // Jumps to the card without animation.
        galleryView.scrollToPosition(currentPosition);
    }
}
