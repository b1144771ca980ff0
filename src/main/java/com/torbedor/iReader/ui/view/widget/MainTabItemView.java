/*
 * Draws one bottom-tab cell: an icon centered above a text label, an optional red dot, and a
 * selection animation. setSelected starts TabAnimation, which writes progress from 0 to 1 and
 * invalidates. onDraw uses progress to hide the normal icon and fade in the selected one, and
 * drawTabAnimation grows an extra drawable over the icon in a shape chosen by tabType 0 to 3.
 * setTopIconResId supplies the icons and setBottomText the label, and both are needed before
 * anything draws. onThemeChanged reloads icons, overlay and colors from ThemeManager.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

public class MainTabItemView extends View implements OnThemeChangedListener {

    /**
     * Label under the icon; onDraw draws nothing while it is null.
     */
    private String bottomText;
	private Paint textPaint = new Paint();
	private Paint dotPaint = new Paint();
	/**
	 * Index 0 holds the normal icon and index 1 the selected one; tabColors uses the same order
	 * for the label and tint.
	 */
	private Drawable[] tabIcons = new Drawable[2];
	/**
	 * Overlay drawable animated by drawTabAnimation; loadTabIcon leaves it null for tabType values
	 * outside 0 to 3.
	 */
	private Drawable tabDrawable;
	private Rect textBounds = new Rect();
	private Rect iconBounds = new Rect();
	private int[] tabColors = new int[2];
	private Rect clipBounds = new Rect();
	private Rect hitBounds = new Rect();
	/**
	 * Returned by isSelected and used to pick the icon and label color; it changes at once while
	 * progress animates.
	 */
	private boolean selected;
	private TabAnimation selectAnimation;
	/**
	 * Animation position from 0 to 1, written by TabAnimation and reset to 0 on deselect; at 0
	 * only the normal icon draws.
	 */
	private float progress = 0;
	private int iconSize;
	private boolean redPointShown;
    private int tabType;
    private Paint tintPaint;

    /**
     * Field initializers run after super(context) has returned, so getContext is already usable
     * here and in the size fields further down.
     */
    private int gapSmall = Util.dipToPixel(getContext(), 3);
    private int normalIconRes;
    private int selectedIconRes;

    public MainTabItemView(Context context, int tabType) {
		super(context);
        this.tabType = tabType;
		initViews();
	}

    private void initViews() {
        setClickable(true);
		tabColors[0] = ThemeManager.getInstance().getColor(R.color.color_80FFFFFF);
        // Wood skins color the selected label with theme_color_font; other skins use
        // theme_color_tab_select.
        tabColors[1] = ThemeManager.getInstance().getColor(ThemeManager.getInstance().getBoolean(R.bool.is_wood) ? R.color.theme_color_font : R.color.theme_color_tab_select);

        textPaint.setTextSize(Util.dipToPixel2(getContext(), 11));
		textPaint.setAntiAlias(true);
		dotPaint.setColor(getResources().getColor(R.color.white));
		dotPaint.setAntiAlias(true);
        iconSize = Util.dipToPixel2(getContext(), 24);

        tintPaint = new Paint();
        tintPaint.setColor(tabColors[0]);

        loadTabIcon();
    }

    /**
     * Picks the bookshelf, online, discover or mine overlay drawable by tabType.
     */
    private void loadTabIcon() {
        switch (tabType) {
            case 0:
                tabDrawable = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_bookshelf_icon);
                break;
            case 1:
                tabDrawable = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_online_icon);
                break;
            case 2:
                tabDrawable = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_discover_icon);
                break;
            case 3:
                tabDrawable = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_mine_icon);
                break;
        }
    }

	/**
	 * Selecting clears any running animation and restarts the single reused selectAnimation from
	 * the start. Deselecting stops it and sets progress to 0, so only the normal icon draws.
	 */
	@Override
	public void setSelected(boolean sel) {
		if (sel) {
			if (selectAnimation == null) {
				selectAnimation = new TabAnimation();
			}
			clearAnimation();
            if (tabType == 0) {
                selectAnimation.setDuration(700);// 书架动画时间稍长
            } else {
                selectAnimation.setDuration(500);
            }
			startAnimation(selectAnimation);

		} else {
			clearAnimation();
			progress = 0;
		}
		selected = sel;
		invalidate();
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

    /**
     * Keeps the IDs so onThemeChanged can reload them. Both icons are tinted with tabColors via
     * SRC_ATOP, except on wood skins, where the artwork keeps its own colors.
     */
    public void setTopIconResId(int iconIdNormal, int iconIdSelect) {
        this.normalIconRes = iconIdNormal;
        this.selectedIconRes = iconIdSelect;

        tabIcons[0] = ThemeManager.getInstance().getDrawable(iconIdNormal);
        tabIcons[1] = ThemeManager.getInstance().getDrawable(iconIdSelect);
        if (!ThemeManager.getInstance().getBoolean(R.bool.is_wood)) {// 木头皮肤不换色
            tabIcons[0].setColorFilter(tabColors[0], PorterDuff.Mode.SRC_ATOP);
            tabIcons[1].setColorFilter(tabColors[1], PorterDuff.Mode.SRC_ATOP);
        }
        invalidate();
    }

    public void setBottomText(String text) {
        this.bottomText = text;
		invalidate();
	}

	public void setRedPointShow(boolean bShow) {
		redPointShown = bShow;
		invalidate();
	}

	public boolean isRedPointShown() {
		return redPointShown;
	}

	/**
	 * Returns early when the state does not change, so repeated touch events cause no redraw.
	 */
	@Override
	public void setPressed(boolean pressed) {
		if (isPressed() == pressed) {
			return;
		}
		super.setPressed(pressed);
		invalidate();
	}

	/**
	 * Nothing is drawn until bottomText is set. From then on both tabIcons entries are read, so
	 * setTopIconResId must have run.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (tabIcons.length == 0 || bottomText == null) {
			return;
		}

		int textColor = tabColors[selected ? 1 : 0];
		Drawable icon = tabIcons[selected ? 1 : 0];

		textPaint.getTextBounds(bottomText, 0, bottomText.length(), textBounds);
        iconBounds.left = (getWidth() - iconSize) / 2;
        // Centers the icon-plus-label block vertically. With height 150, iconSize 72, label height
        // 30 and gapSmall 9, top = (150 - 72 - 30 - 9) / 2 = 19 by integer division, so the icon
        // spans 19 to 91.
        iconBounds.top = (getHeight() - iconSize - textBounds.height() - gapSmall) / 2;
        iconBounds.right = (getWidth() - iconSize) / 2 + iconSize;
        iconBounds.bottom = iconBounds.top + iconSize;

		// The normal icon shows at full alpha only while progress is below 0.3; after that, the
		// selected icon alone covers it.
		if (progress < 0.3f) {
			Drawable tab = tabIcons[0];
			tab.setBounds(iconBounds);
			tab.setAlpha(255);
			tab.draw(canvas);
		}

		// Fade-in of the selected icon: tab type 2 reaches full alpha at progress 0.3, the others
		// at 0.6. For type 0 at progress 0.3, alpha = (int)(255 * 0.3 / 0.6) = 127, and past the
		// threshold it stays 255.
		int alpha = 255;
		switch (tabType) {
		case 2:
			if (progress <= 0.3f) {
				alpha = (int) (255 * progress / 0.3f);
			}
			break;
		default:
			if (progress <= 0.6f) {
				alpha = (int) (255 * progress / 0.6f);
			}
			break;
		}

		// The alpha stays set on the drawable, which is why the normal icon is set back to 255
		// each time it draws.
		icon.setAlpha(alpha > 255 ? 255 : alpha);
		if (progress > 0) {
			icon.setBounds(iconBounds);
			icon.draw(canvas);
		}

		drawTabAnimation(canvas);

		// draw bottom text
        textBounds.left = (getWidth() - textBounds.width()) / 2;
        // ascent is negative, so subtracting it puts the baseline one ascent below
        // iconBounds.bottom + gapSmall, and the glyph tops land just under the gap.
        textBounds.top = (int) (iconBounds.bottom + gapSmall - textPaint.ascent());
        textPaint.setColor(textColor);
        canvas.drawText(bottomText, textBounds.left, textBounds.top, textPaint);

		// draw red point
		if (redPointShown) {
            // The dot is centered on the icon's top-right corner with radius gapSmall.
            canvas.drawCircle(iconBounds.right, iconBounds.top, gapSmall, dotPaint);
		}
	}

    /**
     * Fixed pixel offsets for the overlay shapes in drawTabAnimation, converted from dp once when
     * the view is built.
     */
    private int gapList = Util.dipToPixel(getContext(), 6);
    private int iconWH = Util.dipToPixel(getContext(), 7);
    private int leftBase = Util.dipToPixel(getContext(), 16);
    private int maxGap = Util.dipToPixel(getContext(), 8);
    private int gapMax = Util.dipToPixel(getContext(), 11);
    private int gapHeight = Util.dipToPixel(getContext(), 14);
    private int textHeight = Util.dipToPixel(getContext(), 10.3f);
    private int base = Util.dipToPixel(getContext(), 2.7f);
    private int xSmall = Util.dipToPixel(getContext(), 3.7f);
    private int leftStart = Util.dipToPixel(getContext(), 4.3f);
    private int rightStart = Util.dipToPixel(getContext(), 4.7f);
    private int bottomStart = Util.dipToPixel(getContext(), 5.7f);
    private int subIconWH = Util.dipToPixel(getContext(), 4.0f);
    private int baseline = Util.dipToPixel(getContext(), 22.3f);

	/**
	 * Maps progress into each tab type's own window and sizes tabDrawable by it. Fractions below 0
	 * are not clamped, so each draw is guarded by a check above 0.
	 */
	private void drawTabAnimation(Canvas canvas) {
		switch (tabType) {
            case 0:
                // Type 0 grows two bars left to right: the first over progress 0.28 to 0.72, the
                // second over 0.56 to 1.0. At progress 0.5 the first is (0.5 - 0.28) / 0.44 = 0.5
                // of maxGap wide, and the second, still negative, is skipped.
                float leftProgress = (progress - 0.28f) / 0.44f;
                float rightProgress = (progress - 0.56f) / 0.44f;

                if (leftProgress > 1) {
                    leftProgress = 1;
                }

                if (rightProgress > 1) {
                    rightProgress = 1;
                }

                Rect bounds = new Rect();
                bounds.left = iconBounds.left + gapSmall;
                bounds.top = iconBounds.top + gapList;
                bounds.right = (int) (bounds.left + maxGap * leftProgress);
                bounds.bottom = bounds.top + gapSmall;

                if (leftProgress > 0) {
                    tabDrawable.setBounds(bounds);
                    tabDrawable.draw(canvas);
                }

                bounds.right = (int) (bounds.left + maxGap * rightProgress);
                // The second bar reuses the same Rect, moved xSmall below the first.
                bounds.top += xSmall;
                bounds.bottom = bounds.top + gapSmall;

                if (rightProgress > 0) {
                    tabDrawable.setBounds(bounds);
                    tabDrawable.draw(canvas);
                }
                break;
            case 1:
                // Type 1 grows a bar maxGap wide downward from iconBounds.top + base over progress
                // 0.4 to 1.0, ending gapMax tall.
                float currentProgress = (progress - 0.4f) / 0.6f;
                Rect currentBounds = new Rect();
                currentBounds.left = iconBounds.left + leftStart;
                currentBounds.right = currentBounds.left + maxGap;
                currentBounds.top = iconBounds.top + base;
                currentBounds.bottom = (int) (currentBounds.top + gapMax * currentProgress);
                if (currentProgress > 0) {
                    tabDrawable.setBounds(currentBounds);
                    tabDrawable.draw(canvas);
                }
                break;
            case 2:

                // Type 2 runs in two phases with a fixed bottom. From 0.3 to 0.6 the top drops
                // from subIconWH + textHeight above the bottom to subIconWH above it, then from
                // 0.6 to 1.0 it rises back. At progress 0.45, cp = 0.5 and the top sits subIconWH
                // + textHeight / 2 above the bottom.
                if (progress > 0.3f && progress <= 0.6f) {
                    float cp = (progress - 0.3f) / 0.3f;
                    Rect tr = new Rect();
                    tr.left = iconBounds.left + leftBase;
                    tr.right = tr.left + iconWH;
                    tr.bottom = iconBounds.top + baseline;
                    tr.top = (int) ((tr.bottom - subIconWH - textHeight * (1 - cp)));

                    if (cp > 0) {
                        tabDrawable.setBounds(tr);
                        tabDrawable.draw(canvas);
                    }
                }

                if (progress > 0.6f) {
                    float cp = (progress - 0.6f) / 0.4f;
                    Rect tr = new Rect();
                    tr.left = iconBounds.left + leftBase;
                    tr.right = tr.left + iconWH;
                    tr.bottom = iconBounds.top + baseline;
                    tr.top = (int) (tr.bottom - subIconWH - textHeight * (cp));

                    if (cp > 0) {
                        tabDrawable.setBounds(tr);
                        tabDrawable.draw(canvas);
                    }
                }
                break;
            case 3:
                // Type 3 keeps the bottom fixed at bottomStart above the icon bottom and raises
                // the top by gapHeight over progress 0.4 to 1.0, ending at iconBounds.top +
                // leftStart.
                currentProgress = (progress - 0.4f) / 0.6f;
                currentBounds = new Rect();
                currentBounds.left = iconBounds.left + rightStart;
                currentBounds.top = (int) (iconBounds.top + leftStart + gapHeight * (1 - currentProgress));
                currentBounds.right = currentBounds.left + gapHeight;
                currentBounds.bottom = iconBounds.bottom - bottomStart;
                if (currentProgress > 0) {
                    tabDrawable.setBounds(currentBounds);
                    tabDrawable.draw(canvas);
                }
                break;
            default:
                break;
        }
	}

    /**
     * Reloads both icons from the resource IDs stored by setTopIconResId, reloads the overlay and
     * rereads both colors. The tint is then reapplied unless the skin is wood.
     */
    @Override
    public void onThemeChanged(boolean isChangeDay) {
        boolean isWood = ThemeManager.getInstance().getBoolean(R.bool.is_wood);

        tabIcons[0] = ThemeManager.getInstance().getDrawable(normalIconRes);
        tabIcons[1] = ThemeManager.getInstance().getDrawable(selectedIconRes);
        loadTabIcon();
        tabColors[0] = ThemeManager.getInstance().getColor(R.color.color_80FFFFFF);
        tabColors[1] = ThemeManager.getInstance().getColor(isWood ? R.color.theme_color_font : R.color.theme_color_tab_select);
        if (!isWood) {// 木头皮肤不换色
            tabIcons[0].setColorFilter(tabColors[0], PorterDuff.Mode.SRC_ATOP);
            tabIcons[1].setColorFilter(tabColors[1], PorterDuff.Mode.SRC_ATOP);
        }
        invalidate();
    }

    /**
     * Each frame copies interpolatedTime into progress and invalidates, leaving the drawing to
     * onDraw; no Transformation is applied to the view.
     */
    private class TabAnimation extends Animation {

        /**
         * Sets the duration when the view initialises the animation: 800 ms for tab type 2, 500 ms
         * for the rest.
         */
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            if (tabType == 2) {
                setDuration(800);
            } else {
                setDuration(500);
            }
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            progress = interpolatedTime;
            invalidate();
        }
    }
}
