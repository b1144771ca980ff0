/*
 * One-method callback; the implementer turns the released value into a move in the book.
 */
package com.torbedor.iReader.ui.extension.view.listener;

import android.view.View;

/**
 * 阅读菜单进度条拖动结束的回调，progress 为松手时的进度值（按页时为页码，按百分比时为万分比）
 */
public interface ListenerChangeSeek {
    public void onChangeSeek(View view, float progress);
}
