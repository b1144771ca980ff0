package com.torbedor.iReader.ui.extension.view.listener;

/**
 * 听书窗口的操作回调
 */
public interface ListenerTTSWindow {
    /** 退出听书 */
    public void onStop();

    /**
     * 切换朗读方式（0 本地，1 在线）
     *
     * @return false 表示切换被拒绝，窗口保持原来的选中项
     */
    public boolean onChangeMode(int player, String ttsVoice);

    /** 调整语速 */
    public void onChangeSpeed(int speed);

    /** 切换发音人，GoProBuy 为 0 时是本地发音人，1 时是在线发音人 */
    public void onChangeVoice(int GoProBuy, String ttsVoice, String Name);

    /** 跳转到伴听 */
    public void onJumpTing();

    /** 打开定时关闭窗口 */
    public void onShowTimeout();
}
