/*
 * Builds a card-style message row in code. A rounded container holds a title line, with a bold
 * title, a time and a red dot, above a bottom row with a shadowed cover image and wrapping body
 * text. The card sits inside this LinearLayout, which is padded against the window background
 * color. Every constructor ends in initViews, so the public fields are ready at construction.
 * loadImage binds a remote image, setContainerPadding adjusts the card's bottom spacing for the
 * red dot, and a touch listener keeps the latest touch position for getTouchX and getTouchY.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.AnimImageView;

import eg.ListLoadBinder;

public class MsgReadMsgView extends LinearLayout {
    public TextView titleView;
    public TextView timeView;
    public View redDot;
    public LinearLayout bottomRow;
    private AnimImageView image;
    public FrameLayout imageContainer;
    public TextView contentView;
    private LinearLayout container;
    private int touchX;
    private int touchY;
    private static final int titleRightMargin = Util.dipToPixel2(6);
    private static final int contentPaddingLeft = Util.dipToPixel2(7);
    private static final int dotSize = Util.dipToPixel2(8);
    private static final int titleLeftMargin = Util.dipToPixel2(13);
    private static final int contentPadding = Util.dipToPixel2(16);
    private static final int windowPadding = Util.dipToPixel2(20);
    private static final int imageWidth = Util.dipToPixel2(47);
    private static final int imageHeight = (int) Util.dipToPixel4(62.67f);

    public MsgReadMsgView(Context context) {
        this(context, null);
    }

    public MsgReadMsgView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MsgReadMsgView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
        
        // 添加 touch listener 捕获触摸点坐标
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 记录相对于 item view 左上角的坐标
                touchX = (int) event.getX();
                // 记录屏幕坐标
                touchY = (int) event.getRawY();
                // Because the event is not consumed, the row's click handling still runs.
                return false; // 返回 false，不消费事件
            }
        });
    }

    private void initViews(Context context) {
        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(HORIZONTAL);
        titleLayout.setGravity(Gravity.CENTER_VERTICAL);
        titleLayout.setPadding(contentPadding,0,0,0);
        titleLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTypeface(Typeface.DEFAULT_BOLD); // 加粗
        titleView.setTextColor(0xFF222222);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams)titleView.getLayoutParams()).weight = 1;

        timeView = new TextView(context);
        timeView.setTextColor(0xFF9B9B9B);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        timeView.setMaxLines(1);
        timeView.setEllipsize(TextUtils.TruncateAt.END);
        timeView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams)timeView.getLayoutParams()).leftMargin = titleLeftMargin;
        ((LayoutParams)timeView.getLayoutParams()).rightMargin = titleRightMargin;

        // The dot is always added here; callers show or hide it through the public redDot field
        // and should call setContainerPadding to match.
        redDot = new View(context);
        redDot.setBackgroundResource(R.drawable.message_red_point);
        redDot.setLayoutParams(new LayoutParams(dotSize, dotSize));
        ((LayoutParams)redDot.getLayoutParams()).rightMargin = dotSize;

        titleLayout.addView(titleView);
        titleLayout.addView(timeView);
        titleLayout.addView(redDot);

        bottomRow = new LinearLayout(context);
        bottomRow.setOrientation(HORIZONTAL);
        bottomRow.setGravity(Gravity.CENTER_VERTICAL);
        bottomRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ((LayoutParams)bottomRow.getLayoutParams()).topMargin = dotSize;
        ((LayoutParams)bottomRow.getLayoutParams()).leftMargin = contentPadding - getResources().getDimensionPixelSize(R.dimen.item_book_shadow_lr);

        imageContainer = new FrameLayout(context);
        imageContainer.setBackgroundResource(R.drawable.base_shadow_bg);
        imageContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        image = new AnimImageView(context);
        // The float cast matters: plain int division of the two pixel sizes would drop the
        // fraction, for example 62 / 47 gives 1. The float form keeps about 1.33.
        image.setHWRatio((float) imageHeight / imageWidth); // fixed ratio
        image.setLayoutParams(new ViewGroup.LayoutParams(imageWidth, imageHeight));
        imageContainer.addView(image);

        // contentView gets no layout params, so adding it to bottomRow gives it wrap-content
        // defaults. It also has no line limit, so the body text wraps within the width left beside
        // the image.
        contentView = new TextView(context);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        contentView.setTextColor(0xFF4A4A4A);
        contentView.setPadding(contentPaddingLeft,0,titleLeftMargin,0);

        bottomRow.addView(imageContainer);
        bottomRow.addView(contentView);

        container = new LinearLayout(context);
        container.setOrientation(VERTICAL);
        container.setBackgroundResource(R.drawable.message_list_item_bg_corner);
        container.addView(titleLayout);
        container.addView(bottomRow);
        container.setPadding(0,contentPadding,0,contentPadding);
        container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundColor(getResources().getColor(R.color.windowBackground));
        // Each card has windowPadding at its sides and contentPadding above it, so stacked rows
        // are separated by bands of the window background color.
        setPadding(windowPadding, contentPadding, windowPadding, 0);
        addView(container);
    }

    public void loadImage (String url) {
        // Binds url to the cover image at imageWidth by imageHeight, the same size the image is
        // laid out at.
        ListLoadBinder.bindImage(image, url, imageWidth,imageHeight);
    }

    public void setContainerPadding (boolean hasRedDot) {
        // With the dot shown, the bottom padding shrinks from contentPadding to dotSize (16 to 8
        // units). The padding stays until the next call, so it should be set again on every bind.
        // Left, right and top stay as initViews set them.
        if (hasRedDot) {
            container.setPadding(0,contentPadding,0, dotSize);
        } else {
            container.setPadding(0,contentPadding,0, contentPadding);
        }
    }

    /**
     * 获取最后一次触摸的 X 坐标（相对于 item view 左上角）
     */
    public int getTouchX () {
        return touchX;
    }

    /**
     * 获取最后一次触摸的 Y 坐标（屏幕坐标）
     */
    public int getTouchY () {
        return touchY;
    }
}
