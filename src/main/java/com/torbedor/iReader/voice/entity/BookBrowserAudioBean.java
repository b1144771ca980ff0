package com.torbedor.iReader.voice.entity;

import org.json.JSONObject;

/**
 * The audio edition offered for the book open in the reader: its id and name, whether its page
 * may start playing on its own, and whether the player is playing it.
 */
public class BookBrowserAudioBean {

    public String bookId;
    public String bookName;
    /** 1 when the audio page may start playing as soon as it opens. */
    public int autoPlay;
    /** Set by the player side while this audio book is playing. */
    public boolean playing;

    /** Reads the server's item {id, name, autoPlay}; null without an id. */
    public static BookBrowserAudioBean parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        String id = json.optString("id", "");
        if (id.length() == 0 || "0".equals(id)) {
            return null;
        }
        BookBrowserAudioBean bean = new BookBrowserAudioBean();
        bean.bookId = id;
        bean.bookName = json.optString("name", "");
        bean.autoPlay = json.optInt("autoPlay");
        return bean;
    }

    public boolean canAutoPlay() {
        return autoPlay == 1;
    }

    public boolean isPlaying() {
        return playing;
    }
}
