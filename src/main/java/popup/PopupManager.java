/*
 * Tracks pop-ups that have been shown in a list, newest last. addPopup() drops entries that are no
 * longer showing and then appends the new one once. hidePopup() takes entries off the end,
 * discarding those already closed, until it dismisses one still on screen.
 */
package popup;

import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the pop-ups the reader has on screen (link and footnote pop-ups, guides), so the back key
 * can close the newest one before it leaves the page.
 */
public class PopupManager {

    private static final PopupManager INSTANCE = new PopupManager();

    private final List<PopupWindow> popups = new ArrayList<PopupWindow>();

    private PopupManager() {
    }

    public static PopupManager getInstance() {
        return INSTANCE;
    }

    /** Records a pop-up that has just been shown; those no longer showing are forgotten. */
    public void addPopup(PopupWindow popup) {
        for (int i = popups.size() - 1; i >= 0; i--) {
            if (!popups.get(i).isShowing()) {
                popups.remove(i);
            }
        }
        // A null or already-listed pop-up is not added, so one pop-up never appears twice in the
        // list.
        if (popup != null && !popups.contains(popup)) {
            popups.add(popup);
        }
    }

    /**
     * Closes the newest pop-up still showing; {@code animate} false closes it without its exit
     * animation. Returns whether one was closed.
     */
    public boolean hidePopup(boolean animate) {
        for (int i = popups.size() - 1; i >= 0; i--) {
            PopupWindow popup = popups.remove(i);
            if (popup.isShowing()) {
                if (!animate) {
                    // Animation style 0 turns off the window's animations, and update() applies
                    // that to the window already showing before dismiss().
                    popup.setAnimationStyle(0);
                    popup.update();
                }
                popup.dismiss();
                return true;
            }
        }
        return false;
    }
}
