/*
 * A RelativeLayout subclass with only the code constructor, so it cannot be inflated from XML.
 */
package com.vellelor.iReader.ui.activity;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Full-screen layer of the splash screen that holds the ad container.
 */
public class AdViewGroup extends RelativeLayout {

    public AdViewGroup(Context context) {
        super(context);
    }
}
