/*
 * fromJson builds a page from one server reply, filling defaults for absent fields. The setters
 * let whoever holds the page replace its list, last id and total while paging; unreadCount is only
 * ever read from JSON. Being Serializable, the page carries its items with it.
 */
package com.torbedor.iReader.message.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of the message list: its items, the id of the last item (where the next page starts)
 * and the total count of messages in the group. Also saved in the fragment's state.
 */
public class MsgBody implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<MsgItemData> msgList;
    private String lastId;
    private int totalCount;
    private int unreadCount;

    /** Reads the server's {@code body}: {@code msgList[]}, {@code lastId}, {@code totalCount}, {@code unreadCount}. */
    public static MsgBody fromJson(JSONObject json) {
        MsgBody body = new MsgBody();
        List<MsgItemData> list = new ArrayList<MsgItemData>();
        JSONArray array = json.optJSONArray("msgList");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // Entries that are not JSON objects are skipped instead of failing the whole page.
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    list.add(MsgItemData.fromJson(item));
                }
            }
        }
        body.msgList = list;
        // optString gives "" when lastId is absent; totalCount falls back to the number of items
        // read, so 3 parsed items and no totalCount give 3.
        body.lastId = json.optString("lastId");
        body.totalCount = json.optInt("totalCount", list.size());
        body.unreadCount = json.optInt("unreadCount", 0);
        return body;
    }

    public List<MsgItemData> getMsgList() {
        return msgList;
    }

    public void setMsgList(List<MsgItemData> msgList) {
        // The list is copied, so later changes to the caller's list do not reach this page; the
        // items themselves are shared.
        this.msgList = msgList == null ? null : new ArrayList<MsgItemData>(msgList);
    }

    public String getLastId() {
        return lastId;
    }

    public void setLastId(String lastId) {
        this.lastId = lastId;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
