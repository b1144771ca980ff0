/*
 * Wraps a fragment's root view in a FrameLayout that saves and restores only its own state, never
 * its children's, when the view hierarchy saves state. CoverFragmentManager wraps each view it
 * adds.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.content.Context;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Frame put around a fragment's view. It keeps the view hierarchy's state saving away from the
 * fragment's children, because these fragments save their own state.
 */
public class WrapNoSaveStateFrameLayout extends FrameLayout {

    /**
     * Wraps {@code child}, which must not have a parent. The frame takes the child's layout
     * params and the child fills the frame.
     */
    public static ViewGroup wrap(View child) {
        WrapNoSaveStateFrameLayout frame = new WrapNoSaveStateFrameLayout(child.getContext());
        // The frame takes over the child's params, so a parent that adds the frame without params
        // lays it out as the child asked.
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params != null) {
            frame.setLayoutParams(params);
        }
        child.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(child);
        return frame;
    }

    public WrapNoSaveStateFrameLayout(Context context) {
        super(context);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        // The frame saves only its own state, so children with ids never write into the
        // hierarchy's state array; restore reads back the same way.
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }
}
