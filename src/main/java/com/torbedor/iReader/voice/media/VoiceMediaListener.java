package com.torbedor.iReader.voice.media;

import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * Told about the voice player's state: {@code state} 3 = playing, 0 = stopped, 4 = done.
 */
public interface VoiceMediaListener {

    void onPlayerStateChanged(ChapterBean chapter, String message, int state);

    void onMediaError(int bookId, int chapterId, Exception e);

    void cancel(int userType, int bookId);
}
