/*
 * A plain holder of channel-layout data. Each list field starts as empty JSON array text, so a
 * field that is never set still holds a valid, empty array.
 */
package com.torbedor.iReader.bookLibrary.model;

/**
 * The channel layout: the "my", "more", server activity and user-owned activity channel lists as
 * JSON array text, the server's sort list, and its version and times (epoch seconds).
 */
public class ChannelInfo {
    public String myJson = "[]";
    public String moreJson = "[]";
    public String activityJson = "[]";
    public String ownActivityJson = "[]";
    /** The server's sort list: a JSON array of channel ids. */
    public String channelJson = "[]";
    public int version;
    /** When the layout was last changed. */
    public long updateTime;
    /** When the layout was fetched from the server. */
    public long fetchTime;
}
