/*
 * Names the three tasks the login screen can be opened for, carried in its intent extras.
 */
package com.torbedor.iReader.account;

/**
 * What the login screen is opened to do, passed to it as the "LauncherFor" extra: log in, bind a
 * phone to the account, or change the bound phone (starting with the current one).
 */
public enum LauncherForType {
    LOGIN,
    BIND_PHONE,
    CHANGE_PHONE_ORIGIN
}
