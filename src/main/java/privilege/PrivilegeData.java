/*
 * Holds one snapshot of a user's privilege state: status, full-screen and half-screen purchase
 * links, expiry as a number and expiry as a display date. It is built in three ways:
 * PrivilegeFetcher fills it from the server's vipInfo JSON through fromJson, PrivilegeManager
 * passes separate fields to the full constructor, and PrivilegeStore fills the empty constructor
 * from stored preferences. PrivilegeStore then compares its fields one by one to decide what to
 * write back and whether to broadcast.
 */
package privilege;

import org.json.JSONObject;

/**
 * 特权信息实体类
 */
public class PrivilegeData {
    /**
     * VIP状态：非VIP STATUS_NOT_VIP:0, 是VIP STATUS_VIP:1
     */
    private int status;
    /**
     * 半屏购买VIP跳转链接
     */
    private String halfScreenOrderUrl;
    /**
     * 全屏购买VIP跳转链接
     */
    private String fullScreenOrderUrl;
    /**
     * 到期时间，时间戳形式
     */
    private long expireTime;
    /**
     * 到期时间，显示到天精度
     */
    private String expireDate;

    /**
     * PrivilegeStore logs this text on each updateInfo call; the labels differ from the field
     * names.
     */
    @Override
    public String toString() {
        return "PrivilegeData{" +
                "mStatus=" + status +
                ", mHalfScreenOrderUrl='" + halfScreenOrderUrl + '\'' +
                ", mFullScreenOrderUrl='" + fullScreenOrderUrl + '\'' +
                ", mPrivilegeExpireTime=" + expireTime +
                ", mPrivilegeExpireDate='" + expireDate + '\'' +
                '}';
    }

    /**
     * Leaves status and expireTime at 0 and the strings at null until setters fill them.
     */
    public PrivilegeData() {

    }

    /**
     * Half-screen link comes before full-screen link here, so callers passing two Strings must
     * keep that order.
     */
    public PrivilegeData(int status, String halfScreenOrderUrl, String fullScreenOrderUrl, long expireTime, String expireDate) {
        this.status = status;
        this.halfScreenOrderUrl = halfScreenOrderUrl;
        this.fullScreenOrderUrl = fullScreenOrderUrl;
        this.expireTime = expireTime;
        this.expireDate = expireDate;
    }

    /**
     * 从JSONObject中获取VIP信息
     */
    public static PrivilegeData fromJson(JSONObject object) {
        // Callers pass optJSONObject results, so a missing vipInfo object reaches this point.
        if (object == null) {
            return null;
        }

        PrivilegeData data = new PrivilegeData();
        // org.json's optInt gives 0 for a missing key, which equals STATUS_NOT_VIP.
        data.setStatus(object.optInt("vipType"));
        // A missing vipExpire becomes 0, which the expiry check in PrivilegeStore treats as
        // already expired.
        data.setExpireTime(object.optLong("vipExpire"));
        data.setExpireDate(object.optString("expireDate"));
        // Prefers "url" and falls back to "fullScreen". For example, {"fullScreen":"a"} gives "a",
        // and an object with neither key gives "", so the field is not left null.
        data.setFullScreenOrderUrl(object.has("url") ? object.optString("url") : object.has("fullScreen") ? object.optString("fullScreen") : "");
        // Same fallback for the half-screen link: "halfScreenUrl" first, then "halfScreen",
        // otherwise "".
        data.setHalfScreenOrderUrl(object.has("halfScreenUrl") ? object.optString("halfScreenUrl") : object.has("halfScreen") ? object.optString("halfScreen") : "");

        return data;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getHalfScreenOrderUrl() {
        return halfScreenOrderUrl;
    }

    public void setHalfScreenOrderUrl(String halfScreenOrderUrl) {
        this.halfScreenOrderUrl = halfScreenOrderUrl;
    }

    public String getFullScreenOrderUrl() {
        return fullScreenOrderUrl;
    }

    public void setFullScreenOrderUrl(String fullScreenOrderUrl) {
        this.fullScreenOrderUrl = fullScreenOrderUrl;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }
}
