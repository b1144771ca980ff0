/*
 * Draws one settings-style row entirely on a canvas: an optional left icon and title, and on the
 * right an optional chevron, a sliding switch, a red dot, a "NEW" badge and a right-aligned
 * description. Setters only store state and invalidate, and onDraw then runs the draw helpers in a
 * fixed order. Right-side x positions are worked out from the right padding minus the arrow, badge
 * and gap widths that the small get helpers return. drawNewBadge must run before drawRightText,
 * because it fills newBadgeBounds and the description offset reads it. Clicks reach an
 * OnItemListener through the view's own click handler, and theme changes recolor the paints.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;

/**
 * The row registers itself as its own OnClickListener in initAttrs, so a later setOnClickListener
 * call replaces it and OnItemListener.onClick is then no longer called.
 */
public class ItemLineView extends View implements View.OnClickListener, OnThemeChangedListener {

    // left leading icon
    private Drawable iconDrawable;
    // right arrow (chevron)
    private Drawable arrowDrawable;
    // right switch
    private GradientDrawable switchDrawable;
    // red point
    private Paint redPointPaint;
    // new flag
    private Drawable newBadgeDrawable;
    /**
     * Created together with newBadgeDrawable and newBadgeHeight in initNewBadge; null until the
     * badge is first drawn.
     */
    private Paint newBadgePaint;

    // title
    private Paint textPaint;
    // desc
    private Paint descPaint;
    /**
     * Stroke paint for the switch track line, created by initSwitch on the first switch draw; its
     * color is changed only when switchProgress is exactly 0 or 1.
     */
    private Paint switchPaint;
    /**
     * drawTitle overwrites this with getTextBounds each draw and then uses its left as the x where
     * the title starts.
     */
    private Rect titleBounds;

    private Rect descBounds;
    // new badge area
    private Rect newBadgeBounds;
    private OnItemListener itemListener;

    /**
     * Either string may be null or empty, and the matching draw step is then skipped.
     */
    private String title;
    private String rightText;
    private int textColor;
    private int descColor;
    /**
     * Pixel sizes: setTextSize and setDescSize pass the value straight to Paint.setTextSize, so
     * callers give pixels, not sp.
     */
    private int textSize;
    private int descSize;
    private int iconSize;
    private int arrowWidth;
    private int arrowHeight;
    private int switchWidth;
    private int switchHeight;
    /**
     * Set in initRedPoint, so it is 0 until the red dot is first drawn.
     */
    private int redPointRadius;
    private int newBadgeHeight;
    private boolean hasRedPoint = false;
    private boolean showNewBadge = false;

    /**
     * Stays false until setChecked is called, and only then does drawSwitch draw anything. Rows
     * without a switch never build its paint or drawable.
     */
    private boolean checkedSet = false;
    private boolean checked = false;

    /**
     * Knob position from 0 (off, left) to 1 (on, right). SwitchAnimation moves it over time, and
     * initSwitch and onThemeChanged change colors only when it is exactly 0 or 1.
     */
    private float switchProgress = 0f;

