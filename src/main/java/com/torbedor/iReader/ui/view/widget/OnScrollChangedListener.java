package com.torbedor.iReader.ui.view.widget;

/**
 * Told when an {@link ILibraryTabLinkageItem} scrolls.
 */
public interface OnScrollChangedListener {

    /**
     * @param target the item that scrolled
     * @param x      horizontal change since the last call, in pixels
     * @param y      vertical change since the last call, in pixels (positive: content moved up);
     *               (-1, -1) means the item was put back at its top
     */
    void onScrollChanged(ILibraryTabLinkageItem target, int x, int y);
}
