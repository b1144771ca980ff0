package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * 想法列表气泡窗口：在页面上 (x, y) 处显示想法列表，从箭头处缩放出现。
 */
@SuppressLint("ViewConstructor")
public class WindowIdea extends WindowPopupBody {

    public WindowIdea(Context context, int x, int y, int width, int height) {
        this(context, x, y, width, height, true);
    }

    /**
     * @param animate false 时不播放缩放动画（列表还没有内容、只显示加载提示时）
     */
    public WindowIdea(Context context, int x, int y, int width, int height, boolean animate) {
        super(context, x, y, width, height);
        if (!animate) {
            disableAnimation();
        }
    }
}
