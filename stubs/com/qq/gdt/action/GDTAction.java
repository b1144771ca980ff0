// Stand-in for the Tencent GDT user-action SDK: no SDK is served here; it reports nothing and keeps the last calls it received in a small list (CALLS) so they can be observed.
package com.qq.gdt.action;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GDTAction {

    /** The last calls received (at most 50), e.g. "logAction SEARCH". */
    public static final List<String> CALLS = new ArrayList<>();

    private static void record(String call) {
        synchronized (CALLS) {
            CALLS.add(call);
            if (CALLS.size() > 50) {
                CALLS.remove(0);
            }
        }
    }

    public static void init(Context context, String userActionSetId, String appSecretKey) {
        record("init");
    }

    public static void logAction(String actionType) {
        record("logAction " + actionType);
    }

    public static void logAction(String actionType, JSONObject params) {
        record("logAction " + actionType + " " + params);
    }
}
