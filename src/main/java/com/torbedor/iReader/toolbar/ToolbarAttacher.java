/*
 * attach walks the view tree for the first ZYToolbar, routes its navigation and menu taps to the
 * host IToolbar, then lets the host fill the bar. The bar it finds is kept so that setEnabled can
 * act on it later.
 */
package com.torbedor.iReader.toolbar;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Finds the {@link ZYToolbar} in a screen's view tree and wires it to the screen's
 * {@link IToolbar}: navigation and menu taps go to the screen, which then assembles the bar.
 */
public class ToolbarAttacher {

    private ZYToolbar toolbar;

    /** Wires the first ZYToolbar under {@code root} to {@code host}; null when there is none. */
    public ZYToolbar attach(final IToolbar host, View root) {
        // Overwritten on every attach, so a root without a bar leaves setEnabled doing nothing.
        toolbar = find(root);
        if (toolbar == null) {
            return null;
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onNavigationClick(v);
            }
        });
        toolbar.setOnMenuItemClickListener(new android.support.v7.widget.Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return host.onToolMenuItemClick(item);
            }
        });
        host.assembleToolbar();
        return toolbar;
    }

    /** Enables or disables the attached bar and its children. */
    public void setEnabled(boolean enabled) {
        if (toolbar != null) {
            toolbar.setEnabled(enabled);
            // Only direct children are switched; views nested deeper keep their state.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                toolbar.getChildAt(i).setEnabled(enabled);
            }
        }
    }

    /**
     * The search is depth-first, parent before children and children in index order, so the first
     * bar in that order wins.
     */
    private static ZYToolbar find(View view) {
        if (view instanceof ZYToolbar) {
            return (ZYToolbar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ZYToolbar found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
