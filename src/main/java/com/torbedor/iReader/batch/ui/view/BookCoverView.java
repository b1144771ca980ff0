/*
 * Draws a book cover as a stack of layers on one canvas: a background shadow drawable, a default
 * placeholder bitmap, the loaded cover, a radial gradient, a bottom gradient, a rank badge, a text
 * tag or voice icon, a right shadow strip and a bottom line. onMeasure derives the height from the
 * width by fixed ratios. layoutRects turns the view size and the shadow flags into the rectangles
 * that every draw step reads, so a flag or inset change must be followed by a relayout or a
 * layoutRects call before the next draw. A fade animation cross-fades the default bitmap into the
 * cover by driving the alpha of both paints through setFadeAlpha.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

public class BookCoverView extends CoverView {

    public static final int MODE_NORMAL = 0;
    public static final int MODE_SQUARE = 1;
    public static final int MODE_VOICE = 2;
    private static final int ANIMATION_DURATION = 500;

    /**
     * Pixel sizes are converted from dp once, at class load, using the application context rather
     * than the view's context.
     */
    private static int RIGHT_SHADOW_WIDTH = Util.dipToPixel(PluginRely.getAppContext(), 1.3f);
    private static int BOTTOM_LINE_HEIGHT = Util.dipToPixel(PluginRely.getAppContext(), 0.2f);
    private static int TAG_PADDING_VERTICAL = Util.dipToPixel(PluginRely.getAppContext(), 1);
    private static int TAG_PADDING_HORIZONTAL = Util.dipToPixel(PluginRely.getAppContext(), 3);
    private static int TAG_MARGIN = Util.dipToPixel(PluginRely.getAppContext(), 4);
    private static int VOICE_ICON_SIZE = Util.dipToPixel(PluginRely.getAppContext(), 20);

    /**
     * Margins between the view edge and the cover, leaving room for the background shadow
     * drawable; they apply only while backgroundDrawable is non-null.
     */
    private static int SHADOW_RIGHT = PluginRely.getAppContext().getResources().getDimensionPixelSize(R.dimen.item_book_shadow_r);
    private static int SHADOW_HORIZONTAL = PluginRely.getAppContext().getResources().getDimensionPixelSize(R.dimen.item_book_shadow_lr);
    private static int SHADOW_TOP = PluginRely.getAppContext().getResources().getDimensionPixelSize(R.dimen.item_book_shadow_top);
    private static int SHADOW_BOTTOM = PluginRely.getAppContext().getResources().getDimensionPixelSize(R.dimen.item_book_shadow_bottom);

    private boolean hasLeftShadow;//封面左阴影
    private boolean hasRightShadow;
    //是否有书籍底部阴影渐变，该渐变覆盖在封面上
    private boolean hasBottomGradient;
    //是否绘制书籍底部的分割线
    private boolean hasBottomLine;
    //该展示是否有梯度渐变，梯度渐变覆盖在封面之上
    private boolean hasGradient = true;

    //书籍封面Bitmap
    private Bitmap coverBitmap;
    //默认封面的Bitmap
    protected Bitmap defaultBitmap;
    //左侧阴影图
    private Bitmap leftShadowBitmap;
    //标签背景
    private Drawable tagDrawable;
    //听书图标
    private Drawable voiceDrawable;
    //排名图标
    private Drawable rankDrawable;
    //封面画笔
    private Paint coverPaint;
    //正方形模式 or 有声书模式
    private int mode = MODE_NORMAL;
    private Resources resources;
    /**
     * When true and mode is MODE_VOICE or MODE_SQUARE, the voice icon replaces the text tag.
     */
    private boolean voiceEnabled = true;
    private boolean singleBook = false;
    /**
     * Controls whether SHADOW_RIGHT is reserved on the right and which width-to-height ratio
     * onMeasure uses (920 when true, 860 when false).
     */
    private boolean insetEnabled = true;
    /**
     * Set and cleared only by the FadeAnimation listener; onDetachedFromWindow reads it.
     */
    private boolean animating = false;

    public BookCoverView(Context context) {
        this(context, null);
    }

    public BookCoverView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookCoverView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public void setNeedVoice(boolean voiceEnabled) {
        this.voiceEnabled = voiceEnabled;
        invalidate();
    }

    private void initPaints() {
        resources = getResources();
        coverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        defaultCoverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bottomGradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bottomLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tagPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tagPaint.setTextSize(Util.dipToPixel(getContext(), 10));
        tagPaint.setColor(resources.getColor(R.color.item_book_tv_tag_operation_color));

        // Rounded tag background with a zero-width stroke, so only the fill colour shows.
        tagDrawable = createRoundedBackground(0,resources.getColor(R.color.transparent),resources.getDimensionPixelSize(R.dimen.round_corner_radius_2),Color.parseColor("#CCE8554D"));

        // If the resource yields null, defaultBitmap stays null and drawDefaultCover draws nothing
        // for it.
        BitmapDrawable drawableDefault = (BitmapDrawable) getResources().getDrawable(R.drawable.cover_default);
        if (drawableDefault != null) {
            defaultBitmap = drawableDefault.getBitmap();
        }
        BitmapDrawable drawableLeft = (BitmapDrawable) getResources().getDrawable(R.drawable.book_left_shadow);
        if (drawableLeft != null) {
            leftShadowBitmap = drawableLeft.getBitmap();
        }
        backgroundDrawable = getResources().getDrawable(R.drawable.base_shadow_bg);

        voiceDrawable = getResources().getDrawable(R.drawable.cover_voice);

        bottomLinePaint.setColor(resources.getColor(R.color.color_book_bottom_line));
        bottomGradientPaint.setColor(resources.getColor(R.color.color_book_bottom_shadow));

        // The rectangles are allocated once here and refilled by layoutRects and the draw methods,
        // so drawing allocates no new rectangles.
        contentRect = new Rect();
        coverRect = new RectF();
        defaultCoverRect = new RectF();
        rightShadowRect = new RectF();
        leftShadowRect = new RectF();
        bottomGradientRect = new RectF();
        bottomLineRect = new RectF();
        tagRect = new Rect();
        rankRect = new Rect();

        gradientStartColor = resources.getColor(R.color.item_book_cover_gradient_start_color);
        gradientEndColor = resources.getColor(R.color.item_book_cover_gradient_end_color);

        rankWidth = getResources().getDimensionPixelSize(R.dimen.item_book_horizontal_iv_rank_width);
        rankHeight = getResources().getDimensionPixelSize(R.dimen.item_book_horizontal_iv_rank_height);
        rankMarginRight = getResources().getDimensionPixelSize(R.dimen.item_book_horizontal_iv_rank_right_margin);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The height is derived from the width when the parent does not fix the height, or always
        // in square mode; otherwise the exact height is kept.
        if ((heightMode != MeasureSpec.EXACTLY || mode == MODE_SQUARE)) {
            if (singleBook) {
                // A single book uses the 970:1240 ratio, and square mode has no effect in this
                // branch; for example, width 485 gives height 620.
                height = width * 1240 / 970;
            } else {
                if (hasBottomGradient) {
                    // Integer math runs left to right; for example, width 230 with the inset gives
                    // 230*4/5 = 184, then 184*1240/920 = 248.
                    height = width * 4 / 5 * 1240 / (insetEnabled ? 920 : 860);
                } else {
                    height = width * 1240 / (insetEnabled ? 920 : 860);
                }
                // Square mode overrides the ratio just computed, but only for non-single books.
                if (mode == MODE_SQUARE) {
                    height = width;
                }
            }
        }

        setMeasuredDimension(width, height);
    }

    public void setIsSingleBook(boolean singleBook) {
        this.singleBook = singleBook;
        // This calls super.requestLayout because this class's own requestLayout does nothing.
        super.requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The rectangles are rebuilt on every layout pass from the final size.
        layoutRects(getWidth(), getHeight());
    }

    public void setInsetEnabled(boolean enabled) {
        insetEnabled = enabled;
        super.requestLayout();
    }

    /**
     * Changes the inset without asking for layout; the new value is used at the next measure or
     * layout that happens for another reason.
     */
    public void setInsetEnabledSilently(boolean enabled) {
        insetEnabled = enabled;
    }

    private void layoutRects(int width, int height) {
        contentRect.set(0, 0, width, height);
        //先计算封面区域
        if (backgroundDrawable != null) {
            // The cover is inset by the shadow margins, and the right margin is dropped when the
            // inset is disabled.
            coverRect.set(contentRect.left + SHADOW_HORIZONTAL, contentRect.top + SHADOW_TOP,
                    contentRect.right - (insetEnabled ? SHADOW_RIGHT : 0), contentRect.bottom - SHADOW_BOTTOM);
        } else {
            coverRect.set(contentRect);
        }

        // With a right shadow the cover narrows by RIGHT_SHADOW_WIDTH; rightShadowRect below is
        // then placed along the new right edge.
        if (hasRightShadow) {
            coverRect.right -= RIGHT_SHADOW_WIDTH;
        }
        //阴影渐变区域
        if (hasBottomGradient) {
            // The top of the gradient band is taken from the bottom coordinate, not the height;
            // for example, bottom 190 gives a band from 160 to 190.
            bottomGradientRect.set(coverRect.left, coverRect.bottom * 16 / 19f, coverRect.right, coverRect.bottom);
        }
        if (hasLeftShadow) {
            // The left shadow bitmap is stretched over the leftmost tenth of the cover's width.
            leftShadowRect.set(coverRect.left, coverRect.top, coverRect.left + coverRect.width() / 10f, coverRect.bottom);
        }

        if (hasRightShadow) {
            rightShadowRect.set(coverRect.right - RIGHT_SHADOW_WIDTH, coverRect.top, coverRect.right, coverRect.bottom);
        }

        if (hasBottomLine) {
            bottomLineRect.set(coverRect.left, coverRect.bottom - BOTTOM_LINE_HEIGHT, coverRect.right, coverRect.bottom);
        }

        // The placeholder is centred in the cover and scaled by 15/23 and 20/31; for example, a
        // 230x310 cover gives a 150x200 placeholder.
        int defaultWidth = (int) (coverRect.width() * 15 / 23f);
        int defaultHeight = (int) (coverRect.height() * 20 / 31f);
        defaultCoverRect.set(coverRect.centerX() - defaultWidth / 2, coverRect.centerY() - defaultHeight / 2, coverRect.centerX() + defaultWidth / 2, coverRect.centerY() + defaultHeight / 2);
        // Both centre coordinates are scaled from the cover width, not its height.
        gradientCenterX = coverRect.width() * 0.3f;
        gradientCenterY = coverRect.width() * 0.275f;
        // The radius is the distance from the gradient centre to the point (cover width, cover
        // height); for example, a 200x260 cover gives centre (60, 55) and radius sqrt(140² + 205²)
        // ≈ 248.
        gradientRadius = (float) Math.sqrt((coverRect.width() - gradientCenterX) * (coverRect.width() - gradientCenterX) + (coverRect.height() - gradientCenterY) * (coverRect.height() - gradientCenterY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Later layers paint over earlier ones, so this order sets the stacking: background first
        // and bottom line last.
        drawBackground(canvas);

        drawDefaultCover(canvas);

        drawCover(canvas);

        drawGradient(canvas);

        drawBottomGradient(canvas);

        drawRank(canvas);

        drawTag(canvas);

        drawPlaceholder(canvas);

        drawRightShadow(canvas);

        drawBottomLine(canvas);
    }

    private void drawBackground(Canvas canvas) {
        if (backgroundDrawable != null) {
            // The background spans the whole view, including the shadow margins around coverRect.
            backgroundDrawable.setBounds(contentRect);
            backgroundDrawable.draw(canvas);
        }
    }

    @Override
    public void setBackground(Drawable drawable) {
        backgroundDrawable = drawable;
        invalidate();
    }

    private void drawDefaultCover(Canvas canvas) {
        // && binds tighter than ||: the placeholder is drawn when there is no cover, or under a
        // cover that is still fading in (alpha below 1) while the gradient is on.
        if (coverBitmap == null || defaultBitmap != null && alpha != 1 && hasGradient) {
            if (coverBitmap == null) {
                // With no cover, full opacity is restored, because setFadeAlpha(1) from an earlier
                // setImageBitmap leaves this paint at alpha 0.
                defaultCoverPaint.setAlpha(255);
            }
            if (defaultBitmap != null) {
                canvas.drawBitmap(defaultBitmap, null, defaultCoverRect, defaultCoverPaint);
            }
        }
    }

    private void drawCover(Canvas canvas) {
        if (coverBitmap != null) {
            canvas.drawBitmap(coverBitmap, null, coverRect, coverPaint);
            // The left shadow is drawn only over a loaded cover, never over the placeholder.
            drawLeftShadow(canvas);
        }
    }

    private void drawGradient(Canvas canvas) {
        if (hasGradient) {
            if (gradientRadius > 0) {
                // The shader is built once, with the centre and radius current at the first draw
                // where the radius is positive; later layoutRects calls do not rebuild it.
                if (gradientShader == null) {
                    gradientShader = new RadialGradient(gradientCenterX, gradientCenterY, gradientRadius,
                            gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP);
                    gradientPaint.setShader(gradientShader);
                }

                canvas.drawRect(coverRect, gradientPaint);
            }
        }
    }

    private void drawRank(Canvas canvas) {
        if(rankDrawable != null){
            // The badge is anchored to the cover's top edge and sits rankMarginRight in from its
            // right edge.
            rankRect.set((int) (coverRect.right - rankMarginRight - rankWidth), (int) (coverRect.top),
                    (int) (coverRect.right - rankMarginRight),(int) (coverRect.top + rankHeight));
            rankDrawable.setBounds(rankRect);
            rankDrawable.draw(canvas);
        }
    }

    private void drawTag(Canvas canvas) {

        // In voice or square mode with voice enabled, the icon is drawn at the bottom-left and any
        // tag text is not drawn.
        if ((mode == MODE_VOICE || mode == MODE_SQUARE) && voiceEnabled) {
            voiceDrawable.setBounds((int) (coverRect.left + TAG_MARGIN), (int) (coverRect.bottom - TAG_MARGIN - VOICE_ICON_SIZE),
                    (int) (coverRect.left + TAG_MARGIN + VOICE_ICON_SIZE), (int) (coverRect.bottom - TAG_MARGIN));
            voiceDrawable.draw(canvas);
        } else if (!TextUtils.isEmpty(tagText)) {
            // Tag height is the font's ascent-to-descent span plus vertical padding on both sides,
            // and its width is the measured text plus horizontal padding.
            int height = TAG_PADDING_VERTICAL * 2 + (int) (tagPaint.getFontMetrics().descent - tagPaint.getFontMetrics().ascent);
            int width = TAG_PADDING_HORIZONTAL * 2 + (int) tagPaint.measureText(tagText);
            tagRect.set((int) (coverRect.left + TAG_MARGIN), (int) (coverRect.bottom - TAG_MARGIN - height),
                    (int) (coverRect.left + TAG_MARGIN + width), (int) (coverRect.bottom - TAG_MARGIN));
            // Subtracting half of (top + bottom) from the box centre puts the baseline where the
            // glyphs sit vertically centred.
            tagTextY = (int) (tagRect.centerY() - (tagPaint.getFontMetrics().top + tagPaint.getFontMetrics().bottom) / 2);
            tagTextX = tagRect.centerX() - ((int) tagPaint.measureText(tagText)) / 2;

            tagDrawable.setBounds(tagRect);
            tagDrawable.draw(canvas);
            canvas.drawText(tagText, tagTextX, tagTextY, tagPaint);
        }
    }

    public void setShadow(boolean left, boolean right, boolean bottomGradient, boolean bottomLine) {
        // The five-argument overload is called with hasGradient set to true.
        setShadow(left, right, bottomGradient, bottomLine, true);
    }

    public void setShadow(boolean left, boolean right, boolean bottomGradient, boolean bottomLine, boolean hasGradient) {
        hasLeftShadow = left;
        hasRightShadow = right;
        hasBottomGradient = bottomGradient;
        hasBottomLine = bottomLine;
        this.hasGradient = hasGradient;
        // The rectangles are recomputed at once from the current size; before the first layout,
        // that size is 0x0.
        layoutRects(getWidth(), getHeight());
        invalidate();
    }

    private void drawLeftShadow(Canvas canvas) {
        if (hasLeftShadow) {
            if(leftShadowBitmap != null){
                canvas.drawBitmap(leftShadowBitmap, null,leftShadowRect, null);
            }
        }
    }

    private void drawRightShadow(Canvas canvas) {
        if (hasRightShadow) {
            // The right shadow reuses the bottom-gradient paint and its colour.
            canvas.drawRect(rightShadowRect, bottomGradientPaint);
        }
    }

    private void drawBottomLine(Canvas canvas) {
        if (hasBottomLine) {
            canvas.drawRect(bottomLineRect, bottomLinePaint);
        }
    }

    private void drawBottomGradient(Canvas canvas) {
        if (hasBottomGradient) {
            canvas.drawRect(bottomGradientRect, bottomGradientPaint);
        }
    }

    private void drawPlaceholder(Canvas canvas) {
    }

    @Override
    public void setImageDefault(BitmapDrawable bitmap) {
        if (bitmap != null) {
            defaultBitmap = bitmap.getBitmap();
        } else {
            defaultBitmap = null;
        }
        invalidate();
    }

    @Override
    public void setImageDefault(Bitmap bitmap) {
        defaultBitmap = bitmap;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap, false);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap, boolean animate) {
        // Without animation, alpha jumps to 1, so the cover shows fully and the placeholder paint
        // becomes transparent.
        coverBitmap = bitmap;
        if (animate) {
            startFadeAnimation();
        } else {
            setFadeAlpha(1);
            invalidate();
        }
    }

    /**
     * The tag is kept only when show is true and the text is non-empty; otherwise it is cleared.
     */
    public void setTag(boolean show, String tag) {
        if (show && !TextUtils.isEmpty(tag)) {
            tagText = tag;
        } else {
            tagText = null;
        }
        invalidate();
    }

    public void setRank(boolean show,int rank){
        if (show) {
            // A new drawable is loaded on every call.
            rankDrawable = getRankDrawable(rank);
        } else {
            rankDrawable = null;
        }
        invalidate();
    }


    @Override
    public void reset() {
        // Alpha is reset to 0 so that the next cover starts fully transparent with the placeholder
        // fully opaque.
        coverBitmap = null;
        rankDrawable = null;
        tagText = null;
        clearAnimation();
        setFadeAlpha(0f);
    }

    /**
     * The two paints get complementary alphas; for example, 0.25 gives the placeholder
     * (1-0.25)*255 → 191 and the cover 0.25*255 → 63.
     */
    private void setFadeAlpha(float alpha) {
        this.alpha = alpha;
        defaultCoverPaint.setAlpha((int) ((1 - alpha) * 255));
        coverPaint.setAlpha((int) (alpha * 255));
        invalidate();
    }

    public void cancelFadeAnimation() {
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
            fadeAnimation = null;
        }
    }

    public void startFadeAnimation() {
        // A running fade is cancelled first, which briefly sets alpha to 1 before the new
        // animation restarts it from 0.
        cancelFadeAnimation();
        fadeAnimation = new FadeAnimation();
        fadeAnimation.setDuration(ANIMATION_DURATION);
        fadeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        startAnimation(fadeAnimation);
    }

    // layout requests from outside this class are ignored by this view
    @Override
    public void requestLayout() {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The fade is cancelled only while the listener reports it as running; cancel then forces
        // alpha to 1.
        if (animating && fadeAnimation != null) {
            fadeAnimation.cancel();
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
        super.requestLayout();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed) {
            // SRC_ATOP tints only the bitmap's opaque pixels with the pressed colour, keeping the
            // cover's shape and transparency.
            coverPaint.setColorFilter(new PorterDuffColorFilter(resources.getColor(R.color.item_pressed_color),
                    PorterDuff.Mode.SRC_ATOP));
            defaultCoverPaint.setColorFilter(new PorterDuffColorFilter(resources.getColor(R.color.item_pressed_color),
                    PorterDuff.Mode.SRC_ATOP));
        } else {
            coverPaint.setColorFilter(null);
            defaultCoverPaint.setColorFilter(null);
        }
        invalidate();
    }

    public Bitmap getCoverBitmap() {
        return coverBitmap;
    }


    /**
     * Drives setFadeAlpha from the animation's interpolated time rather than transforming the view
     * itself.
     */
    protected class FadeAnimation extends Animation {

        @Override
        public void initialize(int width, int height, int parentWidth,
                               int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The listener is attached when the framework initializes the animation, and it keeps
            // the outer animating flag in step with start and end.
            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                }
            });
        }


        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // interpolatedTime runs from 0 to 1 with ease-in-out, so the cover fades in and the
            // placeholder fades out over ANIMATION_DURATION ms.
            setFadeAlpha(interpolatedTime);
        }

        @Override
        public void cancel() {
            super.cancel();
            // Cancelling jumps straight to the fully shown cover.
            setFadeAlpha(1f);
        }

    }

    /**
     * Builds a rectangle with rounded corners, the given fill colour and the given stroke width
     * and colour.
     */
    public Drawable createRoundedBackground(int strokeWidth, int strokeColor, float cornerRadius, int solidColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(cornerRadius);
        gradientDrawable.setColor(solidColor);
        gradientDrawable.setStroke(strokeWidth, strokeColor);

        return gradientDrawable;
    }

    public Drawable getRankDrawable(int rank){
        Drawable drawable ;
        // Ranks 1 to 3 get their own icons, and any other value gets the rank 1 icon.
        switch (rank){
            case 1:
                drawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.icon_rank_1);
                break;
            case 2:
                drawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.icon_rank_2);
                break;
            case 3:
                drawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.icon_rank_3);
                break;
            default:
                drawable = PluginRely.getAppContext().getResources().getDrawable(R.drawable.icon_rank_1);
                break;
        }
        return drawable;
    }

    /**
     * Written by layoutRects and read by drawGradient when it builds the shader.
     */
    float gradientCenterX, gradientCenterY, gradientRadius;
    int gradientStartColor, gradientEndColor;

    protected Drawable backgroundDrawable;
    private Rect contentRect;
    private Rect tagRect;
    private  RectF coverRect;
    private   RectF defaultCoverRect;
    private  RectF rightShadowRect;
    private  RectF leftShadowRect;
    private  RectF bottomGradientRect;
    private  Paint defaultCoverPaint;
    private  Paint gradientPaint;
    private  Paint tagPaint;
    private  RadialGradient gradientShader;
    private  String tagText;
    private  int tagTextX;
    private  int tagTextY;
    private  Rect rankRect;
    private  Paint bottomGradientPaint;
    private Paint   bottomLinePaint;
    private RectF bottomLineRect;
    private int rankWidth;
    private int rankHeight;
    private int rankMarginRight;
    private FadeAnimation fadeAnimation;
    /**
     * The cross-fade position: 0 shows only the placeholder and 1 shows only the cover; it starts
     * at 0 until set.
     */
    private float alpha;

}
