/*
 * Draws its children as usual and then, while night mode is on, fills its whole canvas with a
 * translucent black. Every child, including views laid over the page, therefore comes out dimmed.
 * The night check is shared with NightShadowLinearLayout.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * Root of the reading screen (layout browser_txt): a frame holding the book view, the insert-page
 * container and the end-of-book ad. While night mode is on it lays a translucent dark shadow over
 * everything it draws, so views added on top of the page (images, popups) are dimmed like the page.
 */
public class NightShadowBookBrowserFrameLayout extends FrameLayout {

    private static final int NIGHT_SHADOW_COLOR = Color.argb(0x66, 0, 0, 0);

    public NightShadowBookBrowserFrameLayout(Context context) {
        super(context);
    }

    public NightShadowBookBrowserFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The shadow comes after super so it lies on top of the children; painted first, it would
        // sit under them.
        super.dispatchDraw(canvas);
        if (isNight()) {
            canvas.drawColor(NIGHT_SHADOW_COLOR);
        }
    }

    /**
     * Returns false while ConfigMgr or its general config is not yet available.
     */
    static boolean isNight() {
        ConfigMgr configMgr = ConfigMgr.getInstance();
        return configMgr != null && configMgr.getGeneralConfig() != null
                && configMgr.getGeneralConfig().mEnableNight;
    }
}
