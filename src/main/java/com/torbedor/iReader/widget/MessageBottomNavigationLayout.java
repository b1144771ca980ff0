package com.torbedor.iReader.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

/**
 * Bottom bar of the message edit mode: a select-all toggle (tag {@link #SELECT_TAG}) at the left
 * and a delete button (tag {@link #DELETE_TAG}) with the selected count at the right. Both report
 * to the listener given to {@link #setBottomClickListener}; the delete button greys out while
 * disabled.
 */
public class MessageBottomNavigationLayout extends LinearLayout {

    public static final int SELECT_TAG = 1;
    public static final int DELETE_TAG = 2;

    private final TextView selectView;
    private final TextView deleteView;
    private String countText = "0";

    public MessageBottomNavigationLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xFFFFFFFF);
        int pad = Util.dipToPixel2(context, 20);
        setPadding(pad, 0, pad, 0);

        selectView = new TextView(context);
        selectView.setTag(SELECT_TAG);
        selectView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        selectView.setTextColor(0xFF222222);
        selectView.setGravity(Gravity.CENTER_VERTICAL);
        addView(selectView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        deleteView = new TextView(context);
        deleteView.setTag(DELETE_TAG);
        deleteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        deleteView.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{0xFFBBBBBB, 0xFFE8554D}));
        deleteView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        deleteView.setEnabled(false);
        addView(deleteView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        showDeleteText();
    }

    public View getDeleteView() {
        return deleteView;
    }

    /** Number of selected messages, shown on the delete button. */
    public void setCountText(String count) {
        countText = count;
        showDeleteText();
    }

    /** Caption of the select-all toggle ("全选" or "取消全选"). */
    public void setSelectText(String text) {
        selectView.setText(text);
    }

    public void setBottomClickListener(View.OnClickListener listener) {
        selectView.setOnClickListener(listener);
        deleteView.setOnClickListener(listener);
    }

    private void showDeleteText() {
        deleteView.setText("删除(" + countText + ")");
    }
}
