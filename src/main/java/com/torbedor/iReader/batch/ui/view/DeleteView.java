/*
 * A vertical LinearLayout bar with a 6dp divider above a full-width 50dp delete button. The
 * button's background and text colour follow its pressed and enabled states, and setDeleteCount
 * sets its label and enabled state from a selection count.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.tools.Util;

import util.ColorUtil;

public class DeleteView extends LinearLayout {

    private View mDivider; // 分割线
    private TextView mDeleteButton;
    private Context context;

    public DeleteView(Context context) {
        this(context, null);
    }

    public DeleteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeleteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        // 布局部分
        this.setOrientation(VERTICAL);
        // The view sets its own layout params to full width and content height.
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 分割线
        mDivider = new View(context);
        mDivider.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 6)));
        mDivider.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.local_book_bottom_layer));
        // 内容区域
        mDeleteButton = new TextView(context);
        mDeleteButton.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 50)));
        mDeleteButton.setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL);
        // This label stays until setDeleteCount is first called.
        mDeleteButton.setText("删除（6）");
        mDeleteButton.setTextSize(16);
        StateListDrawable sd = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so the pressed-and-enabled colour
        // must come before the empty state set, which matches everything.
        sd.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3")));
        sd.addState(new int[]{}, new ColorDrawable(Color.parseColor("#FCFCFC")));
        mDeleteButton.setBackgroundDrawable(sd);
        int accentColor = getResources().getColor(R.color.colorAccent);
        // Pressed text uses the accent colour at 50% alpha and disabled text uses it at 35%.
        int pressedAccentColor = ColorUtil.applyAlpha(accentColor, 0.5f);
        int disabledAccentColor = ColorUtil.applyAlpha(accentColor, 0.35f);
        mDeleteButton.setTextColor(Util.createColorStateList(accentColor,
                pressedAccentColor,
                disabledAccentColor));
        addView(mDivider);
        addView(mDeleteButton);
    }

    public void setDeleteCount(int count) {
        // A negative count leaves the label and enabled state unchanged.
        if (count < 0) {
            return;
        }
        String txt;
        // A count of zero shows the plain delete label and disables the button, so its text takes
        // the disabled colour.
        if (count == 0) {
            txt = context.getString(R.string.download_menu_delete);
            mDeleteButton.setEnabled(false);
        } else {
            mDeleteButton.setEnabled(true);
            // The count is substituted into the format string; for example, 3 fills the string's
            // placeholder with "3".
            txt = String.format(context.getString(R.string.download_delete), count);
        }
        mDeleteButton.setText(txt);
    }

}
