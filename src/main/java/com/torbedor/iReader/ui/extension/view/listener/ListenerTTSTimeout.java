/*
 * One-method callback that picks a timer entry by its list index.
 */
package com.torbedor.iReader.ui.extension.view.listener;

/**
 * 听书定时关闭选择回调，position 为所选项在定时列表中的位置
 */
public interface ListenerTTSTimeout {
    public void onChangeTTSTimeout(int position);
}
