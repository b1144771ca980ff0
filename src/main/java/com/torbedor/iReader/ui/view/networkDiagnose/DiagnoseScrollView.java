/*
 * A ScrollView that, on every scroll change, compares the scroll offset with the bottom edge of
 * the ShaderRotateView it was given, and pauses or resumes that view. With no view set, it scrolls
 * as a plain ScrollView.
 */
package com.torbedor.iReader.ui.view.networkDiagnose;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scrolling results of the network diagnosis. The radar at the top of its content spins only
 * while some of it is in sight: scrolled fully out, it is paused, and it goes on when it comes back.
 */
public class DiagnoseScrollView extends ScrollView {

    private ShaderRotateView shaderRotateView;

    public DiagnoseScrollView(Context context) {
        super(context);
    }

    public DiagnoseScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiagnoseScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The radar inside this view's content to pause while it is out of sight. */
    public void setShaderRotateView(ShaderRotateView view) {
        shaderRotateView = view;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (shaderRotateView == null) {
            return;
        }
        // getBottom is in the radar's parent's coordinates. With the radar's bottom at 300 px,
        // scroll offset 300 counts as out of sight, while 299 leaves one pixel row visible.
        boolean outOfSight = t >= shaderRotateView.getBottom();
        // The isPaused checks make pause and resume run once per change of visibility, not on
        // every scroll step.
        if (outOfSight && !shaderRotateView.isPaused()) {
            shaderRotateView.pause();
        } else if (!outOfSight && shaderRotateView.isPaused()) {
            shaderRotateView.resume();
        }
    }
}
