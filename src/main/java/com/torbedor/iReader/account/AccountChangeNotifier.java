/*
 * Keeps one shared list of weak references to account-switch callbacks and delivers "before" and
 * "after" switch events to them by posting a Runnable to the handler returned by
 * APP.getCurrHandler(). Adding, removing, clearing and the dispatch loop itself all synchronize on
 * the same lock object, so list changes from other threads wait while a dispatch is running.
 * Because entries are weak, a listener that nothing else holds stops receiving events once it is
 * collected, and removeCallback prunes such cleared entries.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.app.APP;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AccountChangeNotifier {

    /**
     * Private monitor for every access to listeners that is made under a lock; it is separate from
     * the instance so outside code that synchronizes on the notifier does not block dispatch.
     */
    private Object lock = new Object();

    private List<WeakReference<IAccountChangeCallback>> listeners = new ArrayList<WeakReference<IAccountChangeCallback>>();

    private static AccountChangeNotifier instance = new AccountChangeNotifier();

    public static AccountChangeNotifier getInstance() {
        return instance;
    }

    /**
     * 注册账号切换回调，已注册的回调不会重复添加
     */
    public void addCallback(IAccountChangeCallback callback) {
        if (callback == null) {
            return;
        }
        synchronized (lock) {
            if (!containsCallback(callback)) {
                listeners.add(new WeakReference<IAccountChangeCallback>(callback));
            }
        }
    }

    /**
     * Matches by identity (==), not equals, so two equal but distinct callbacks are both kept; a
     * cleared reference never matches a non-null callback. Callers must already hold lock.
     */
    private boolean containsCallback(IAccountChangeCallback callback) {
        WeakReference<IAccountChangeCallback> reference;
        for (int i = 0, count = listeners.size(); i < count; i++) {
            reference = listeners.get(i);
            if (reference != null && reference.get() == callback) {
                return true;
            }
        }
        return false;
    }

    /**
     * 移除账号切换回调
     */
    public void removeCallback(IAccountChangeCallback callback) {
        if (callback == null) {
            return;
        }
        synchronized (lock) {
            WeakReference<IAccountChangeCallback> reference;
            // Walks backwards so remove(i) only shifts entries that were already checked; besides
            // the given callback, null and already-collected entries are dropped in the same pass.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                reference = listeners.get(i);
                if (reference == null || reference.get() == null || reference.get() == callback) {
                    listeners.remove(i);
                }
            }
        }
    }

    /**
     * 账号切换前通知
     */
    public void notifyBeforeAccountChange(final String oldUserName, final String newUserName) {
        // The emptiness check is made without the lock, and when it passes the callbacks run later
        // on the handler's thread, not on the caller's; callbacks then run in registration order
        // while lock is held.
        if (listeners.size() == 0) {
            return;
        }
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    WeakReference<IAccountChangeCallback> reference;
                    for (int i = 0, count = listeners.size(); i < count; i++) {
                        reference = listeners.get(i);
                        if (reference != null && reference.get() != null) {
                            reference.get().onBeforeAccountChange(oldUserName, newUserName);
                        }
                    }
                }
            }
        });
    }

    /**
     * 账号切换后通知
     */
    public void notifyAfterAccountChange(final String oldUserName, final String newUserName) {
        if (listeners.size() == 0) {
            return;
        }
        // The switch-user flag is set right away on the calling thread, before any callback runs,
        // and only when at least one listener is registered, because of the early return above.
        APP.setSwitchUser(true);
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    WeakReference<IAccountChangeCallback> reference;
                    for (int i = 0, count = listeners.size(); i < count; i++) {
                        reference = listeners.get(i);
                        if (reference != null && reference.get() != null) {
                            reference.get().onAfterAccountChange(oldUserName, newUserName);
                        }
                    }
                }
            }
        });
    }

    /**
     * 清除所有的回调，建议谨慎使用
     */
    public void clearCallbacks() {
        // Drops every registration, including those made by unrelated components, so they get no
        // further events until they register again.
        synchronized (lock) {
            if (listeners != null) {
                listeners.clear();
            }
        }
    }

}
