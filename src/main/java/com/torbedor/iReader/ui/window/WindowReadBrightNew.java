package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;

/**
 * 单独打开的亮度窗口（阅读菜单中的亮度项），可以不带夜间开关。
 */
@SuppressLint("ViewConstructor")
public class WindowReadBrightNew extends WindowReadBright {

    public WindowReadBrightNew(FragmentActivity activity) {
        super(activity);
    }

    /**
     * @param showNight 是否显示夜间开关
     */
    public void init(int max, int min, int cur, int step, boolean sysBright, boolean showNight) {
        setShowNight(showNight);
        init(max, min, cur, step, sysBright);
    }
}
