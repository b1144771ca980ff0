package com.torbedor.iReader.voice.media;

import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the listeners of the voice player and passes its events to them.
 */
public class VoiceMediaManager {

    private static final VoiceMediaManager INSTANCE = new VoiceMediaManager();

    private volatile int playState;
    private final List<VoiceMediaListener> listeners = new CopyOnWriteArrayList<>();

    private VoiceMediaManager() {
    }

    public static VoiceMediaManager getInstance() {
        return INSTANCE;
    }

    public void addListener(VoiceMediaListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(VoiceMediaListener listener) {
        listeners.remove(listener);
    }

    void notifyState(ChapterBean chapter, String message, int state) {
        playState = state;
        for (VoiceMediaListener listener : listeners) {
            listener.onPlayerStateChanged(chapter, message, state);
        }
    }

    /** The player's last state passed to the listeners (0 before anything played). */
    public int getPlayState() {
        return playState;
    }
}
