/*
 * One-method callback; the implementer acts on the value the window reports.
 */
package com.torbedor.iReader.ui.extension.view.listener;

import android.view.View;

/**
 * 进度窗口拖动结束的回调，value 为松手时的进度值（按页时为页码，按百分比时为万分比）
 */
public interface ListenerSeekChange {
    public void onSeekChange(View view, float value);
}
