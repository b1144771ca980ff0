package com.torbedor.iReader.app.ui;

/**
 * Heights of the system bars that menus and pop-up windows leave free. Measured once by the
 * first screen (WelcomeActivity) and 0 until then.
 */
public class IMenu {

    /** Height in pixels of the status bar above a menu. */
    public static int MENU_HEAD_HEI;

    /** Height in pixels of the navigation bar below a menu. */
    public static int MENU_FOOT_HEI;
}
