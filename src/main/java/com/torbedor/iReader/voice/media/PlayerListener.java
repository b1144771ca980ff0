package com.torbedor.iReader.voice.media;

import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * A {@link VoicePlayerListener} that ignores every call; override what you need.
 */
public class PlayerListener implements VoicePlayerListener {

    @Override
    public void onPlayerStateChanged(ChapterBean chapter, String message, int state) {
    }

    @Override
    public void onMediaError(int bookId, int chapterId, Exception e) {
    }

    @Override
    public void cancel(int userType, int bookId) {
    }
}
