/*
 * Wraps calls to bj.a_2 behind an initialized flag: init runs its setup once, and only release
 * clears the flag so setup can run again.
 */
package com.torbedor.iReader.adThird;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;

public class ThirdPartyStats {
    private static boolean initialized;

    public static void init() {
        if (initialized) {
            return;
        }
        bj.a_2.a(IreaderApplication.getInstance(), "", Device.CHANNEL_ID);
        bj.a_2.a(false);

        initialized = true;
    }

    /**
     * 设置渠道id
     */
    public static void setChannel(String id) {
        // TextUtils.isEmpty covers both null and empty ids, so neither reaches the call below.
        if(TextUtils.isEmpty(id))return;
        bj.a_2.a(id);
    }

    /**
     * 用户登陆好 设置用户id
     */
    public static void syncAccount(){
        bj.a_2.b(Account.getInstance().getUserId());
    }

    /**
     * 上报激活
     */
    public static void reportDefaultEvent(){
        reportEvent("event_1");
    }

    private static void reportEvent(String event) {
        bj.a_2.c(event);
    }

    public static void release() {
        bj.a_2.g();
        initialized = false;
    }
}
