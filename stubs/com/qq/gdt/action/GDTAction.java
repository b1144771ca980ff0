// Stand-in for the Tencent GDT user-action SDK: no SDK is served here; reports nothing.
package com.qq.gdt.action;

import android.content.Context;

import org.json.JSONObject;

public class GDTAction {
    public static void init(Context context, String userActionSetId, String appSecretKey) {
    }

    public static void logAction(String actionType) {
    }

    public static void logAction(String actionType, JSONObject params) {
    }
}
