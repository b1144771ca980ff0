/*
 * Forwards onBookItemClick unchanged to onItemClick, so a subclass only implements onItemClick and
 * receives the same view and position value.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.view.View;

/**
 * Book cell tap listener of the shelf screen: both the shelf grid and the folder grids report taps
 * through {@link #onItemClick}.
 */
public abstract class GridClickListener implements OnBookItemClickListener {

    public abstract void onItemClick(View v, int position);

    @Override
    public void onBookItemClick(View v, int position) {
        onItemClick(v, position);
    }
}
