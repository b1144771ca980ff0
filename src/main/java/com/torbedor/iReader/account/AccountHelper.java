/*
 * Gates actions on a signed-in account. runWithLogin runs the action at once for a logged-in user;
 * otherwise it parks the action in a static account-change callback and starts LoginActivity. The
 * callback fires when Account reports a change of user name, and it runs the action once the new
 * account is logged in. requestLogin and reLogin are thin entries onto the same path.
 */
package com.torbedor.iReader.account;

import android.app.Activity;
import android.content.Intent;

import com.torbedor.iReader.account.Login.ui.LoginActivity;

/**
 * Runs actions that need a signed-in user, asking the user to log in first when needed.
 */
public final class AccountHelper {

    /** The action waiting for a login; a newer request replaces it. */
    private static IAccountChangeCallback pending;

    private AccountHelper() {
    }

    /**
     * Runs {@code action} now when the user is logged in; otherwise opens the login screen and runs
     * it once a login succeeds. Only the latest such action waits: asking again drops the older.
     */
    public static void runWithLogin(Activity activity, final Runnable action) {
        if (Account.getInstance().isLoggedIn()) {
            action.run();
            return;
        }
        if (activity == null) {
            return;
        }
        // Unregisters the older waiting callback, so its action never runs once this one replaces
        // it.
        if (pending != null) {
            Account.getInstance().removeAccountChangeCallback(pending);
        }
        pending = new IAccountChangeCallback() {
            @Override
            public boolean onBeforeAccountChange(String oldAccount, String newAccount) {
                return true;
            }

            @Override
            public boolean onAfterAccountChange(String oldAccount, String newAccount) {
                // A switch to a guest account leaves the callback waiting. The callback is removed
                // before the action runs so it cannot fire twice.
                if (Account.getInstance().isLoggedIn()) {
                    Account.getInstance().removeAccountChangeCallback(this);
                    pending = null;
                    action.run();
                }
                return true;
            }
        };
        Account.getInstance().addAccountChangeCallback(pending);
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("LauncherBy", LauncherByType.Person);
        activity.startActivity(intent);
    }

    /** As {@link #runWithLogin}; {@code action} may be null (then only the login is asked for). */
    public static void requestLogin(Activity activity, Runnable action) {
        runWithLogin(activity, action != null ? action : new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * For a session the server no longer accepts: drops the local account and asks for a new
     * login, then runs {@code action} as {@link #runWithLogin} does.
     */
    public static void reLogin(Activity activity, Runnable action) {
        // After logout the logged-in check fails, so runWithLogin goes to the login screen, or
        // does nothing without an activity.
        Account.getInstance().logout();
        runWithLogin(activity, action);
    }
}
