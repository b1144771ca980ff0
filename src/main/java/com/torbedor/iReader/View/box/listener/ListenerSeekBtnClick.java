package com.torbedor.iReader.View.box.listener;

/**
 * Told when one of the step buttons beside a progress seek bar is clicked (previous/next chapter,
 * or a step of the bar).
 */
public interface ListenerSeekBtnClick {

    /**
     * @param value    the bar's value (or maximum) when the button was clicked
     * @param offset   the signed step the button applies
     * @param isLast   true for the "next" (last) button
     * @param isFirst  true for the "previous" (first) button
     */
    void onClick(int value, int offset, boolean isLast, boolean isFirst);
}
