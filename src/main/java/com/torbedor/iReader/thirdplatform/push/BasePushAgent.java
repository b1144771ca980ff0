/*
 * Abstract push channel; UmengPushChannel maps each call onto its SDK. PushHelper calls init and
 * then enable2 with the application context. PushReporter reads getName when reporting a channel
 * switch. bindAlias and unbindAlias take the same alias string.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;

/** One push channel: switched on and off, reports itself, and binds the user's alias. */
public abstract class BasePushAgent {
    public abstract void init(Context context);

    public abstract void enable2(Context context);

    public abstract void disable2(Context context);

    /** Tells the server which push channel this device uses. */
    public abstract void reportChannel(Context context);

    public abstract void bindAlias(Context context, String alias);

    public abstract void unbindAlias(Context context, String alias);

    public abstract void onAppStart2(Context context);

    public abstract String getAppKey();

    /** The channel name, e.g. "youmeng". */
    public abstract String getName();

    /** The channel id reported with the alias. */
    public abstract int getId();

    public abstract boolean isAliasSet();
}
