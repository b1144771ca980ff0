/*
 * Defines the shared constants of the privilege feature: the half-screen and full-screen page
 * types, the status values where only 1 counts as a member, the preference keys that
 * PrivilegeStorage reads and writes, and two purchase-page addresses. The keys are only used
 * through PrivilegeStorage, so renaming one makes values saved under the old key unreadable.
 * PrivilegeStore returns the book-source address when no half-screen link is stored, and the
 * mine-source address when no full-screen link is stored. Both addresses are built once from
 * URL.URL_BASE_PHP when the class loads.
 */
package privilege;

import com.torbedor.iReader.app.URL;

/**
 * 常量定义
 */
public class PrivilegeConstants {
    /**
     * 半屏页面
     */
    public static final int TYPE_HALF_SCREEN = 0;

    /**
     * 全屏页面
     */
    public static final int TYPE_FULL_SCREEN = 1;

    /**
     * 0:非特权
     */
    public static final int STATUS_NOT_VIP = 0;

    /**
     * 1:特权
     */
    public static final int STATUS_VIP = 1;

    public static final String PLACEHOLDER_VALUE = "dddddddd";

    /**
     * VIP过期时间时间戳存储字段
     */
    public static final String KEY_EXPIRE_TIME_STAMP = "key_privilege_expire_time_stamp";

    /**
     * VIP过期时间日期存储字段
     */
    public static final String KEY_EXPIRE_TIME_DATE = "key_privilege_expire_time_date";

    /**
     * 全屏购买链接存储字段
     */
    public static final String KEY_FULL_SCREEN_ORDER_URL = "key_privilege_full_screen_order_url";

    /**
     * 半屏VIP购买链接存储字段
     */
    public static final String KEY_HALF_SCREEN_ORDER_URL = "key_privilege_half_screen_order_url";

    /**
     * 状态存储字段：0:非VIP，1:VIP
     */
    public static final String KEY_STATUS = "key_privilege_status";

    /**
     * 来源为书籍的购买页面链接地址
     */
    public static final String PRIVILEGE_URL_BOOK = URL.URL_BASE_PHP + "/zytc/public/index.php?ca=FreeVip.Index&source=book";

    /**
     * 个人中心页面购买链接地址
     */
    public static final String PRIVILEGE_URL_MINE = URL.URL_BASE_PHP + "/zytc/public/index.php?ca=FreeVip.Index&source=mine";
}
