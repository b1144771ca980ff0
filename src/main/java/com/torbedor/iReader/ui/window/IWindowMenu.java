/*
 * Callbacks for a tap or long press on a menu item, given with the view that was touched.
 */
package com.torbedor.iReader.ui.window;

import android.view.View;

import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

/**
 * 菜单窗口中菜单项的点击回调
 */
public interface IWindowMenu {
    public void onClickItem(MenuItem menu, View v);

    public void onLongClickItem(MenuItem item, View v);
}
