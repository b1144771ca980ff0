/*
 * Draws a fixed-size loading indicator for the bookshelf recommendation pull: a ring that grows
 * with progress, then a book outline, built from lines and quarter arcs, that is traced stroke by
 * stroke. The caller feeds progress through setRatio, and onDraw turns that single value into how
 * much of each stroke is visible. All geometry comes from one unit (5dp in pixels), which is fixed
 * when the class loads, while the per-instance sizes are set in init. Every stroke stays at
 * reduced alpha until progress is exactly 1, and then switches to full opacity.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

/**
 * 书架拉取推荐loading动画
 */
public class RecommendLoadingView extends ImageView {
    /**
     * Stroke widths and the layout unit are computed once, when the class loads, from the
     * application context rather than from each view's own context.
     */
    private static final float thinStrokeWidth = Util.dipToPixel3(APP.getAppContext(), 1f);
    private static final float thinnerStrokeWidth = Util.dipToPixel3(APP.getAppContext(), 0.5f);
    /**
     * Every offset, size and the measured dimension is a multiple of this unit, so with unit = 10
     * px the whole view is 120 px square.
     */
    private static final int unit = Util.dipToPixel2(APP.getAppContext(), 5);
    /**
     * Alpha used while progress is below 1; strokes switch to FULL_ALPHA only when progress equals
     * exactly 1.
     */
    private static final int DIM_ALPHA = 160;
    private static final int FULL_ALPHA = 255;
    private Paint linePaint;
    /**
     * 圆环
     */
    private Paint ringPaint;
    /**
     * 部分线段
     */
    private Paint accentPaint;
    /**
     * Width of the book outline relative to its translated origin; bottom (next field) is its
     * height.
     */
    private int right;
    private int bottom;
    private float arcWidth;
    private float arcHeight;
    /**
     * Fraction from 0 to 1 set by setRatio. The ring uses the whole range, and the inner figure
     * only starts at 0.5.
     */
    private float progress;
    private int baseX;
    private int baseY;
    private int segmentWidth;
    private int segmentHeight;
    private RectF ringRect;
    private boolean completed;
    private RectF arcRect;
    private int measuredWidth;
    private int measuredHeight;

    public RecommendLoadingView(Context context) {
        super(context);
        init(context);
    }

