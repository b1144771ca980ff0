/*
 * Holds two process-wide listener lists in one eagerly created singleton; screens register and
 * unregister themselves, and notifyNightChanged calls every night observer in turn. Both lists are
 * copy-on-write, so notification iterates over a snapshot. A listener may therefore unregister
 * from inside its own callback without disturbing the loop.
 */
package com.torbedor.iReader.app;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide observer registry. Screens register for night-mode changes and are told when the
 * night mode is switched.
 */
public class GlobalObserver {

    /** Told when the night mode is switched on or off. */
    public interface NightChangeObserver {
        void onNightChanged();
    }

    /** Told when the switch of the book's own (epub) fonts changes; {@code isSystem}: the app's fonts are used. */
    public interface EpubFontSwitchObserver {
        void onEpubFontSwitchRefresh(boolean isSystem);
    }

    private static final GlobalObserver INSTANCE = new GlobalObserver();

    /**
     * Duplicates are kept out through contains, which compares with equals.
     */
    private final List<NightChangeObserver> nightObservers = new CopyOnWriteArrayList<>();
    private final List<EpubFontSwitchObserver> epubFontObservers = new CopyOnWriteArrayList<>();

    private GlobalObserver() {
    }

    public static GlobalObserver getInstance() {
        return INSTANCE;
    }

    /** Adds the observer once; registering it again has no effect. */
    public void registerNightChangeObserver(NightChangeObserver observer) {
        if (observer != null && !nightObservers.contains(observer)) {
            nightObservers.add(observer);
        }
    }

    public void unRegisterNightChangeObserver(NightChangeObserver observer) {
        // Removing an observer that is not registered, or null, changes nothing.
        nightObservers.remove(observer);
    }

    /** Tells every registered observer, in registration order, that the night mode changed. */
    public void notifyNightChanged() {
        // Runs on the caller's thread. An observer added or removed during the loop takes effect
        // at the next notification. An exception thrown by one observer stops the observers after
        // it.
        for (NightChangeObserver observer : nightObservers) {
            observer.onNightChanged();
        }
    }

    /** Adds the observer once; registering it again has no effect. */
    public void registerEpubFontSwitchObserver(EpubFontSwitchObserver observer) {
        if (observer != null && !epubFontObservers.contains(observer)) {
            epubFontObservers.add(observer);
        }
    }

    public void unRegisterEpubFontSwitchObserver(EpubFontSwitchObserver observer) {
        // As with night observers, removing an unknown observer does nothing.
        epubFontObservers.remove(observer);
    }
}
