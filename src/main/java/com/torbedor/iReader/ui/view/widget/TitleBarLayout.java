/*
 * Builds its two children in code: a full-size white shade view, fully transparent at first, and a
 * 48dp-tall TitleBar. Callers reach both through the getters and change the shade's alpha or hide
 * it.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

/** A {@link TitleBar} over a shade that can cover it (the shade fades as a header scrolls away). */
public class TitleBarLayout extends FrameLayout {

    private final TitleBar titleBar;
    private final View shadeView;

    public TitleBarLayout(Context context) {
        this(context, null);
    }

    public TitleBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The shade is added first, so the FrameLayout draws the title bar on top of it.
        shadeView = new View(context);
        shadeView.setBackgroundColor(Color.WHITE);
        shadeView.setAlpha(0f);
        addView(shadeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        titleBar = new TitleBar(context);
        addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel2(context, 48)));
    }

    public TitleBar getTitleBar() {
        return titleBar;
    }

    public View getShadeView() {
        return shadeView;
    }

    public void setShadeVisible(boolean visible) {
        // GONE, so a hidden shade is neither drawn nor laid out; its alpha stays as it was for
        // when it is shown again.
        shadeView.setVisibility(visible ? VISIBLE : GONE);
    }
}
