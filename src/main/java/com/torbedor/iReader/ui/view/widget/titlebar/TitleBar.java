/*
 * Replaces the Toolbar's own title with a TextView it owns, so the title can be styled, padded and
 * made tappable; both setTitle overloads write to that view. Menu items and other views are plain
 * Toolbar children with end gravity. setColorFilter tints only the navigation icon, and
 * setImmersive pads the top by the status bar height.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A title bar: a title at the start (which may be tapped) and menu items at the end, laid out by
 * a support Toolbar; other views can be added with {@link Toolbar.LayoutParams}.
 */
public class TitleBar extends Toolbar {

    /**
     * Still null while the Toolbar constructor runs, which setTitle uses to tell that call apart.
     */
    private TextView titleView;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        titleView = new TextView(context);
        titleView.setSingleLine();
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        addView(titleView, new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));
        // Moves any title set during construction into titleView, then clears the Toolbar's own
        // title so it is not shown twice.
        titleView.setText(getTitle());
        super.setTitle(null);
    }

    public TextView getTitleView() {
        return titleView;
    }

    @Override
    public void setTitle(int resId) {
        // Routes resource titles through the CharSequence overload so they reach titleView too.
        setTitle(getContext().getText(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleView == null) {
            // Called by the Toolbar constructor for a title given in XML, before the view exists.
            super.setTitle(title);
            return;
        }
        titleView.setText(title);
    }

    /** Left and right padding of the title, in pixels. */
    public void setTitlePadding(int padding) {
        titleView.setPadding(padding, titleView.getPaddingTop(), padding, titleView.getPaddingBottom());
    }

    /** Title text size in sp. */
    public void setTitleSize(float size) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setTitleColor(ColorStateList colors) {
        titleView.setTextColor(colors);
    }

    /** Space before the bar's content at its left, in pixels. */
    public void setContentInsetLeft(int inset) {
        // Only the left inset changes; the current right inset is passed back unchanged.
        setContentInsetsAbsolute(inset, getContentInsetRight());
    }

    /** Makes the title tappable, without a pressed ripple. */
    public void setTitleOnClickListenerWithoutWaterWave(View.OnClickListener listener) {
        // Dropping the background removes the pressed feedback; setting the listener also makes
        // the title clickable.
        titleView.setBackground(null);
        titleView.setOnClickListener(listener);
    }

    /** Adds a menu item at the end of the bar. */
    public void addMenu(Menu menu) {
        // Menu views take the bar's full height; each menu's view can be added only once, since it
        // is cached.
        addView(menu.getMenuView(), new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    /** Adds {@code view} at the end of the bar, after the menu items. */
    public void addRightView(View view) {
        addView(view, new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
    }

    /** Tints the navigation icon with {@code color}. */
    public void setColorFilter(int color) {
        if (getNavigationIcon() != null) {
            // mutate keeps the tint off other drawables loaded from the same resource; SRC_IN
            // paints the icon's shape in color.
            getNavigationIcon().mutate().setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /** In an immersive screen the bar lies under the status bar, so its content moves below it. */
    public void setImmersive(boolean immersive) {
        // Only the top padding changes; false sets it to 0, not back to any earlier value.
        int top = immersive ? com.torbedor.iReader.tools.Util.getStatusBarHeight() : 0;
        setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
    }
}
