/*
 * Bottom bar for a selection mode: a select-all button and a delete button share the width
 * equally, split by a thin divider. The view holds no selection logic itself. Callers push state
 * in through setAllSelected and setSelectCount, which set the button labels and enable delete, and
 * clicks are forwarded to the two listeners they register. Both buttons start with no text, so
 * these setters need to be called before the bar is shown.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.tools.Util;

/**
 * @description 全选 + 删除 点击布局
 */
public class MgrBottomReadHistoryView extends LinearLayout implements View.OnClickListener {

    private int selectCount;
    private boolean allSelected;
    private TextView selectAllView;
    private TextView deleteView;
    private View.OnClickListener selectAllListener;
    private View.OnClickListener delSelectListener;

    public MgrBottomReadHistoryView(@NonNull Context context) {
        this(context, null);
    }

    public MgrBottomReadHistoryView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MgrBottomReadHistoryView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    private void initViews(Context context) {
        selectAllView = new TextView(context);
        selectAllView.setId(R.id.btn_select);
        selectAllView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        selectAllView.setTextColor(getResources().getColor(R.color.color_333));
        selectAllView.setGravity(Gravity.CENTER);
        // Zero width with weight 1 on both buttons makes them split whatever width the divider
        // leaves. E.g. 361px in total with a 1px divider gives each button 180px.
        LayoutParams mParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        mParams.weight = 1;
        addView(selectAllView, mParams);

        View deliver = new View(context);
        deliver.setBackgroundColor(0xfff3f3f3);
        LayoutParams del_lp = new LayoutParams(Util.dipToPixel(getResources(), 1), Util.dipToPixel(getResources(), 20));
        del_lp.gravity = Gravity.CENTER_VERTICAL;
        addView(deliver, del_lp);

        deleteView = new TextView(context);
        deleteView.setId(R.id.delete_view);
        deleteView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        // A color state list lets the text color follow the enabled state that setSelectCount
        // sets.
        deleteView.setTextColor(getResources().getColorStateList(R.color.color_dj_btn_selector));
        deleteView.setGravity(Gravity.CENTER);
        // Delete starts disabled, matching a selection count of zero.
        deleteView.setEnabled(false);
        LayoutParams mParamsD = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        mParamsD.weight = 1;
        addView(deleteView, mParamsD);

        selectAllView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v == selectAllView) {
            if(selectAllListener != null) {
                selectAllListener.onClick(v);
            }
        } else if(v == deleteView) {
            if(delSelectListener != null) {
                delSelectListener.onClick(v);
            }
        }
    }

    public void setSelectAllClickListener(View.OnClickListener selectAllListener) {
        this.selectAllListener = selectAllListener;
    }

    public void setDelSelectClickListener(View.OnClickListener delSelectListener) {
        this.delSelectListener = delSelectListener;
    }

    /**
     * Only the flag and the label change here, and the caller decides what selecting all means.
     * true shows the cancel-select-all label and false the select-all label.
     */
    public void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
        selectAllView.setText(allSelected ? R.string.mgr_cancel_select_all : R.string.mgr_select_all);
    }

    /**
     * Delete is enabled for any nonzero count. The count is also formatted into the delete label,
     * e.g. 3 fills the string's placeholder with 3.
     */
    public void setSelectCount(int selectCount) {
        this.selectCount = selectCount;
        deleteView.setEnabled(selectCount != 0);
        deleteView.setText(String.format(getResources().getString(R.string.mgr_del_count), selectCount));
    }

    /**
     * Returns the last value passed to setAllSelected, or false before any call.
     */
    public boolean isAllSelected() {
        return allSelected;
    }
}
