/*
 * Draws its own bars instead of an image. onMeasure sizes the view to three bars and two gaps plus
 * padding, and onDraw centers that group and draws each bar as a rectangle with the shared paint.
 * setViewCustom changes the sizes and asks for a new layout and draw, and setAnimColor repaints
 * with a new color. The theme callback calls setAnimColor only while theme following is on.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.vellelor.iReader.dj.zhdu.R;

/**
 * The audio "now playing" entry: three vertical bars of different heights. The bar color is set
 * with {@link #setAnimColor(int)} and tinted by the view's color filter; when it follows the theme
 * ({@link #setApplyTheme(boolean)}), it takes the theme's image color on a theme change.
 */
public class PlayTrendsView extends ImageView implements OnThemeChangedListener {

    /** Told when the audio entry is shown and when it is clicked. */
    public interface AudioShowClickListener {
        void onShow();

        void onClick();
    }

    /** An {@link AudioShowClickListener}. */
    public interface AudioShowListener extends AudioShowClickListener {
    }

    /** An {@link AudioShowClickListener} (the comic reader's menu takes this name). */
    public interface OnAudioShowClickListener extends AudioShowClickListener {
    }

    /**
     * Height of each bar as a fraction of barLength, left to right; with a 28 px length the bars
     * are 15.4, 28 and 21 px tall.
     */
    private static final float[] BAR_HEIGHTS = {0.55f, 1f, 0.75f};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean applyTheme = true;
    private int barLength;
    private int barSpacing;
    private int barWidth;

    public PlayTrendsView(Context context) {
        this(context, null);
    }

    public PlayTrendsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Gray until setAnimColor or a theme change sets another color.
        paint.setColor(0xFF666666);
        barLength = dp(14);
        barSpacing = dp(3);
        barWidth = dp(3);
    }

    /** Bar length (the tallest bar), space between bars and bar width, in pixels. */
    public void setViewCustom(int length, int spacing, int width) {
        barLength = length;
        barSpacing = spacing;
        barWidth = width;
        requestLayout();
        invalidate();
    }

    /** The usual padding of the entry: 10dp on every side. */
    public void setDefaultPadding() {
        int padding = dp(10);
        setPadding(padding, padding, padding, padding);
    }

    /** Whether a theme change recolors the bars. */
    public void setApplyTheme(boolean applyTheme) {
        this.applyTheme = applyTheme;
    }

    public void setAnimColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    public void onThemeChanged(boolean isChangeDay) {
        if (applyTheme) {
            setAnimColor(ThemeManager.getInstance().getColor(R.color.theme_image_color));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With the default sizes this is 3×3dp + 2×3dp = 15dp wide and 14dp tall, or 35dp by 34dp
        // after setDefaultPadding. resolveSize then fits it to the parent's spec.
        int width = getPaddingLeft() + getPaddingRight() + BAR_HEIGHTS.length * barWidth
                + (BAR_HEIGHTS.length - 1) * barSpacing;
        int height = getPaddingTop() + getPaddingBottom() + barLength;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Copying the view's color filter to the paint on each draw is what lets setColorFilter
        // tint the bars; the paint would otherwise ignore it.
        paint.setColorFilter(getColorFilter());
        int contentWidth = BAR_HEIGHTS.length * barWidth + (BAR_HEIGHTS.length - 1) * barSpacing;
        int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2;
        // All bars share one bottom line: the lower edge of a barLength-tall box centered between
        // the paddings, so they grow upward from there.
        int bottom = getHeight() - getPaddingBottom() - (getHeight() - getPaddingTop() - getPaddingBottom() - barLength) / 2;
        for (float h : BAR_HEIGHTS) {
            canvas.drawRect(left, bottom - barLength * h, left + barWidth, bottom, paint);
            left += barWidth + barSpacing;
        }
    }

    private int dp(float value) {
        // Rounds to the nearest pixel; for example, 14dp at density 2.75 is 38.5 + 0.5 = 39 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
