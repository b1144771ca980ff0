/*
 * A listener told before and after the current account switches; each call gets the old and the
 * new user name.
 */
package com.torbedor.iReader.account;

/**
 * Told when the current account changes (login, logout, a new account from the server). The
 * user names are the old and the new one ("" for none).
 */
public interface IAccountChangeCallback {

    boolean onBeforeAccountChange(String oldAccount, String newAccount);

    boolean onAfterAccountChange(String oldAccount, String newAccount);
}
