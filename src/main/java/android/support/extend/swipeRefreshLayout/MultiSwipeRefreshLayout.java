/*
 * Makes the pull-to-refresh gesture depend on the views registered through setSwipeableChildren
 * instead of the layout's single child. SwipeRefreshLayout asks canChildScrollUp before it starts
 * a pull, and this override answers from those views.
 */
package android.support.extend.swipeRefreshLayout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link SwipeRefreshLayout} whose pull gesture is judged on several children instead of its
 * single direct child: the children given to {@link #setSwipeableChildren} (for example a list and
 * the empty view shown in its place). The pull starts only when the visible one among them cannot
 * scroll further up.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

    private final List<View> swipeableChildren = new ArrayList<View>();

    public MultiSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds a child whose scroll position decides whether a pull may start. */
    public void setSwipeableChildren(View child) {
        // Null and already registered views are ignored, so a view registered twice is checked
        // only once.
        if (child != null && !swipeableChildren.contains(child)) {
            swipeableChildren.add(child);
        }
    }

    @Override
    public boolean canChildScrollUp() {
        // With nothing registered, the base class judges its own child.
        if (swipeableChildren.isEmpty()) {
            return super.canChildScrollUp();
        }
        for (View child : swipeableChildren) {
            // INVISIBLE and GONE views are skipped. Any visible view that can still scroll up
            // (direction -1) blocks the pull. The pull may start only when no such view remains.
            if (child.getVisibility() == View.VISIBLE && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
