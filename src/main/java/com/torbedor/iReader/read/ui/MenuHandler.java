/*
 * Answers keys for a menu view that it holds but does not add. While the view is attached and
 * visible, menu or back hides it and consumes the key. release removes the view from its parent
 * and drops it; after that, every call returns false or does nothing.
 */
package com.torbedor.iReader.read.ui;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * The reading menu laid over the page: while it shows, the menu key and the back key close it.
 * Created with the menu view already placed on the screen.
 */
public class MenuHandler {

    private View menu;

    public MenuHandler(View menu) {
        this.menu = menu;
    }

    public boolean isShowing() {
        return menu != null && menu.getParent() != null && menu.getVisibility() == View.VISIBLE;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isShowing()) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
            // Hidden, not removed, so setting the same view visible shows it again.
            menu.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /** Takes the menu off the screen and lets it go. */
    public void release() {
        if (menu != null && menu.getParent() instanceof ViewGroup) {
            ((ViewGroup) menu.getParent()).removeView(menu);
        }
        menu = null;
    }
}
