package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

/**
 * 放在页面指定位置的气泡窗口（想法、注释）：内容视图放在 (x, y)，大小 width × height，
 * 以 {@link #setWindowPivotY(float, float)} 给出的点为中心缩放出现和消失。
 */
public class WindowPopupBody extends AbsWindow {

    private static final int ANIMATION_TIME = 200;

    private final int mX;
    private final int mY;
    private final int mWidth;
    private final int mHeight;
    private View mBodyView;
    private float mPivotY = 0.5f;
    private float mPivotX = 0.5f;

    public WindowPopupBody(Context context, int x, int y, int width, int height) {
        super(context);
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    /**
     * 缩放中心，按内容大小的比例
     *
     * @param pivotY 纵向位置，0 为顶边，1 为底边
     * @param pivotX 横向位置
     */
    public void setWindowPivotY(float pivotY, float pivotX) {
        mPivotY = pivotY;
        mPivotX = pivotX;
    }

    /** 窗口内容 */
    public void setBodyView(View view) {
        mBodyView = view;
        if (isBuilt()) {
            addBody();
        }
    }

    @Override
    public void build(int id) {
        super.build(id);
        if (mBodyView != null) {
            addBody();
        }
    }

    private void addBody() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mWidth > 0 ? mWidth
                : ViewGroup.LayoutParams.WRAP_CONTENT, mHeight > 0 ? mHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = mX;
        params.topMargin = mY;
        mBodyView.setLayoutParams(params);
        addRoot(mBodyView);
    }

    @Override
    public void onEnterAnimation() {
        if (mBodyView != null) {
            mBodyView.startAnimation(scale(0f, 1f));
        }
    }

    @Override
    public void onCloseAnimation() {
        if (mBodyView == null) {
            super.onCloseAnimation();
            return;
        }
        Animation animation = scale(1f, 0f);
        animation.setFillAfter(true);
        animation.setAnimationListener(mAnimationListener);
        mBodyView.startAnimation(animation);
    }

    private Animation scale(float from, float to) {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(from, to, from, to, Animation.RELATIVE_TO_SELF, mPivotX,
                Animation.RELATIVE_TO_SELF, mPivotY));
        set.addAnimation(new AlphaAnimation(from, to));
        set.setDuration(ANIMATION_TIME);
        return set;
    }
}
