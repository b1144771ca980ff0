/*
 * Mutable cloud reading state; read fills the position, time, device and name from JSON, while the
 * path and both note lists are set directly by callers.
 */
package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A book's reading state as kept in the cloud: where it was last read (a layout core position,
 * "chapter:offset"), when (milliseconds) and on which device, plus the book's notes: highlights
 * with their remarks and page ideas.
 */
public class CloudReadProgress {

    public String bookName;
    public String bookPath;
    public String readPosition;
    public long readTime;
    public String deviceName;
    public ArrayList<BookHighLight> highlightList;
    public ArrayList<PercentIdeaBean> ideaList;

    /** Fills the progress from one item of the server's list: {position, time, device, name}. */
    public CloudReadProgress read(JSONObject json) {
        // The null fallback keeps an absent position or device as null rather than an empty
        // string; a missing time becomes 0.
        readPosition = json.optString("position", null);
        readTime = json.optLong("time");
        deviceName = json.optString("device", null);
        // The current name is the fallback, so an answer without "name" keeps the name set before
        // read.
        bookName = json.optString("name", bookName);
        return this;
    }
}
