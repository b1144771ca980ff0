/*
 * Shows a note bubble: the constructor passes position and size to WindowPopupBody and sets its
 * inherited noPaddingTop flag.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * 注释/标注气泡窗口：在页面上 (x, y) 处显示注释内容，从被点的位置缩放出现。
 */
@SuppressLint("ViewConstructor")
public class WindowSite extends WindowPopupBody {

    public WindowSite(Context context, int x, int y, int width, int height) {
        super(context, x, y, width, height);
        noPaddingTop = true;
    }
}
