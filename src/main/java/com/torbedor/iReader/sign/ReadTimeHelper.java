/*
 * Keeps today's reading time in minutes in process-wide static fields, backed by two preference
 * stores. SPHelperTemp holds the minutes and SPHelper holds the day they belong to, as yyyyMMdd.
 * getReadTime returns the value only while that stored day equals the current day, and clears it
 * otherwise. updateReadTime clamps the value, stores the minutes, stamps the day and sends a local
 * broadcast so listeners can read the new value.
 */
package com.torbedor.iReader.sign;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReadTimeHelper {

    public static final String TAG = "readTimeHelper";

    public static final int NO_VALUE = -1;
    private static ReadTimeHelper instance;
    private static int cachedMinutes = NO_VALUE;
    private static String cachedDate;
    /**
     * Set before the first preference read, so the stored minutes are read at most once per
     * process, even when that read returned NO_VALUE.
     */
    private static volatile boolean loaded = false;
    private static final int MAX_MINUTES = 24 * 60;

    public static ReadTimeHelper getInstance(){
        //创建单例
        if (instance == null){
            synchronized (ReadTimeHelper.class){
                if (instance ==null){
                    instance = new ReadTimeHelper();
                }
            }
        }
        return instance;
    }
    /**
     * 获取阅读时间
     */
    public int getReadTime() {
        int value = NO_VALUE;

        if (isToday()) {
            if (cachedMinutes < 0 && !loaded) {
                loaded = true;
                cachedMinutes = SPHelperTemp.getInstance().getInt("read_time_latest_value", NO_VALUE);
            }
            value = cachedMinutes;
        } else { // 每天都重置读书时长
            // The stored minutes are cleared but cachedDate keeps the old day, so every call
            // returns NO_VALUE until updateReadTime stamps today.
            SPHelperTemp.getInstance().setInt("read_time_latest_value", NO_VALUE);
            cachedMinutes = NO_VALUE;
        }

        return value;
    }

    /**
     * 更新阅读时间
     */
    public void updateReadTime(int value) {
        LOG.D(TAG, "updateReadTime：  " + value);
        if (value < 0) {
            return;
        }

        // Caps the value at one day's minutes, e.g. 1500 becomes 1440.
        if (value > MAX_MINUTES) {
            value = MAX_MINUTES;
        }

        int readTime = getReadTime();

        // Storing and broadcasting happen only on a change. Updating to 30 when 30 is already held
        // only logs.
        if (readTime == NO_VALUE || value != readTime) {
            cachedMinutes = value;
            loaded = true;
            SPHelperTemp.getInstance().setInt("read_time_latest_value", value);
            saveToday();

            LOG.D(TAG, "current time: " + cachedMinutes + " 分钟");
            // 发送广播
            sendUpdateBroadcast();
        } else {
            LOG.D(TAG, "updateReadTime： 未发送时长变化广播 ");
        }

    }
    public void sendUpdateBroadcast(){
        Intent intent = new Intent();
        intent.setAction("com.torbedor.iReader.dj.todayReadTimeBroadCast");
        LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
        LOG.D(TAG, "updateReadTime： ----发送时长变化广播---- ");
    }

    /**
     * 判断返回的读时是不是当天的，只保存一天的阅读时长。
     */
    private boolean isToday() {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
        // cachedDate is read from disk only while it is empty. After that only saveToday changes
        // it, which is how a change of day is noticed within one run.
        if (TextUtils.isEmpty(cachedDate)) {
            cachedDate = SPHelper.getInstance().getString("read_time_latest_date", "");
        }
        return today.equals(cachedDate);
    }

    private void saveToday() {
        cachedDate = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
        SPHelper.getInstance().setString("read_time_latest_date", cachedDate);
    }
}
