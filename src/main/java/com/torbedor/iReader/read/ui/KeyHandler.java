package com.torbedor.iReader.read.ui;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A panel laid at the bottom of the reading screen (such as the reading-aloud controls) that takes
 * the keys while it shows: back closes it, and the volume keys are kept from turning pages. Created
 * with its panel, it shows at once. {@link #pause()} hides it while its screen changes (it takes no
 * keys then); {@link #refreshLayout(int)} shows it again above a bottom inset after the change.
 */
public class KeyHandler {

    private ViewGroup parent;
    private View panel;

    public KeyHandler(ViewGroup parent, View panel) {
        this.parent = parent;
        this.panel = panel;
        if (parent != null && panel != null && panel.getParent() == null) {
            parent.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    public boolean isShowing() {
        return panel != null && panel.getParent() != null && panel.getVisibility() == View.VISIBLE;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isShowing()) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        }
        return isVolumeKey(keyCode);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return isShowing() && isVolumeKey(keyCode);
    }

    /** Hides the panel, keeping it in place. */
    public void pause() {
        if (panel != null) {
            panel.setVisibility(View.GONE);
        }
    }

    /** Takes the panel off the screen. */
    public void dismiss() {
        if (panel != null && panel.getParent() instanceof ViewGroup) {
            ((ViewGroup) panel.getParent()).removeView(panel);
        }
    }

    /** Dismisses the panel and lets it go. */
    public void release() {
        dismiss();
        panel = null;
        parent = null;
    }

    /** Shows the panel again, laid out bottomInset pixels above the bottom of the screen. */
    public void refreshLayout(int bottomInset) {
        if (panel == null || !(panel.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ((ViewGroup.MarginLayoutParams) panel.getLayoutParams()).bottomMargin = Math.max(0, bottomInset);
        panel.setVisibility(View.VISIBLE);
        panel.requestLayout();
    }

    private static boolean isVolumeKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }
}
