/*
 * Each BasePushAgent call goes to the Umeng PushAgent of the given context. The class itself keeps
 * only whether an alias is bound, which callers read with isAliasSet and may override with
 * setAliasSet.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;

import com.umeng.message.PushAgent;

/** The "youmeng" push channel, on the Umeng push SDK. */
public class UmengPushChannel extends BasePushAgent {
    public static final String NAME = "youmeng";
    public static final int ID = 1;
    public static final String APP_KEY = "umeng_push";
    private static final String ALIAS_TYPE = "user";

    /**
     * volatile, so a value set on one thread, for instance through setAliasSet, is seen by readers
     * on other threads.
     */
    private volatile boolean aliasSet;

    @Override
    public void init(Context context) {
        PushAgent.getInstance(context).register();
    }

    @Override
    public void enable2(Context context) {
        PushAgent.getInstance(context).enable();
    }

    @Override
    public void disable2(Context context) {
        PushAgent.getInstance(context).disable();
    }

    @Override
    public void reportChannel(Context context) {
        PushReporter.getInstance().reportChannelChange();
    }

    @Override
    public void bindAlias(Context context, String alias) {
        aliasSet = PushAgent.getInstance(context).setAlias(alias, ALIAS_TYPE);
    }

    @Override
    public void unbindAlias(Context context, String alias) {
        // The same alias type as in bindAlias is used so the delete matches the bind; the flag is
        // cleared whatever deleteAlias does.
        PushAgent.getInstance(context).deleteAlias(alias, ALIAS_TYPE);
        aliasSet = false;
    }

    @Override
    public void onAppStart2(Context context) {
        PushAgent.getInstance(context).onAppStart();
    }

    @Override
    public String getAppKey() {
        return APP_KEY;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getId() {
        return ID;
    }

    @Override
    public boolean isAliasSet() {
        return aliasSet;
    }

    public void setAliasSet(boolean set) {
        aliasSet = set;
    }
}
