/*
 * Subclasses build their view on demand; TitleBar.addMenu asks for it and adds it at the end of
 * the bar.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.view.View;

/**
 * An item at the end of a {@link TitleBar}.
 */
public abstract class Menu {

    /** Told when a menu item is tapped. */
    public interface OnMenuClickListener {
        void onMenuClick(View v);
    }

    /** The view that shows the item (made when the bar first needs it). */
    public abstract View getMenuView();
}
