/*
 * An implementer takes the bar's single colour and tints its own content with it.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

/**
 * A view placed among a title bar's menu items; the bar tints its items with one colour.
 */
public interface ITitlebarMenu {

    void setColorFilter(int color);
}
