/*
 * Sends app action events to GDTAction and tracks a next-day retention window whose state is kept
 * in SPHelper. init loads the stored "reported" flag and the window start; on first run it stores
 * a window start. From these it decides whether stayPending is set. reportAppStart builds the
 * START_APP payload from that state, and any payload that marks a new audience also persists the
 * flag, so later launches skip the window logic. Every public method first passes through
 * isEnabled, either directly or, for onAddBookshelf, via reportAddToWishlist.
 */
package com.torbedor.iReader.adThird;

import android.app.Application;

import com.qq.gdt.action.GDTAction;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class GDTActionHelper {
    private static String TAG               = "GDTActionHelper";
    private static final String TOMORROW_STAY_KEY    = "dmp_action_tomorrow_stay";
    private static final String START_TIMESTAMP_KEY  = "dmp_init_tomorrow_timeStamp_start";

    public static boolean actionStarted;// 本次启动是否调用了GDTAction.init()
    public static boolean startReported;//本次启动是否调用了ActionStart

    /**
     * True while the retention result has not yet been recorded; it is set only by init, so
     * without init reportAppStart always takes the plain audience_type branch.
     */
    public static boolean stayPending;
    public static long tomorrowStartTime;//次日留存时间点开始值

    /**
     * 86,400,000 ms fits in an int; it is always added to long values, so the sums are computed as
     * longs.
     */
    public static int  oneDayMillis = 1000 * 60 * 60 * 24;

    /**
     * Returns null when disabled. The first line is the bare actionStarted value with no label,
     * and the third line prints the inverse of stayPending.
     */
    public static String describeState(){
        if(!isEnabled()){
            return null;
        }
        String textAll = "";
        textAll += GDTActionHelper.actionStarted
                + "\n        是否调用了ActionStart:   " + startReported
                + "\n        是否上报了次日留存ActionStay:   " + !stayPending
                ;
        return textAll;
    }

    public static void init(Application application) {
        if (!isEnabled()) {
            return;
        }
        GDTAction.init(application, "", "");
        actionStarted = true;
        long currentTime = System.currentTimeMillis();
        // 处理tomorrowStay
        boolean tomorrowStay = SPHelper.getInstance().getBoolean(TOMORROW_STAY_KEY, false);
        if (tomorrowStay) {
            stayPending = false;
        } else {
            stayPending = true;
            tomorrowStartTime = getStartTimestamp();
            if (tomorrowStartTime > 0) {
                // For a window start T, a launch at T + 30h is past T + 24h, so stayPending
                // becomes false and the flag is persisted; a launch at T + 5h stays pending.
                stayPending = !(currentTime >= tomorrowStartTime + oneDayMillis);
                if (!stayPending) {
                    markTomorrowStayReported();
                }
            } else {
                // First run: the window starts one day after getDayBegin(now), and the value is
                // stored so later launches measure against the same point.
                tomorrowStartTime = DATE.getDayBegin(currentTime) + oneDayMillis;
                SPHelper.getInstance().setLong(START_TIMESTAMP_KEY , tomorrowStartTime);
            }
        }
    }

    public static void reportAppStart() {
        if (!isEnabled()) {
            return;
        }
        try {
            JSONObject payloadObj = new JSONObject();
            if (stayPending) {
                long currentTime = System.currentTimeMillis();
                // Reloads the stored start when init has not filled it in.
                if(tomorrowStartTime <= 0) tomorrowStartTime = getStartTimestamp();
                if (currentTime < tomorrowStartTime) { // 未到起始时间
                    // Before the window opens, only new or logged-in users are marked. Anyone else
                    // sends an empty payload and stays pending.
                    if (GuideHelper.isNewUser()
                            ||  Account.getInstance().isLoggedIn()) { // 新用户或登录用户启动是新用户，未到起始时间仍视为新用户
                        markNewAudience(payloadObj);
                    }
                    // 未登录老用户启动时未到起始时间不做操作;
                } else if (tomorrowStartTime <= currentTime && currentTime <= tomorrowStartTime + oneDayMillis) {
                    // 在次日范围
                    payloadObj.put("length_of_stay", 1);
                    // Both bounds are inclusive: for start T, a launch at T + 10h adds
                    // length_of_stay 1 and audience_type 1.
                    markNewAudience(payloadObj);
                } else {
                    // 已过次日，视为新用户
                    markNewAudience(payloadObj);
                }
            } else {
                payloadObj.put("audience_type", 1);
            }
            // The payload may be empty, as in the before-window branch for a returning, logged-out
            // user.
            GDTAction.logAction("START_APP", payloadObj);
            LOG.D(TAG, payloadObj.toString());
        } catch (JSONException e) {
            // Falls back to the event without a payload; startReported is set in either case.
            GDTAction.logAction("START_APP");
            LOG.D(TAG, "JSONException ，only report ActionType.START_APP");
        }
        startReported = true;
    }

    /**
     * Adds audience_type 1, clears stayPending and persists the flag, so the window logic runs at
     * most once. If put throws, the state stays unchanged.
     */
    private static void markNewAudience(JSONObject payloadObj){
        try {
            payloadObj.put("audience_type", 1);
            stayPending = false;
            markTomorrowStayReported();
        }catch (JSONException je){

        }

    }

    private static void markTomorrowStayReported() {
        SPHelper.getInstance().setBoolean(TOMORROW_STAY_KEY, true);
    }

    private static long getStartTimestamp(){
        return SPHelper.getInstance().getLong(START_TIMESTAMP_KEY,0);
    }

    public static void reportShare() {
        if (!isEnabled()) {
            return;
        }
        GDTAction.logAction("SHARE");
    }

    public static void reportSearch() {
        if (!isEnabled()) {
            return;
        }
        GDTAction.logAction("SEARCH");
    }

    public static void reportRegister() {
        if (!isEnabled()) {
            return;
        }
        GDTAction.logAction("REGISTER");
    }

    public static void reportViewContent() {
        if (!isEnabled()) {
            return;
        }
        GDTAction.logAction("VIEW_CONTENT");
    }

    public static void reportRate() {
        if (!isEnabled()) {
            return;
        }
        GDTAction.logAction("RATE");
    }

    /** A book was added to the shelf from the reader: reported as an add to the wish list. */
    public static void onAddBookshelf() {
        reportAddToWishlist();
    }

    public static void reportAddToWishlist() {
        if (!isEnabled()) {
            return;
        }
        GDTAction.logAction("ADD_TO_WISHLIST");
    }

    /**
     * Every reporting path checks this first, so its result gates all GDTAction calls, including
     * init.
     */
    private static boolean isEnabled() {
        return false;
    }
}
