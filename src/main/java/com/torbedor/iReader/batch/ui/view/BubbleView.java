/*
 * A title-bar menu item that draws a fixed text label and, when a positive count is set, a filled
 * circle holding that count near the label's last character. setBubbleCount chooses the count text
 * and its font size, and onDraw lays out both from the view's current size. The width is fixed and
 * the height follows the parent's measure spec.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.titlebar.ITitlebarMenu;

public class BubbleView extends View implements OnThemeChangedListener, ITitlebarMenu {

    private Paint bubblePaint;
    private String countText = "";
    private TextPaint textPaint;
    private TextPaint countPaint;
    private Context context;

    public BubbleView(Context context) {
        this(context, null);
    }

    public BubbleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context){
        this.context = context;
        textPaint = new TextPaint();
        textPaint.setTextSize(Util.dipToPixel(context,14));
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.parseColor("#FF222222"));
        countPaint = new TextPaint();
        countPaint.setTextSize(Util.dipToPixel(context,10));
        countPaint.setAntiAlias(true);
        countPaint.setStyle(Paint.Style.FILL);
        countPaint.setColor(Color.parseColor("#FFFCFCFC"));
        bubblePaint = new Paint();
        bubblePaint.setColor(Color.parseColor("#FFE8554D"));
        bubblePaint.setAntiAlias(true);
        bubblePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is always 62dp; the height is the size from the height spec, whatever its
        // mode.
        int widthSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(Util.dipToPixel(context,62), widthSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int wc = getWidth() / 2;
        int hc = getHeight() / 2;
        int wt = (int)textPaint.measureText("下载中");

        // 居中计算
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        // This baseline puts the text's top-to-bottom font box centred on the view's vertical
        // middle.
        int baseline = hc + (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
        canvas.drawText("下载中", 0, baseline, textPaint);
        // The origin moves to the middle of the label's last character, so the bubble's
        // coordinates below are relative to that point.
        canvas.translate(wt - (int)textPaint.measureText("中")/2,0);
        if (!StringUtils.isEmpty(countText)) {
            float radius = getResources().getDimension(R.dimen.item_book_horizontal_iv_rank_right_margin);
            // The circle's centre is at x = radius from the new origin and at a quarter of the
            // view height, so it sits up and to the right of the last character.
            canvas.drawCircle(radius, hc /2,getResources().getDimension(R.dimen.item_book_horizontal_iv_rank_right_margin), bubblePaint);

            // 居中计算
            Paint.FontMetricsInt fontMetricsCount = countPaint.getFontMetricsInt();
            float x = countPaint.measureText(countText);
            // Subtracting half the text width from the circle's centre x centres the count
            // horizontally in the bubble.
            float xCount = getResources().getDimension(R.dimen.item_book_horizontal_iv_rank_right_margin) - x/2;
            float yCount = hc /2 + (fontMetricsCount.bottom - fontMetricsCount.top) / 2 - fontMetricsCount.bottom;
            canvas.drawText(countText, (int)xCount, yCount, countPaint);

        }
    }

    public void setBubbleCount(int count){
        // A negative count clears the text and returns early, before invalidate.
        if (count < 0) {
            countText = "";
            return;
        }
        // For example, 150 shows "99+" in a 7dp font so that three characters fit in the bubble; 1
        // to 99 use 10dp, and 0 hides the bubble.
        if (count > 99) {
            countText = "99+";
            countPaint.setTextSize(Util.dipToPixel(getContext(),7));
        } else if (count > 0) {
            countText = String.valueOf(count);
            countPaint.setTextSize(Util.dipToPixel(getContext(),10));
        } else {
            countText = "";
        }
        invalidate();
    }

    @Override
    public void setColorFilter(@ColorInt int color) {
        // The colour is ignored; the call only schedules a redraw, and it is safe to call from a
        // non-UI thread.
        postInvalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed) {
            // Pressed feedback is a whole-view alpha of 0.5, restored to 1 on release.
            setAlpha(0.5f);
        } else {
            setAlpha(1f);
        }
    }

    @Override
    public void onThemeChanged(boolean isNight) {

    }
}
