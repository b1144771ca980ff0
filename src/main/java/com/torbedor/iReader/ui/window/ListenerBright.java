package com.torbedor.iReader.ui.window;

/**
 * 亮度窗口回调
 */
public interface ListenerBright {
    /** 亮度进度条改变，value 为进度条上的值 */
    public void onChangeBright(float value);

    /** 夜间模式开关 */
    public void onSwitchNight(boolean isNight);

    /** 跟随系统亮度开关 */
    public void onSwitchSys(boolean isSys);
}
