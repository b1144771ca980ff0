/*
 * Reports when a window with the given id opens or closes.
 */
package com.torbedor.iReader.ui.window;

/**
 * 窗口打开/关闭通知，参数为窗口 id
 */
public interface ListenerWindowStatus {
    public void onOpened(int id);

    public void onClosed(int id);
}
