package com.torbedor.iReader.voice.media;

import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * The voice player: the chapter being played, if any. Stopping it tells the listeners (state 0).
 */
public class VoicePlayer {

    private static final VoicePlayer INSTANCE = new VoicePlayer();

    private volatile ChapterBean playing;

    private VoicePlayer() {
    }

    public static VoicePlayer getInstance() {
        return INSTANCE;
    }

    public void stop() {
        ChapterBean chapter = playing;
        playing = null;
        if (chapter != null) {
            VoiceMediaManager.getInstance().notifyState(chapter, null, 0);
        }
    }
}
