package com.torbedor.iReader.ui.window;

/**
 * 自动翻页窗口回调
 */
public interface ListenerAutoScroll {
    /** 播放/停止自动翻页 */
    public void changeScrollStatus(boolean mIsPlay);

    /**
     * 速度改变
     *
     * @param speed       新的速度值（窗口进度条上的值）
     * @param speedChange 1 加速按钮，-1 减速按钮，0 拖动进度条
     */
    public void changeSpeed(int speed, int speedChange);
}
