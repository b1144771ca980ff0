package com.torbedor.iReader.View.box.listener;

import android.view.View;

/** Told when a seek bar of a reading window moves. */
public interface ListenerSeek {

    /** The bar has been moved to position (of max) by the user and released. */
    void onSeek(View seekBar, int position, int max);

    /** The bar's value has been adjusted to process (of max), while dragging or by its buttons. */
    void adjust(View seekBar, int process, int max);
}
