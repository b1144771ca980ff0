/*
 * Top bar for a selection mode: a fixed title centered in the frame and a cancel button pinned to
 * the right edge. Both labels come from string resources set at construction. Only cancel clicks
 * are passed on, to the listener set through setCancelClickListener.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.tools.Util;

/**
 * @description  标题 + 取消布局
 */
public class MgrTopReadHistoryView extends FrameLayout implements View.OnClickListener {

    private TextView titleView;
    private TextView cancelView;
    private View.OnClickListener cancelListener;

    public MgrTopReadHistoryView(@NonNull Context context) {
        this(context, null);
    }

    public MgrTopReadHistoryView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MgrTopReadHistoryView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    private void initViews(@NonNull Context context) {
        titleView = new TextView(context);
        titleView.setId(R.id.title_tv);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        titleView.setTextColor(getResources().getColor(R.color.color_333));
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // CENTER gravity centers the title across the whole frame, not in the space left of the
        // cancel button.
        titleParams.gravity = Gravity.CENTER;
        addView(titleView, titleParams);

        cancelView = new TextView(context);
        cancelView.setId(R.id.tv_cancel);
        cancelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        cancelView.setTextColor(getResources().getColor(R.color.color_333));
        cancelView.setBackgroundResource(R.drawable.water_wave_rectangle_bg);
        // 7dp of horizontal padding widens the cancel button's background and touch area without
        // changing its height.
        int PadingHorizon = Util.dipToPixel(getResources(), 7);
        cancelView.setPadding(PadingHorizon, 0, PadingHorizon, 0);
        LayoutParams cancelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Pins the cancel button to the right edge with a 13dp margin and centers it vertically.
        cancelParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        cancelParams.rightMargin = Util.dipToPixel(getResources(), 13);
        addView(cancelView, cancelParams);

        titleView.setText(R.string.mgr_title);
        cancelView.setText(R.string.mgr_cancel);

        cancelView.setOnClickListener(this);
    }

    public void setCancelClickListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void onClick(View v) {
        if(v == cancelView) {
            if(cancelListener != null) {
                cancelListener.onClick(v);
            }
        }
    }
}
