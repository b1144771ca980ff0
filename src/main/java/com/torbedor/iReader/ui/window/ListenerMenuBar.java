package com.torbedor.iReader.ui.window;

/**
 * 菜单栏按钮回调
 */
public interface ListenerMenuBar {
    /**
     * @param resId  菜单窗口的 id
     * @param id     按钮的标识（按钮 tag）
     * @param index  按钮序号
     * @param listId 附加值（标题栏时为标题栏内容的顶部位置）
     */
    public void onMenuBar(int resId, int id, int index, int listId);
}
