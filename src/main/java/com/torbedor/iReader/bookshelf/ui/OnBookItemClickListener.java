/*
 * Callback a shelf or folder grid uses to report a tapped book cell, with the cell's view and the
 * origin value.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.view.View;

/**
 * Tap on a book cell of a shelf grid. position tells where the tap came from: 0 from the shelf,
 * 1 from inside an open folder.
 */
public interface OnBookItemClickListener {
    void onBookItemClick(View v, int position);
}