    /**
     * Each constructor ends in initAttrs, which creates textPaint and descPaint; the color and
     * size setters need those paints to exist.
     */
    public ItemLineView(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public ItemLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public ItemLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    /**
     * The four-argument View constructor exists only from API 21 (Lollipop), which the annotation
     * declares.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ItemLineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttrs(context, attrs);
    }

    public void setOnItemListener(OnItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setIconDrawable(Drawable drawable) {
        iconDrawable = drawable;
        invalidate();
    }

    public void setArrowDrawable(Drawable drawable) {
        arrowDrawable = drawable;
        invalidate();
    }

    /**
     * Stores the color and pushes it into textPaint at once; onThemeChanged later overwrites
     * textPaint's color with the theme color.
     */
    public void setTextColor(@ColorInt int textColor) {
        this.textColor = textColor;
        textPaint.setColor(textColor);
        invalidate();
    }

    public void setDescColor(@ColorInt int descColor) {
        this.descColor = descColor;
        descPaint.setColor(descColor);
        invalidate();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        textPaint.setTextSize(this.textSize);
        invalidate();
    }

    public void setDescSize(int descSize) {
        this.descSize = descSize;
        descPaint.setTextSize(this.descSize);
        invalidate();
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
        invalidate();
    }

    public void setRedPoint(boolean redPoint) {
        this.hasRedPoint = redPoint;
        invalidate();
    }

    /**
     * Toggles the "NEW" badge, not the red dot. While the badge shows, the description also moves
     * left by the badge width plus a 10 dp gap.
     */
    public void setNewRedPointVisibility(boolean visibility) {
        this.showNewBadge = visibility;
        invalidate();
    }

    public void clearRedPoint() {
        this.showNewBadge = false;
        this.hasRedPoint = false;
        invalidate();
    }

    /**
     * Turns the row into a switch row: rightText is cleared so no description is drawn over the
     * switch, and checkedSet lets drawSwitch run. With animation the knob slides through
     * SwitchAnimation; without it, switchProgress jumps to 0 or 1 and the next draw picks the
     * matching style.
     */
    public void setChecked(boolean checked, boolean animation) {
        rightText = "";
        checkedSet = true;
        this.checked = checked;

        if (animation) {
            startAnimation(new SwitchAnimation());
        } else {
            switchProgress = this.checked ? 1.0f : 0.0f;
            invalidate();
        }
    }

    /**
     * When XML attributes exist, reads the two drawables, both colors, both sizes and both strings
     * from the ItemLineView styleable, falling back to a 16 sp title and 12 sp description. Rows
     * built in code get only the defaults. It then builds the two text paints and the fixed dp
     * sizes, so it has to run before any setter that touches a paint.
     */
    private void initAttrs(Context context, AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray attrs = context.obtainStyledAttributes(attributeSet, R.styleable.ItemLineView);
            // Entries are read by their position in R.styleable.ItemLineView, so these indices
            // must match the attribute order declared there.
            arrowDrawable = attrs.getDrawable(5);
            iconDrawable = attrs.getDrawable(4);

            textColor = attrs.getColor(6, getResources().getColor(R.color.color_common_text_primary));
            descColor = attrs.getColor(2, getResources().getColor(R.color.color_common_text_secondary));
            textSize = (int) attrs.getDimension(7, Util.spToPixel(getContext(), 16));
            descSize = (int) attrs.getDimension(3, Util.spToPixel(getContext(), 12));
            title = attrs.getString(0);
            rightText = attrs.getString(1);
            // Returns the TypedArray to the framework; it must not be read after this.
            attrs.recycle();
        } else {
            textColor = getResources().getColor(R.color.color_common_text_primary);
            // Without XML, the description color comes from a different resource than the XML
            // fallback above.
            descColor = getResources().getColor(R.color.theme_mefragment_item_text_desc_color);
            textSize = Util.spToPixel(getContext(), 16);
            descSize = Util.spToPixel(getContext(), 12);
        }


        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        // LEFT alignment makes the x passed to drawText the start of the title.
        textPaint.setTextAlign(Align.LEFT);

        descPaint = new Paint();
        descPaint.setAntiAlias(true);
        descPaint.setTextSize(descSize);
        descPaint.setColor(descColor);
        // RIGHT alignment makes the x passed to drawText the end of the description, which is how
        // drawRightText anchors it against the right side.
        descPaint.setTextAlign(Align.RIGHT);

        iconSize = Util.dipToPixel(getContext(), 17);
        arrowHeight = Util.dipToPixel(getContext(), 10);
        arrowWidth = Util.dipToPixel(getContext(), 6);
        switchWidth = Util.dipToPixel(getContext(), 38);
        switchHeight = Util.dipToPixel(getContext(), 20);
        titleBounds = new Rect();
        descBounds = new Rect();
        newBadgeBounds = new Rect();
        setOnClickListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Later steps paint over earlier ones. drawNewBadge must come before drawRightText, because it
     * fills newBadgeBounds and the description offset reads it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawIcon(canvas);
        drawArrow(canvas);
        drawSwitch(canvas);
        drawTitle(canvas);
        drawRedPoint(canvas);
        drawNewBadge(canvas);
        drawRightText(canvas);
    }

