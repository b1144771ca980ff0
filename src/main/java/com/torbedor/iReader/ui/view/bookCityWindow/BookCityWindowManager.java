/*
 * A single shared list of CommonWindows, filled and emptied from their attach and detach hooks,
 * lets a caller close windows by the WindowEventListener they carry.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows the {@link CommonWindow}s attached to the screen (they register themselves while
 * attached), so a window can be closed through the listener it was opened with.
 */
public class BookCityWindowManager {

    private static final BookCityWindowManager INSTANCE = new BookCityWindowManager();

    private final List<CommonWindow> windows = new ArrayList<>();

    private BookCityWindowManager() {
    }

    public static BookCityWindowManager getInstance() {
        return INSTANCE;
    }

    void add(CommonWindow window) {
        // Guards against a window being listed twice if it is attached again.
        if (!windows.contains(window)) {
            windows.add(window);
        }
    }

    void remove(CommonWindow window) {
        windows.remove(window);
    }

    /** Closes every attached window opened with this listener; a null listener closes none. */
    public void dismiss(WindowEventListener listener) {
        if (listener == null) {
            return;
        }
        // Loops over a copy because a listener told of closing may remove the window from the
        // screen, which takes it out of this list mid-loop.
        for (CommonWindow window : new ArrayList<>(windows)) {
            // Matched by identity, not equals.
            if (window.getAnimationListener() == listener) {
                window.close();
            }
        }
    }
}
