/*
 * One-method callback reporting which StyleItem was picked and from which of the two lists.
 */
package com.torbedor.iReader.ui.extension.view.listener;

import com.torbedor.iReader.read.Config.StyleItem;

/**
 * 字体窗口中主题/排版项的选择回调，type 为 1 时是背景主题，2 时是排版样式
 */
public interface StyleListener {
    public void onStyleItemSelected(StyleItem styleItem, int type);
}