    /**
     * Centers the icon vertically in an iconSize square that starts at the left padding.
     */
    private void drawIcon(Canvas canvas) {
        if (iconDrawable != null) {
            iconDrawable.setBounds(getPaddingLeft(),
                    (getHeight() - iconSize) / 2,
                    getPaddingLeft() + iconSize,
                    (getHeight() + iconSize) / 2);
            iconDrawable.draw(canvas);
            titleBounds.left = getPaddingLeft() + iconSize + getIconSpace();
        } else {
            titleBounds.left = getPaddingLeft();
        }
    }

    private void drawArrow(Canvas canvas) {
        if (arrowDrawable != null) {
            arrowDrawable.setBounds(getMeasuredWidth() - getPaddingRight() - arrowWidth,
                    (getHeight() - arrowHeight) / 2,
                    getMeasuredWidth() - getPaddingRight(),
                    (getHeight() + arrowHeight) / 2);
            arrowDrawable.draw(canvas);
        }
    }

    /**
     * getTextBounds overwrites titleBounds, so its left starts at the glyph's own left offset, and
     * the padding, icon width and icon space are then added. With 30 px padding, a 51 px icon and
     * a 30 px space, the title starts about 111 px in; without an icon, both icon terms are 0.
     */
    private void drawTitle(Canvas canvas) {
        if (!TextUtils.isEmpty(title)) {
            textPaint.getTextBounds(title, 0, title.length(), titleBounds);
            titleBounds.left += getPaddingLeft() + getIconWidth() + getIconSpace();
            int verticalLineY = UiUtil.getVerticalBaseLineY(this, textPaint);
            canvas.drawText(title, titleBounds.left, verticalLineY, textPaint);
        }
    }

    /**
     * Because descPaint is right-aligned, startX is the description's right end. It is the width
     * minus the right padding, minus the arrow width and its 10 dp gap when a chevron exists,
     * minus the badge width and its 10 dp gap when the badge shows. With a 1080 px width, 30 px
     * padding, an 18 px arrow, a 30 px gap and no badge, that is 1080 - 30 - 18 - 30 = 1002.
     */
    private void drawRightText(Canvas canvas) {
        if (!TextUtils.isEmpty(rightText)) {
            descPaint.getTextBounds(rightText, 0, rightText.length(), descBounds);
            descBounds.left += getPaddingLeft() + getIconWidth() + getIconSpace() + getIconGap();
            int startX = getMeasuredWidth() - getPaddingRight() - getArrowSpaceOrZero() - getArrowSpace() - getNewBadgeTextWidth() - getNewBadgeGap();
            int verticalLineY = UiUtil.getVerticalBaseLineY(this, descPaint);
            canvas.drawText(rightText, startX, verticalLineY, descPaint);
        }
    }

    /**
     * Draws the track as a line switchWidth long at mid-height against the right padding, then a
     * square knob of side switchHeight. The knob's left edge slides by (switchWidth -
     * switchHeight) times switchProgress. With 114 px and 60 px the knob travels 54 px, so at
     * progress 0.5 it sits 27 px right of the track start.
     */
    private void drawSwitch(Canvas canvas) {
        if (checkedSet) {
            try {
                initSwitch();
                int startX = getMeasuredWidth() - getPaddingRight() - switchWidth;
                canvas.drawLine(startX,
                        getMeasuredHeight() / 2,
                        startX + switchWidth,
                        getMeasuredHeight() / 2,
                        switchPaint);

                int switchLeft = (int) (startX + (switchWidth - switchHeight) * switchProgress);
                switchDrawable.setBounds(switchLeft,
                        (getMeasuredHeight() - switchHeight) / 2,
                        switchLeft + switchHeight,
                        (getMeasuredHeight() + switchHeight) / 2);

                switchDrawable.draw(canvas);
            } catch (Throwable e) {
                LOG.E("ItemLineView", "drawSwitchButton", e);
            }
        }
    }