    public RecommendLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecommendLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(Context context) {
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(APP.getResources().getColor(R.color.book_shelf_head_loading_color));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(thinStrokeWidth);

        accentPaint = new Paint();
        accentPaint.setAntiAlias(true);
        accentPaint.setColor(APP.getResources().getColor(R.color.book_shelf_head_loading_color));
        accentPaint.setStyle(Paint.Style.STROKE);
        accentPaint.setStrokeWidth(thinnerStrokeWidth);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(APP.getResources().getColor(R.color.book_shelf_head_loading_color));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(thinStrokeWidth);

        // With unit = 10 px: right = 45, bottom = 55, baseX = baseY = 9, segmentWidth = 27,
        // segmentHeight = 9, so the small inner rectangle spans 9..36 by 9..18.
        right = (int) (unit * 4.5);
        bottom = (int) (unit * 5.5);
        // Integer division: 2 * 45 / 5 = 18, then / 2 = 9, which places the small rectangle's
        // top-left corner one fifth of the width in from the outline's origin.
        baseX = (int)((0 + 2 * right / 5) / 2);
        segmentWidth = (int) (right * 3 / 5);
        segmentHeight = (int) (segmentWidth / 3);
        baseY = baseX;
        // onMeasure reports this size regardless of the parent's constraints.
        measuredWidth = measuredHeight = unit * 12;

        // Together with the translation of (0.5 unit, unit) in onDraw, the ring spans 1.5u..10.5u
        // horizontally and 2u..11u vertically inside the 12u square.
        ringRect = new RectF(unit, unit, unit * 10, unit * 10);
        arcRect = new RectF();
        // Bounding size of the two rounded left corners; straight edges stop at arcWidth / 2 so
        // that they meet those quarter arcs.
        arcWidth = Util.dipToPixel3(getContext(), 6.5f);
        arcHeight = arcWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // When completed is true, every stroke is drawn in full at full alpha and progress is
        // ignored.
        if (completed) {
            accentPaint.setAlpha(FULL_ALPHA);
            linePaint.setAlpha(FULL_ALPHA);
            //绘制圆环
            canvas.save();
            canvas.translate((float) (0.5 * unit), unit);
            canvas.drawArc(ringRect, 90, -360, false, ringPaint);
            canvas.restore();
            // 绘制内部图形
            canvas.save();
            // Moves the origin so that the 4.5u by 5.5u outline sits roughly centred inside the
            // ring.
            canvas.translate((float) (3.7 * unit), (float) (3.85 * unit));
            canvas.drawLine(arcWidth / 2, 0, right, 0, linePaint);
            canvas.drawLine(right, 0, right, bottom, linePaint);
            canvas.drawLine(baseX + segmentWidth, baseY, baseX + segmentWidth, baseY
                    + segmentHeight, accentPaint);
            canvas.drawLine(right, bottom, arcWidth / 2, bottom, linePaint);
            canvas.drawLine(baseX, baseY + segmentHeight, baseX, baseY, accentPaint);
            canvas.drawLine(baseX, baseY, baseX + segmentWidth, baseY, accentPaint);
            canvas.drawLine(baseX + segmentWidth, baseY + segmentHeight, baseX, baseY
                    + segmentHeight, accentPaint);

            // 左下角圆弧
            arcRect.set(0, bottom - arcHeight, arcWidth, bottom);
            canvas.drawArc(arcRect, 90, 90, false, linePaint);

            // 左侧直线
            canvas.drawLine(0, bottom - arcHeight / 2, 0, arcHeight / 2, linePaint);

            // 左上角圆弧
            arcRect.set(0, 0, arcWidth, arcHeight);
            canvas.drawArc(arcRect, 180, 90, false, linePaint);

            // 底部的两条线段
            canvas.drawLine(arcWidth / 10, 4.8f * unit, right, 4.8f * unit, accentPaint);
            canvas.drawLine(arcWidth / 9, 5.1f * unit, right, 5.1f * unit, accentPaint);
            canvas.restore();

        } else {
            //绘制圆环
            canvas.save();
            canvas.translate((float) (0.5 * unit), unit);
            if (progress == 1) {
                ringPaint.setAlpha(FULL_ALPHA);
            } else {
                ringPaint.setAlpha(DIM_ALPHA);
            }
            // The ring starts at the bottom (90°), and the negative sweep draws it
            // counterclockwise, closing at progress 1.
            float angle = progress * 360;
            canvas.drawArc(ringRect, 90, -angle, false, ringPaint);
            canvas.restore();

            // Below half progress only the ring is visible; the restore above has already balanced
            // the save, so returning here leaves the canvas state intact.
            if (progress < 0.5f) {
                return;
            }
            // 绘制内部图形
            canvas.save();
            canvas.translate((float) (3.7 * unit), (float) (3.85 * unit));
            if (progress == 1) {
                accentPaint.setAlpha(FULL_ALPHA);
                linePaint.setAlpha(FULL_ALPHA);
            } else {
                accentPaint.setAlpha(DIM_ALPHA);
                linePaint.setAlpha(DIM_ALPHA);
            }

            // Each later stage checks a start threshold and then an end threshold. Past the end it
            // draws the full stroke, and in between it draws a part scaled by how far progress is
            // into that window.
            if (progress > 0.5) {
                if (progress >= 0.55) {
                    canvas.drawLine(arcWidth / 2, 0, right, 0, linePaint);
                } else {
                    // At progress 0.525 with right = 45 and arcWidth = 13, the end x is 6.5 + 450
                    // * 0.025 = 17.75, truncated to 17.
                    canvas.drawLine(arcWidth / 2, 0, (int) (arcWidth / 2 + 10 * right * (progress - 0.5f)), 0, linePaint);
                }

            }
            if (progress > 0.55f) {
                if (progress >= 0.6) {
                    canvas.drawLine(right, 0, right, bottom, linePaint);
                } else {
                    // The right edge grows downward: 10 * bottom * (progress - 0.55) reaches
                    // bottom at 0.6.
                    canvas.drawLine(right, 0, right, (int) (10 * bottom * (progress - 0.55)), linePaint);
                }

                if (progress >= 0.58) {
                    canvas.drawLine(baseX, baseY, baseX + segmentWidth, baseY, accentPaint);
                } else {
                    // The small rectangle's top edge grows left to right over 0.55 to 0.58, while
                    // its right edge (below) only starts at 0.58.
                    canvas.drawLine(baseX, baseY, baseX + segmentWidth * 10 * (progress - 0.55f), baseY, accentPaint);
                }

                if (progress >= 0.6) {
                    canvas.drawLine(baseX + segmentWidth, baseY, baseX + segmentWidth, baseY + segmentHeight, accentPaint);
                } else if (progress >= 0.58) {
                    canvas.drawLine(baseX + segmentWidth, baseY, baseX + segmentWidth, (float) (baseY + 10 * segmentHeight * (progress - 0.58)), accentPaint);
                }

            }
            if (progress > 0.6f) {


                if (progress >= 0.65) {
                    canvas.drawLine(right, bottom, arcWidth / 2, bottom, linePaint);
                    arcRect.set(0, bottom - arcHeight, arcWidth, bottom);
                    canvas.drawArc(arcRect, 90, 90, false, linePaint);
                } else {
                    if (progress < 0.64) {
                        // The bottom edge is drawn from right toward the left. (progress - 0.6) /
                        // 0.04 reaches 1 at 0.64, where the end meets arcWidth / 2.
                        canvas.drawLine(right, bottom, (int) (right - (right - arcWidth / 2) * (progress - 0.6) / 0.04), bottom, linePaint);
                    } else if (progress >= 0.64f) {
                        canvas.drawLine(right, bottom, arcWidth / 2, bottom, linePaint);
                        arcRect.set(0, bottom - arcHeight, arcWidth, bottom);
                        // 9000 * (progress - 0.64) gives a 90° sweep at 0.65, so the lower-left
                        // corner arc closes exactly when the full branch takes over.
                        canvas.drawArc(arcRect, 90, (float) (9000 * (progress - 0.64)), false, linePaint);
                    }
                }

                if (progress >= 0.63) {
                    canvas.drawLine(baseX + segmentWidth, baseY + segmentHeight, baseX, baseY + segmentHeight, accentPaint);
                } else {
                    // The rectangle's bottom edge is drawn from its right end leftward, so the
                    // rectangle is outlined in one direction: top, right, bottom, left.
                    canvas.drawLine(baseX + segmentWidth, baseY + segmentHeight, (float) (baseX + segmentWidth - 10 * segmentWidth * (progress - 0.6)), baseY + segmentHeight, accentPaint);
                }

                if (progress >= 0.65f) {
                    canvas.drawLine(baseX, baseY + segmentHeight, baseX, baseY, accentPaint);
                } else if (progress >= 0.63) {
                    canvas.drawLine(baseX, baseY + segmentHeight, baseX, (float) (baseY + segmentHeight - 10 * segmentHeight * (progress - 0.63)), accentPaint);
                }

            }
            if (progress > 0.65f) {


                if (progress >= 0.7f) {
                    canvas.drawLine(0, bottom - arcHeight / 2, 0, arcHeight / 2, linePaint);
                    arcRect.set(0, 0, arcWidth, arcHeight);
                    canvas.drawArc(arcRect, 180, 90, false, linePaint);
                } else {
                    if (progress < 0.69f) {
                        // The left edge rises from the lower corner arc toward the upper one.
                        // Between 0.69 and 0.69f neither of these two branches draws the left
                        // edge.
                        canvas.drawLine(0, bottom - arcHeight / 2, 0, (float) ((bottom - arcHeight / 2) - 10 * (bottom - arcHeight / 2 - arcHeight / 2) * (progress - 0.61)), linePaint);
                    }
                    if (progress > 0.69f) {
                        canvas.drawLine(0, bottom - arcHeight / 2, 0, arcHeight / 2, linePaint);
                        arcRect.set(0, 0, arcWidth, arcHeight);
                        // As with the lower corner, 9000 * (progress - 0.69) reaches 90° at 0.70,
                        // where the full branch is used.
                        canvas.drawArc(arcRect, 180, (float) (9000 * (progress - 0.69)), false, linePaint);
                    }
                }

            }
            if (progress > 0.7f) {

                if (progress >= 0.75f) {
                    canvas.drawLine(arcWidth / 10, 4.8f * unit, right, 4.8f * unit, accentPaint);

                } else {
                    // The factor 2 * 10 * (progress - 0.7) reaches 1 at 0.75, so this line takes
                    // 0.05 of progress to cross from arcWidth / 10 to right.
                    canvas.drawLine(arcWidth / 10, 4.8f * unit, (int) (arcWidth / 10 + (right - arcWidth / 10) * 2 * 10 * (progress - 0.7)), 4.8f * unit, accentPaint);
                }
            }
            if (progress > 0.79f) {
                if (progress >= 0.84f) {
                    canvas.drawLine(arcWidth / 9, 5.1f * unit, right, 5.1f * unit, accentPaint);
                } else {
                    // The second line starts after a gap with nothing new drawn (0.75 to 0.79) and
                    // grows over 0.79 to 0.84 at the same rate as the first line.
                    canvas.drawLine(arcWidth / 9, 5.1f * unit, (int) (arcWidth / 10 + (right - arcWidth / 10) * 2 * 10 * (progress - 0.79)), 5.1f * unit, accentPaint);
                }
            }

            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored, so layout parameters cannot change the view's size.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Only stores the value and does not request a redraw; the new progress appears at the next
     * draw of this view.
     */
    public void setRatio(float ratio) {
        this.progress = ratio;
    }
}
