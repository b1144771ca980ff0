package com.torbedor.iReader.ui.window;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.ViewGroup;

/**
 * The pop-up windows (menus, panels) of one activity, reached through
 * {@code ActivityBase.getWindowControl()}. Each window is shown under an id on the activity's
 * content view; one id holds one window at a time. The reading menu is the window of
 * {@link #ID_MENU}.
 */
public class WindowControl {

    /** Id of the reading menu. */
    public static final int ID_MENU = 900000000;
    /** Id of the bottom panels (progress, brightness, font, auto-scroll), which take the menu's place. */
    public static final int ID_PANEL = 900000001;

    /** The windows by id, in the order they were shown. */
    private final SparseArray<AbsWindow> windows = new SparseArray<AbsWindow>();
    private final java.util.ArrayList<Integer> order = new java.util.ArrayList<Integer>();

    /** Shows {@code window} under {@code id} on its activity's content view; a window showing under that id is closed first. */
    public void show(int id, AbsWindow window) {
        if (window == null) {
            return;
        }
        AbsWindow old = getWindow(id);
        if (old != null && old != window) {
            old.closeWithoutAnimation();
        }
        ViewGroup parent = contentView(window.getContext());
        if (parent == null) {
            return;
        }
        int oldId = windows.indexOfValue(window) >= 0 ? windows.keyAt(windows.indexOfValue(window)) : id;
        forget(oldId);
        windows.put(id, window);
        order.remove(Integer.valueOf(id));
        order.add(id);
        window.show(parent, id);
        // a bottom panel takes the reading menu's place (shown first, so the menu's close sees it)
        if (id == ID_PANEL) {
            dissmiss(ID_MENU);
        }
    }

    private static ViewGroup contentView(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // windows made on the application context show on the activity in front
        Activity activity = context instanceof Activity ? (Activity) context : com.torbedor.iReader.app.APP.getCurrActivity();
        return activity != null ? (ViewGroup) activity.findViewById(android.R.id.content) : null;
    }

    /** Closes the window of {@code id} (with its closing animation). */
    public void dissmiss(int id) {
        AbsWindow window = windows.get(id);
        forget(id);
        if (window != null) {
            window.close();
        }
    }

    private void forget(int id) {
        windows.remove(id);
        order.remove(Integer.valueOf(id));
    }

    /** True while a window is open under {@code id}. */
    public boolean isShowing(int id) {
        return getWindow(id) != null;
    }

    /** The window open under {@code id}; null when none is. */
    public AbsWindow getWindow(int id) {
        AbsWindow window = windows.get(id);
        if (window != null && !window.isShowing()) {
            forget(id);
            return null;
        }
        return window;
    }

    /** True while any window is open. */
    public boolean hasShowWindow() {
        for (int i = order.size() - 1; i >= 0; i--) {
            if (isShowing(order.get(i))) {
                return true;
            }
        }
        return false;
    }

    /** True while the reading menu is open. */
    public boolean hasShowMenu() {
        return isShowing(ID_MENU);
    }

    /** The menu may open: no window is open. */
    public boolean canOpenMenu() {
        return !hasShowWindow();
    }

    /** The menu may close: it is the window open. */
    public boolean canCloseMenu() {
        return hasShowMenu();
    }

    /** The open reading menu; null when it is closed. */
    public AbsWindow getMenuWindows() {
        return getWindow(ID_MENU);
    }

    /** Hands the key to the window shown last; true if it took it. */
    public boolean dispathKey(KeyEvent event) {
        for (int i = order.size() - 1; i >= 0; i--) {
            AbsWindow window = getWindow(order.get(i));
            if (window != null) {
                return window.dispatchKeyEvent(event);
            }
        }
        return false;
    }

    /** The reading page went in or out of immersive mode: the open windows lay out again for it. */
    public void resetByMultiWindow(boolean immersive) {
        for (int i = 0; i < windows.size(); i++) {
            AbsWindow window = windows.valueAt(i);
            window.isImmersive = immersive;
            window.requestLayout();
        }
    }

    /** The screen was split or joined: the open windows fit the new system insets. */
    public void onMultiWindowModeChanged(boolean inMultiWindow) {
        for (int i = 0; i < windows.size(); i++) {
            windows.valueAt(i).requestApplyInsets();
        }
    }

    /** Closes every window at once, without animation. */
    public void clear() {
        for (int i = 0; i < windows.size(); i++) {
            windows.valueAt(i).closeWithoutAnimation();
        }
        windows.clear();
        order.clear();
    }
}