    /**
     * The dot is centered at the x just left of the chevron and its gap. The badge's right edge
     * uses the same x, and so does the description's end when no badge shows.
     */
    private void drawRedPoint(Canvas canvas) {
        if (hasRedPoint) {
            initRedPoint();
            int startX = getMeasuredWidth() - getPaddingRight() - getArrowSpace() - getArrowSpaceOrZero();
            canvas.drawCircle(startX, getMeasuredHeight() / 2, redPointRadius, redPointPaint);
        }
    }

    /**
     * Sizes the badge to the width of "NEW" measured with descPaint and right-aligns it before the
     * chevron. The text is then drawn centered in it with the 6 sp white newBadgePaint. The bounds
     * left in newBadgeBounds are what getNewBadgeTextWidth returns.
     */
    private void drawNewBadge(Canvas canvas) {
        if (showNewBadge) {
            initNewBadge();
            descPaint.getTextBounds("NEW", 0, "NEW".length(), newBadgeBounds);
            int right = getMeasuredWidth() - getPaddingRight() - getArrowSpaceOrZero() - getArrowSpace();
            int left = right - newBadgeBounds.width();
            newBadgeDrawable.setBounds(left,
                    (getHeight() - newBadgeHeight) / 2,
                    right,
                    (getMeasuredHeight() + newBadgeHeight) / 2);
            newBadgeDrawable.draw(canvas);
            int lineY = UiUtil.getVerticalBaseLineY(this, newBadgePaint);
            canvas.drawText("NEW", (left + right) / 2, lineY, newBadgePaint);
        }
    }


    /**
     * Forwards the click to OnItemListener.onClick with this row; nothing happens when no listener
     * is set.
     */
    @Override
    public void onClick(View v) {
        if (itemListener != null) {
            itemListener.onClick(this);
        }
    }

