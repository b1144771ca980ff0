// Stand-in for the Umeng push SDK's agent: no SDK is served here; keeps the switch state and the alias in memory, delivers nothing.
package com.umeng.message;

import android.content.Context;

/** The push agent of this app. */
public final class PushAgent {
    private static PushAgent instance;

    private boolean registered;
    private boolean enabled;
    private String alias;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void register() {
        registered = true;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public void onAppStart() {
    }

    /** Binds {@code newAlias}; true when done. */
    public boolean setAlias(String newAlias, String type) {
        alias = newAlias;
        return newAlias != null;
    }

    public void deleteAlias(String oldAlias, String type) {
        if (oldAlias != null && oldAlias.equals(alias)) {
            alias = null;
        }
    }
}
