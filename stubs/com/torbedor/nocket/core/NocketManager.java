// Stand-in for the nocket push library's connection manager: no library is served here; it holds no connection, so there is nothing to refresh.
package com.torbedor.nocket.core;

/**
 * Stand-in for the push connection manager.
 */
public class NocketManager {

    private static final NocketManager INSTANCE = new NocketManager();

    public static NocketManager getInstance() {
        return INSTANCE;
    }

    /** Re-reads the push settings after a server config change; nothing to do here. */
    public void refreshConfig() {
    }
}
