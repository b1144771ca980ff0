package com.torbedor.iReader.voice.media;

import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * The voice player: the chapter being played, if any. Stopping it tells the listeners (state 0).
 */
public class VoicePlayer {

    private static final VoicePlayer INSTANCE = new VoicePlayer();

    private volatile ChapterBean playing;
    private volatile java.util.List<?> playlist;
    private volatile String playlistName;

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

    /** Plays {@code chapter}: it becomes the chapter being played and the listeners hear state 3. */
    public void play(ChapterBean chapter) {
        playing = chapter;
        VoiceMediaManager.getInstance().notifyState(chapter, null, 3);
    }

    /** The chapter being played, null when none. */
    public ChapterBean getPlaying() {
        return playing;
    }

    /** The chapters to play on, of the book (album) {@code name}. */
    public void setPlaylist(java.util.List<?> chapters, String name) {
        playlist = chapters;
        playlistName = name;
    }
}
