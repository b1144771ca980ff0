package com.torbedor.iReader.account;

/**
 * Which part of the app opened the login screen, passed to it as the "LauncherBy" extra.
 */
public enum LauncherByType {
    /** The account entry on the bookshelf (the user's own page). */
    Person
}
