/*
 * Finds the edit bar's buttons by walking its view tree for number tags and changes their state by
 * number. Every method goes through buttons, which also turns numeric text tags into Integers, so
 * the casts in setChildViewEnable and findButton only meet Integer tags. Disabling always pairs
 * setEnabled(false) with 40% opacity. The expected order is setChildViewEnable for the selection,
 * then setBooklistEnable, which can only narrow it, then setMoreLayoutEnable.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import shelflistener.FolderActionListener;

/**
 * The shelf's edit bar. Its buttons are told apart by a number in their tag: 1 delete, 2 move to
 * folder, 3 details, 4 add to book list, 5 more, 6 share, 12 sort. Buttons 5 and 12 work with
 * nothing selected; the others are enabled only while books are selected.
 */
public class BottomRelativeLayout extends RelativeLayout {

    private static final int TAG_DELETE = 1;
    private static final int TAG_BOOKLIST = 4;
    private static final int TAG_MORE = 5;
    private static final int TAG_SORT = 12;

    /**
     * The delete button's text as first seen, kept so that the count is replaced rather than
     * appended a second time.
     */
    private CharSequence deleteLabel;

    public BottomRelativeLayout(Context context) {
        super(context);
    }

    public BottomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sends clicks on every numbered button to listener (the tag becomes an Integer). */
    public void setIBottomClickListener(final FolderActionListener listener) {
        // One click listener is shared by all buttons, and the receiver tells them apart by the
        // clicked view's tag. A null listener leaves the buttons clickable but ignored.
        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBottomMenuClick(v);
                }
            }
        };
        for (View v : buttons(this, new ArrayList<View>())) {
            v.setOnClickListener(click);
        }
    }

    /** Shows the number of selected books on the delete button ("Delete(3)"). */
    public void setDeleteCount(int count) {
        View v = findButton(TAG_DELETE);
        if (v instanceof TextView) {
            TextView text = (TextView) v;
            if (deleteLabel == null) {
                deleteLabel = text.getText();
            }
            // Example: label Delete with count 3 gives Delete(3). A later count 0 restores Delete,
            // because the saved label never includes a count.
            text.setText(count > 0 ? deleteLabel + "(" + count + ")" : deleteLabel);
        }
    }

    /** Enables or disables the buttons of layout that need a selection. */
    public void setChildViewEnable(BottomRelativeLayout layout, boolean enable) {
        for (View v : buttons(layout, new ArrayList<View>())) {
            int tag = (Integer) v.getTag();
            // More and sort are left as they are, so they keep working with nothing selected.
            if (tag != TAG_MORE && tag != TAG_SORT) {
                setEnabled(v, enable);
            }
        }
    }

    /** Adding to a book list is offered only when not every book is selected. */
    public void setBooklistEnable(boolean enable) {
        View v = findButton(TAG_BOOKLIST);
        if (v != null) {
            // Combining with the current state means this can turn the button off but never back
            // on; only setChildViewEnable re-enables it.
            setEnabled(v, enable && v.isEnabled());
        }
    }

    /** The "more" button is always usable. */
    public void setMoreLayoutEnable() {
        View v = findButton(TAG_MORE);
        if (v != null) {
            setEnabled(v, true);
        }
    }

    private static void setEnabled(View v, boolean enable) {
        v.setEnabled(enable);
        v.setAlpha(enable ? 1f : 0.4f);
    }

    private View findButton(int tag) {
        for (View v : buttons(this, new ArrayList<View>())) {
            // Returns the first match in depth-first order, or null further down when no button
            // has the tag; every call walks the whole tree again.
            if ((Integer) v.getTag() == tag) {
                return v;
            }
        }
        return null;
    }

    /** The descendants with a number tag; a tag written as text in a layout becomes an Integer. */
    private static List<View> buttons(ViewGroup group, List<View> out) {
        // A tagged child is collected as a button and not searched further. An untagged ViewGroup
        // is searched depth-first, so buttons nested in inner layouts are found in layout order.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            Object tag = child.getTag();
            // Only all-digit text is converted: "12" becomes 12 and is written back to the view,
            // so later walks skip the parse. "a1" is left as it is, and that child is not a
            // button.
            if (tag instanceof String && ((String) tag).matches("\\d+")) {
                tag = Integer.valueOf((String) tag);
                child.setTag(tag);
            }
            if (tag instanceof Integer) {
                out.add(child);
            } else if (child instanceof ViewGroup) {
                buttons((ViewGroup) child, out);
            }
        }
        return out;
    }
}