    /**
     * Creates switchPaint once, then swaps the knob drawable and track color only when
     * switchProgress is exactly 0 or 1; between those values the previous style stays. The on
     * state takes its drawable and color from ThemeManager and gives the knob a 1.5 dp stroke in
     * that color.
     */
    private void initSwitch() {

        if (switchPaint == null) {
            int strokeWidth = Util.dipToPixel(getContext(), 1.5f);
            switchPaint = new Paint();
            switchPaint.setAntiAlias(true);
            switchPaint.setStrokeWidth(strokeWidth);
        }

        if (switchProgress == 0f) {
            switchDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.item_line_view_unswitched_shape);
            switchPaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));
        } else if (switchProgress == 1.0f) {
            switchDrawable = (GradientDrawable) ThemeManager.getInstance().getDrawable(R.drawable.item_line_view_switched_shape);
            int color = ThemeManager.getInstance().getColor(R.color.theme_red_font_color);
            switchPaint.setColor(color);
            switchDrawable.setStroke(Util.dipToPixel(getContext(), 1.5f), color);
        }

    }

    /**
     * The accent color is read only when the paint is first made, so later theme changes leave the
     * dot color as it was.
     */
    private void initRedPoint() {
        if (redPointPaint == null) {
            redPointPaint = new Paint();
            redPointPaint.setAntiAlias(true);
            redPointPaint.setColor(ThemeManager.getInstance().getColor(R.color.color_common_text_accent));
            redPointRadius = Util.dipToPixel(getContext(), 3.5f);
        }
    }

    private void initNewBadge() {
        if (newBadgePaint == null) {
            newBadgePaint = new Paint();
            newBadgePaint.setAntiAlias(true);
            newBadgePaint.setColor(getResources().getColor(R.color.white));
            newBadgePaint.setTextSize(Util.spToPixel(getContext(), 6));
            newBadgePaint.setTextAlign(Align.CENTER);
            newBadgeDrawable = getResources().getDrawable(R.drawable.bg_shape_red);
            newBadgeHeight = Util.dipToPixel(getContext(), 10);
        }
    }

    private int getIconGap() {
        return getIconSpace();
    }

    /**
     * 10 dp between icon and title, or 0 when there is no icon; getIconGap returns the same value.
     */
    private int getIconSpace() {
        return iconDrawable == null ? 0 : Util.dipToPixel(getContext(), 10);
    }

    private int getArrowSpace() {
        return arrowDrawable == null ? 0 : Util.dipToPixel(getContext(), 10);
    }

    /**
     * Both badge helpers return 0 unless the badge shows; the width is whatever the last
     * drawNewBadge measured.
     */
    private int getNewBadgeGap() {
        if (showNewBadge) {
            return Util.dipToPixel(getContext(), 10);
        }
        return 0;
    }

    private int getNewBadgeTextWidth() {
        if (!showNewBadge) {
            return 0;
        }
        return newBadgeBounds.width();
    }

    /**
     * Returns the chevron width arrowWidth, or 0 with no chevron; getArrowSpace returns the 10 dp
     * gap beside it, and right-side items subtract both.
     */
    private int getArrowSpaceOrZero() {
        return arrowDrawable == null ? 0 : arrowWidth;
    }

    private int getIconWidth() {
        return iconDrawable == null ? 0 : iconSize;
    }

    /**
     * Recolors the switch track only when the switch was already built and sits at 0 or 1. It then
     * sets both text paints from the theme, replacing any color given through setTextColor or
     * setDescColor. initSwitch reloads the knob drawable on every switch draw at 0 or 1, so the
     * invalidate below refreshes it too.
     */
    @Override
    public void onThemeChanged(boolean isChangeDay) {
        int color = ThemeManager.getInstance().getColor(R.color.theme_red_font_color);
        GradientDrawable drawable = (GradientDrawable) getResources().getDrawable(R.drawable.item_line_view_switched_shape);
        drawable.setStroke(Util.dipToPixel(getContext(), 1.5f), color);

        if (switchPaint != null && switchDrawable != null) {
            if (switchProgress == 0f) {
                switchPaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));
            } else if (switchProgress == 1.0f) {
                switchPaint.setColor(color);
            }
        }

        descPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_mefragment_item_text_desc_color));// 右侧描述文字颜色
        textPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_mefragment_item_text_color));// 正文字颜色

        invalidate();

    }

    /**
     * Runs for 150 ms and keeps its final state. It moves switchProgress from 0 to 1 when checked
     * is true and from 1 to 0 otherwise, redrawing each frame.
     */
    private class SwitchAnimation extends Animation {

        public SwitchAnimation() {
            setDuration(150);
            setFillAfter(true);
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            if (checked) {
                switchProgress = interpolatedTime;
            } else {
                switchProgress = 1 - interpolatedTime;
            }

            // The end values come only at interpolatedTime 0 or 1. The drawable is swapped here so
            // the final frame is drawn in the new style; the paint is made here when the row was
            // not drawn yet.
            initSwitch();
            if (switchProgress == 0f) {
                switchPaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));
                switchDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.item_line_view_unswitched_shape);
            } else if (switchProgress == 1.0f) {
                switchDrawable = (GradientDrawable) ThemeManager.getInstance().getDrawable(R.drawable.item_line_view_switched_shape);
                int color = ThemeManager.getInstance().getColor(R.color.theme_red_font_color);
                switchPaint.setColor(color);
                switchDrawable.setStroke(Util.dipToPixel(getContext(), 1.5f), color);
            }

            invalidate();
        }
    }

    /**
     * onClick receives this row as itemLineView.
     */
    public interface OnItemListener {

        public void onClick(View itemLineView);

        public void onCheckedChanged(View itemLineView, boolean checked);

    }
}
