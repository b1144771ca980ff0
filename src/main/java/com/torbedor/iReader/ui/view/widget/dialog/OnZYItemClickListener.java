/*
 * Like AdapterView's click callback with the owning ZYDialog added first, so the handler can close
 * it.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.view.View;
import android.widget.AdapterView;

/** Told when an item of a list shown in a {@link ZYDialog} is clicked. */
public interface OnZYItemClickListener {
    void onItemClick(ZYDialog mZYDialog, AdapterView<?> parent, View view, int position, long id);
}
