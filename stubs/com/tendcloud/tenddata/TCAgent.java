// Stand-in for the TalkingData analytics SDK: no SDK is served here; it sends nothing and keeps the last calls it received in a small list (CALLS) so they can be observed.
package com.tendcloud.tenddata;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TCAgent {
    public static boolean LOG_ON;

    /** The last calls received (at most 50), e.g. "onPageStart BookShelfPageName". */
    public static final List<String> CALLS = new ArrayList<>();

    private static void record(String call) {
        synchronized (CALLS) {
            CALLS.add(call);
            if (CALLS.size() > 50) {
                CALLS.remove(0);
            }
        }
    }

    public static void init(Context context, String appId, String channel) {
        record("init " + channel);
    }

    /**
     * Does nothing and adds nothing to CALLS, unlike TalkingData's TCAgent, which turns reporting
     * of uncaught exceptions on or off.
     */
    public static void setReportUncaughtExceptions(boolean enabled) {
    }

    public static void onPageStart(Context context, String pageName) {
        record("onPageStart " + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        record("onPageEnd " + pageName);
    }

    public static void onEvent(Context context, String eventId) {
        record("onEvent " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        record("onEvent " + eventId + " " + label);
    }

    public static void onEvent(Context context, String eventId, String label, Map<String, String> params) {
        record("onEvent " + eventId + " " + label + " " + params);
    }

    public static void setGlobalKV(String key, Object value) {
        record("setGlobalKV " + key);
    }

    public static void removeGlobalKV(String key) {
        record("removeGlobalKV " + key);
    }
}
