/*
 * Stateless helpers: one reads the shelf sort mode from the shared reading config, and the rest
 * stop a view's animation and detach the view from its parent.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * Small shelf helpers: the sort mode and taking views off the screen.
 */
public final class BookSHUtil {

    private BookSHUtil() {
    }

    /** True when the shelf is sorted by last read time. */
    public static boolean isTimeSort() {
        return ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode
                == ConfigMgr.ReadConfig.SORT_BY_TIME;
    }

    /** Takes the open-book animation view off the screen and drops its pictures. */
    public static void recycle(View openBookView) {
        if (openBookView != null) {
            openBookView.clearAnimation();
            // Clearing the background drops the view's reference to its picture before the view
            // leaves the tree.
            openBookView.setBackground(null);
            removeFromParent(openBookView);
        }
    }

    /** Takes an overlay (edit bar, folder panel ...) off the screen. */
    public static void recycleView(View view) {
        if (view != null) {
            view.clearAnimation();
            removeFromParent(view);
        }
    }

    public static void removeFromParent(View view) {
        // A view with no parent, or whose parent is not a ViewGroup, is left alone, so a second
        // call does nothing.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** As {@link #removeFromParent(View)}. */
    public static void removeView(View view) {
        removeFromParent(view);
    }
}
