package com.torbedor.iReader.account;

/**
 * Which part of the app opened the login screen, passed to it as the "LauncherBy" extra.
 */
public enum LauncherByType {
    /** The account entry on the bookshelf (the user's own page). */
    Person,
    /** The account-safety screen's phone binding. */
    JSBindPhone,
    /** The account-safety screen's security centre. */
    ACCOUNTSAFE,
    /** Switching the app lock on. */
    AppLock,
    /** Changing the app lock's password. */
    RESETSOFTPSW,
    /** Signing in as another user. */
    SwitchUser
}
