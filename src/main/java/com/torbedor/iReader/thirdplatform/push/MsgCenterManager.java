/*
 * refresh queries two server lists at once and stores each unread count under its type key. Only
 * when both answers parse does it store their sum and send ACTION_MSG_NUM through
 * LocalBroadcastManager. All values live in SPHelper under a fixed prefix plus the type name, so
 * they outlast the process and every getter reads them fresh. The setters clamp counts at zero.
 * The tip getters and setters only store timestamps the caller supplies.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unread-message counts of the message center and the state of the "new community message" tip,
 * kept in {@link SPHelper}: the total unread count, the count shown on the mine tab, a count and
 * the newest message time per message type ("notice", "message", "community"), and per type the
 * time the tip was last shown and the message time it showed.
 */
public final class MsgCenterManager {

    /** Minimum time between two community tips: one hour. */
    static final long COMMUNITY_TIP_INTERVAL = 60L * 60 * 1000;

    private static final String KEY_MSG_NUM = "msg_center_num";
    private static final String KEY_MINE_MSG_NUM = "msg_center_mine_num";
    /**
     * Per-type keys get the type name appended, for example msg_center_num_notice.
     */
    private static final String KEY_TYPE_NUM = "msg_center_num_";
    private static final String KEY_TYPE_TIME = "msg_center_time_";
    private static final String KEY_TIP_TIME = "msg_center_tip_time_";
    private static final String KEY_TIP_MSG_TIME = "msg_center_tip_msg_time_";

    /** Local broadcast sent when {@link #refresh()} has stored new counts. */
    public static final String ACTION_MSG_NUM = "com.torbedor.iReader.msgcenter_num";

    private static final MsgCenterManager INSTANCE = new MsgCenterManager();

    private MsgCenterManager() {
    }

    public static MsgCenterManager getInstance() {
        return INSTANCE;
    }

    /**
     * Fetches fresh unread counts of the notice and message lists from the message server
     * (GET /api/msg/list, as MessagePresenter asks it), stores them per list and their sum, then
     * sends the local broadcast {@link #ACTION_MSG_NUM}; a failed answer leaves the counts as they are.
     * The message list is the community's (group "community"): its count and the time of its newest
     * message are stored as type "community" too.
     */
    public void refresh() {
        // Each row is the {moduleType, groupType} of one request: index 0 is the notice list,
        // index 1 the community message list.
        final String[][] lists = {{"notice", "system"}, {"message", "community"}};
        final int[] counts = new int[lists.length];
        // One-element arrays let the anonymous listeners write shared results. Each refresh call
        // gets its own arrays, so overlapping calls do not mix counts.
        final int[] left = {lists.length};
        for (int i = 0; i < lists.length; i++) {
            final int index = i;
            HttpChannel channel = new HttpChannel();
            channel.setOnHttpEventListener(new HttpEventListener2() {
                @Override
                public void onHttpEvent(HttpEvent event, int what, Object data) {
                    if (what != HttpEvent.EVENT_SUCCESS) {
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(String.valueOf(data));
                        // A missing code reads as -1 and is dropped like any other failure.
                        if (json.optInt("code", -1) != 0) {
                            return;
                        }
                        counts[index] = json.getJSONObject("body").optInt("unreadCount", 0);
                        if (lists[index][1].equals("community")) {
                            // size=1 in the request means msgList holds at most the newest
                            // message; an empty or absent list stores time 0.
                            JSONArray list = json.getJSONObject("body").optJSONArray("msgList");
                            JSONObject newest = list == null ? null : list.optJSONObject(0);
                            setMsgNumForType(counts[index], "community");
                            SPHelper.getInstance().setLong(KEY_TYPE_TIME + "community", newest == null ? 0 : newest.optLong("time"));
                        }
                    } catch (Exception e) {
                        // A parse error returns before left is decremented, so, like a failed
                        // request, it stops the total and the broadcast from happening.
                        return;
                    }
                    setMsgNumForType(counts[index], lists[index][0]);
                    // The total is written only when both requests succeeded. Example: notice
                    // unreadCount 3 and message 5 store notice=3, message=5, community=5 and total
                    // 8. If the notice request fails, the message and community counts are still
                    // stored, but the total keeps its old value and no broadcast is sent.
                    if (--left[0] == 0) {
                        setMsgNum(counts[0] + counts[1]);
                        LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(new Intent(ACTION_MSG_NUM));
                    }
                }
            });
            channel.getUrlString(URL.appendURLParam(URL.URL_BASE_PHP + "/api/msg/list?moduleType=" + lists[i][0]
                    + "&groupType=" + lists[i][1] + "&lastId=&size=1"), 0, 1);
        }
    }

    public boolean hasMsgNum() {
        return SPHelper.getInstance().getInt(KEY_MSG_NUM, 0) > 0;
    }

    /** Sets the total unread count (0 after the user has opened the messages). */
    public void setMsgNum(int num) {
        // Negative input is clamped, so setMsgNum(-2) stores 0 and hasMsgNum turns false.
        SPHelper.getInstance().setInt(KEY_MSG_NUM, Math.max(0, num));
    }

    public boolean hasMineMsgNum() {
        return SPHelper.getInstance().getInt(KEY_MINE_MSG_NUM, 0) > 0;
    }

    /** Sets the unread count behind the mine tab's red point. */
    public void setMineMsgNum(int num) {
        SPHelper.getInstance().setInt(KEY_MINE_MSG_NUM, Math.max(0, num));
    }

    /** Unread count of one message type. */
    public int getMsgNumForType(String type) {
        return SPHelper.getInstance().getInt(KEY_TYPE_NUM + type, 0);
    }

    /** Time (ms) of the newest message of one type, 0 when unknown. */
    public long getMsgNumTime(String type) {
        return SPHelper.getInstance().getLong(KEY_TYPE_TIME + type, 0);
    }

    /** When (ms) the tip for this type was last shown, 0 if never. */
    public long getShowTipTime(String type) {
        return SPHelper.getInstance().getLong(KEY_TIP_TIME + type, 0);
    }

    public void setShowTipTime(long time, String type) {
        SPHelper.getInstance().setLong(KEY_TIP_TIME + type, time);
    }

    /** Time (ms) of the newest message the tip for this type has shown, 0 if none. */
    public long getShowTipMsgTimestamp(String type) {
        return SPHelper.getInstance().getLong(KEY_TIP_MSG_TIME + type, 0);
    }

    public void setShowTipMsgTimestamp(long timestamp, String type) {
        SPHelper.getInstance().setLong(KEY_TIP_MSG_TIME + type, timestamp);
    }

    /** Minimum time (ms) between two community tips. */
    public long getCommunityTipInterval() {
        return COMMUNITY_TIP_INTERVAL;
    }

    /** Sets the unread count of one message type (0 once its messages were seen). */
    public void setMsgNumForType(int num, String type) {
        // refresh also writes this for notice, message and community.
        SPHelper.getInstance().setInt(KEY_TYPE_NUM + type, Math.max(0, num));
    }
}
