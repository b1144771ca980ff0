/*
 * Holds one idea's text, its place in the book and its writer's data; fromJson builds one from an
 * entry of the server's list, reading the writer fields from a nested "user" object when there is
 * one. Subclasses for ideas kept on this device override isOrthersIdea, isPercent and getGroupId,
 * so callers should use those methods rather than the fields.
 */
package com.torbedor.iReader.idea.bean;

import org.json.JSONObject;

/**
 * One idea (a reader's note) as shown in the reader's idea lists: the note text, the quoted
 * passage, where it sits in the book (chapter and paragraph group) and, for ideas loaded from the
 * server, its writer and like state. Notes kept on this device extend {@link LocalIdeaBean}.
 */
public class IdeaBean {

    /** noteType of a note only its writer sees. */
    public static final int NOTE_TYPE_PRIVATE = 1;
    /** noteType of a published note. */
    public static final int NOTE_TYPE_PUBLIC = 2;

    public String id;
    public String unique;
    /** The note the reader wrote. */
    public String remark;
    /** The remark prepared for display (emoticons etc.), null when the plain remark is shown. */
    public CharSequence remarkFormat;
    /** The quoted passage of the book. */
    public String summary;
    /**
     * Ideas start public, and fromJson keeps this when the entry has no noteType; isPrivate is
     * true only for NOTE_TYPE_PRIVATE.
     */
    public int noteType = NOTE_TYPE_PUBLIC;
    /** One-based chapter index the idea belongs to. */
    public int chapterId;
    /** Paragraph group (see BookHighLight.getGroupId), -1 for an idea on the whole page. */
    public double groupId = -1;

    public String userId;
    public String nickName;
    public String userIcon;
    public String userAvatarUrl;
    public String cycleId;
    public String topicId;
    public boolean isAuthor;
    public boolean is_vip;
    public int level;
    public int likeNum;
    public boolean liked;
    /** True when another user wrote the idea (it came from the server). */
    public boolean isOthers;

    public String getId() {
        return id;
    }

    public String getUnique() {
        return unique;
    }

    public String getRemark() {
        return remark;
    }

    public CharSequence getRemarkFormat() {
        return remarkFormat;
    }

    public String getSummary() {
        return summary;
    }

    public double getGroupId() {
        return groupId;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public String getUserAvatarUrl() {
        return userAvatarUrl;
    }

    public String getCycleId() {
        return cycleId;
    }

    public String getTopicId() {
        return topicId;
    }

    public boolean isOrthersIdea() {
        return isOthers;
    }

    public boolean isPrivate() {
        return noteType == NOTE_TYPE_PRIVATE;
    }

    /** True for an idea written on a page position rather than on a highlighted passage. */
    public boolean isPercent() {
        // Base ideas always sit on a passage; PercentIdeaBean overrides this to return true.
        return false;
    }

    /**
     * Reads one idea of the server's idea list. Missing keys keep their defaults; the idea counts as
     * another user's unless {@code ownUserId} wrote it.
     */
    public static IdeaBean fromJson(JSONObject json, String ownUserId) {
        IdeaBean bean = new IdeaBean();
        bean.id = json.optString("id", "");
        bean.unique = json.optString("unique", "");
        bean.remark = json.optString("remark", "");
        bean.summary = json.optString("summary", "");
        bean.noteType = json.optInt("noteType", NOTE_TYPE_PUBLIC);
        bean.chapterId = json.optInt("chapterId", 0);
        // A missing groupId gives -1, the value used for an idea on the whole page.
        bean.groupId = json.optDouble("groupId", -1);
        // Writer fields come from a nested "user" object; without one they are read from the idea
        // entry itself, so both layouts parse.
        JSONObject user = json.optJSONObject("user");
        if (user == null) {
            user = json;
        }
        bean.userId = user.optString("userId", "");
        // With no nickName the userId is shown instead, e.g. "u7" for an entry that has only
        // userId "u7".
        bean.nickName = user.optString("nickName", bean.userId);
        bean.userIcon = user.optString("avatar", "");
        bean.userAvatarUrl = user.optString("avatarFrame", "");
        bean.level = user.optInt("level", 0);
        bean.is_vip = user.optBoolean("isVip", false);
        bean.isAuthor = json.optBoolean("isAuthor", false);
        // The server's "circleId" key fills cycleId.
        bean.cycleId = json.optString("circleId", "");
        bean.topicId = json.optString("topicId", "");
        bean.likeNum = json.optInt("likeNum", 0);
        bean.liked = json.optBoolean("liked", false);
        // With no own user id every idea counts as another's; otherwise only an exact match is the
        // reader's own, e.g. ownUserId "u1" with userId "u1" gives false and with "u2" gives true.
        bean.isOthers = ownUserId == null || !ownUserId.equals(bean.userId);
        return bean;
    }
}
