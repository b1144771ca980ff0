/*
 * A plain CheckBox subclass for round row selection; the one-argument constructor passes a null
 * attribute set to the two-argument one.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Round selection check box of list rows.
 */
public class ZyCircleCheckBox extends CheckBox {

    public ZyCircleCheckBox(Context context) {
        this(context, null);
    }

    public ZyCircleCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
