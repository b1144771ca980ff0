/*
 * Reads and writes each privilege field as its own shared preference through SPHelper, under the
 * keys in PrivilegeConstants. Nothing here validates values. The expiry timestamp is kept as a
 * String, and PrivilegeStore encrypts it before saving. When a key is missing, the getters return
 * "" for Strings and STATUS_NOT_VIP for status.
 */
package privilege;

import com.torbedor.iReader.DB.SPHelper;

/**
 * 特权持久化存储相关实现
 */
public class PrivilegeStorage {
    /**
     * 设置到期时间时间戳
     */
    public static void setExpireTimeStamp(String timeStamp) {
        // Saves exactly the given text; PrivilegeStore passes encrypted text, or "" when
        // resetting.
        SPHelper.getInstance().setString(PrivilegeConstants.KEY_EXPIRE_TIME_STAMP, timeStamp);
    }

    public static String getExpireTimeStamp() {
        return SPHelper.getInstance().getString(PrivilegeConstants.KEY_EXPIRE_TIME_STAMP, "");
    }

    /**
     * 设置VIP状态信息
     */
    public static void setStatus(int status) {
        SPHelper.getInstance().setInt(PrivilegeConstants.KEY_STATUS, status);
    }

    /**
     * 0:非特权，1:特权
     */
    public static int getStatus() {
        // With no saved value, the status reads as not a member.
        return SPHelper.getInstance().getInt(PrivilegeConstants.KEY_STATUS, PrivilegeConstants.STATUS_NOT_VIP);
    }

    /**
     * 设置全屏购买链接
     */
    public static void setFullScreenOrderUrl(String url) {
        SPHelper.getInstance().setString(PrivilegeConstants.KEY_FULL_SCREEN_ORDER_URL, url);
    }

    public static String getFullScreenOrderUrl() {
        // An empty result makes PrivilegeStore use the default mine-source purchase address.
        return SPHelper.getInstance().getString(PrivilegeConstants.KEY_FULL_SCREEN_ORDER_URL, "");
    }

    public static void setHalfScreenOrderUrl(String url) {
        SPHelper.getInstance().setString(PrivilegeConstants.KEY_HALF_SCREEN_ORDER_URL, url);
    }

    public static String getHalfScreenOrderUrl() {
        // An empty result makes PrivilegeStore use the default book-source purchase address.
        return SPHelper.getInstance().getString(PrivilegeConstants.KEY_HALF_SCREEN_ORDER_URL, "");
    }

    public static void setExpireDate(String date) {
        SPHelper.getInstance().setString(PrivilegeConstants.KEY_EXPIRE_TIME_DATE, date);
    }

    public static String getExpireDate() {
        return SPHelper.getInstance().getString(PrivilegeConstants.KEY_EXPIRE_TIME_DATE, "");
    }
}
