/*
 * fromJson fills every server field at once; after that only the read flag and the edit-mode tick
 * can be changed through setters. MessageAdapter reads style to choose a caption row, isRead for
 * bold text, and time for the date.
 */
package com.torbedor.iReader.message.data;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One entry of the message center: a notice or a remind message, or a group row ("msg_group")
 * that stands for the messages of one type. {@code isRead} is 0 for unread, 1 for read.
 */
public class MsgItemData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String type;
    private String style;
    private int isRead;
    private String title;
    private String content;
    private String url;
    private long time;
    /**
     * Local selection state, never read from JSON, so every parsed item starts unticked; it is not
     * transient, so it is serialized with the item.
     */
    private boolean checked;

    /** Reads one item of the server's {@code body.msgList}. */
    public static MsgItemData fromJson(JSONObject json) {
        MsgItemData item = new MsgItemData();
        item.id = json.optString("id");
        item.type = json.optString("type");
        item.style = json.optString("style");
        // A missing isRead counts as 0, so the item shows as unread; missing strings become ""
        // through optString, and a missing time becomes 0.
        item.isRead = json.optInt("isRead", 0);
        item.title = json.optString("title");
        item.content = json.optString("content");
        item.url = json.optString("url");
        item.time = json.optLong("time");
        return item;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getStyle() {
        return style;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }

    /** Time of the message in ms. */
    public long getTime() {
        return time;
    }

    /** Whether the item is selected in edit mode. */
    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
