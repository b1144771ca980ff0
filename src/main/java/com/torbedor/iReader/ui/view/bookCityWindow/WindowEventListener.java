/*
 * The state is one of CommonWindow's four STATE constants, each reported at most once.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

/**
 * Told how a {@link CommonWindow} goes on: {@link CommonWindow#STATE_LOADED} (its page is ready,
 * the window may be shown), {@link CommonWindow#STATE_OPENING}, {@link CommonWindow#STATE_CLOSING}
 * and {@link CommonWindow#STATE_CLOSED} (the window may be removed).
 */
public interface WindowEventListener {
    void onEvent(int state);
}
