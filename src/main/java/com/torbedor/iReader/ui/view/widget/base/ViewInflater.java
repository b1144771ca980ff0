/*
 * Inflates with no parent, so the returned view is unattached and its top-level layout_ attributes
 * are not applied.
 */
package com.torbedor.iReader.ui.view.widget.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/** Inflates a layout that is not put into a parent yet (a pop-up's content). */
public final class ViewInflater {

    private ViewInflater() {
    }

    public static View inflate(Context context, int layout) {
        return LayoutInflater.from(context).inflate(layout, null);
    }
}
