package com.torbedor.iReader.ui.window;

/**
 * 字体窗口回调
 */
public interface ListenerFont {
    /** 打开字体下载 */
    public void tryLoadFont();

    /** 字号改变 */
    public void onChangeFontSize(int size);

    /** 选择字体 */
    public void onChangeFont(String fontName);

    /**
     * 简繁切换
     *
     * @return false 表示不允许切换
     */
    public boolean changeLanguage(boolean simpleToTraditional);

    /** 打开更多设置 */
    public void gotoSettings();

    /**
     * 横排/竖排切换
     *
     * @return false 表示不允许切换
     */
    public boolean changeHVLayout(boolean vLayout);
}
