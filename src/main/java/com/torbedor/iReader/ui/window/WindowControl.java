package com.torbedor.iReader.ui.window;

/**
 * The pop-up windows (menus, panels) of one activity, reached through
 * {@code ActivityBase.getWindowControl()}. No screen in the build opens windows through it yet, so
 * it holds nothing.
 */
public class WindowControl {
}
