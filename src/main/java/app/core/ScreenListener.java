/*
 * Callback for the screen turning on, turning off and being unlocked.
 */
package app.core;

/** Screen state changes reported by {@link ScreenObserver}. */
public interface ScreenListener {
    void onScreenOn();

    void onScreenOff();

    void onScreenUnlock();
}
