/*
 * Callback for a tap on a banner page, given the tapped view and the data index.
 */
package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.view.View;

/**
 * Tap on a banner page; index is the data index, not the adapter position.
 */
public interface OnBannerItemClickListener {
    void onItemClick(View view, int index);
}
