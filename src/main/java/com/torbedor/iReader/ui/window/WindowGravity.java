package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * 放一个任意内容的窗口，内容按 {@link #setBodyGravity(int)} 停在窗口的顶部、底部或中间。
 */
@SuppressLint("ViewConstructor")
public class WindowGravity extends WindowBase {

    private View mBodyView;
    private int mGravity = Gravity.BOTTOM;
    private int mBackgroundRes;

    public WindowGravity(Context context) {
        super(context);
    }

    public void setBodyView(View view) {
        mBodyView = view;
    }

    /** Gravity.TOP、Gravity.BOTTOM 或 Gravity.CENTER */
    public void setBodyGravity(int gravity) {
        mGravity = gravity;
    }

    /** 内容所在面板的背景 */
    public void setButtomBackground(int resId) {
        mBackgroundRes = resId;
        if (mButtomLayout != null) {
            mButtomLayout.setBackgroundResource(resId);
        }
    }

    @Override
    public void build(int id) {
        super.build(id);
        if (mBodyView == null) {
            return;
        }
        if (mBackgroundRes != 0) {
            mButtomLayout.setBackgroundResource(mBackgroundRes);
        }
        int vertical = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mButtomLayout.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if (vertical == Gravity.TOP) {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else if (vertical == Gravity.CENTER_VERTICAL) {
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        mButtomLayout.setLayoutParams(params);
        addButtom(mBodyView, 0);
    }
}
