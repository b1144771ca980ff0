/*
 * Lays out a reading-menu window as two regions: a title bar pinned to the top and a panel pinned
 * to the bottom, both added through addRoot in build. Subclasses call build first, then fill the
 * panel with addButtom and the title bar with addTitleBar. The bottom panel slides in on entry. On
 * close it slides out and reports to the inherited animation listener. Animations for the title
 * bar are supplied by subclasses.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellelor.iReader.dj.zhdu.R;

/**
 * 阅读页菜单类窗口的基类：顶部标题栏 {@link #mTitleBarLayout} 和底部面板 {@link #mButtomLayout}。
 * 底部面板自下而上滑入/滑出，标题栏的动画由子类通过 {@link #onStartTitleAnimation(Animation)} 给出。
 */
public class WindowBase extends AbsWindow {

    /** 顶部标题栏容器（构造时即有，建窗前就可设内边距） */
    protected LinearLayout mTitleBarLayout = new LinearLayout(getContext());
    /** 底部面板容器，子项自上而下排列 */
    protected LinearLayout mButtomLayout;

    public WindowBase(Context context) {
        super(context);
    }

    public WindowBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void build(int id) {
        super.build(id);
        mTitleBarLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addRoot(mTitleBarLayout);
        mTitleBarLayout.setLayoutParams(topParams);

        // Created only in build, so addButtom needs build to have run first; the animation methods
        // check for null instead.
        mButtomLayout = new LinearLayout(getContext());
        mButtomLayout.setOrientation(LinearLayout.VERTICAL);
        // 面板上的点击不穿透到窗口（否则会被当作点在内容外）
        mButtomLayout.setClickable(true);
        RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addRoot(mButtomLayout);
        mButtomLayout.setLayoutParams(bottomParams);
    }

    /**
     * 在底部面板的 position 处放入一项
     */
    public void addButtom(View view, int position) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addButtom(view, position, params);
    }

    protected void addButtom(View view, int position, LinearLayout.LayoutParams params) {
        // Out-of-range positions are pulled into range: with two children, position 5 appends at
        // index 2 and -1 inserts at 0.
        int index = Math.max(0, Math.min(position, mButtomLayout.getChildCount()));
        mButtomLayout.addView(view, index, params);
    }

    /**
     * 放入标题栏内容；高为 MATCH_PARENT 的内容占标题栏的高度 window_menu_head_height
     */
    public void addTitleBar(View view, LinearLayout.LayoutParams params) {
        // Only MATCH_PARENT is replaced by the fixed title-bar height, and the change is made on
        // the caller's own params object.
        if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            params.height = getResources().getDimensionPixelSize(R.dimen.window_menu_head_height);
        }
        mTitleBarLayout.addView(view, params);
    }

    @Override
    public View getBottomView() {
        return mButtomLayout;
    }

    @Override
    public View getTopView() {
        return mTitleBarLayout;
    }

    @Override
    public void onEnterAnimation() {
        // An empty panel gets no entry animation.
        if (mButtomLayout != null && mButtomLayout.getChildCount() > 0) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in);
            mButtomLayout.startAnimation(animation);
        }
    }

    @Override
    public void onCloseAnimation() {
        // With nothing in the panel, closing falls back to the AbsWindow handling instead of
        // animating.
        if (mButtomLayout == null || mButtomLayout.getChildCount() == 0) {
            super.onCloseAnimation();
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_exit);
        // Fill-after keeps the panel at its slid-out position when the animation ends, and
        // mAnimationListener is told when it does.
        animation.setFillAfter(true);
        animation.setAnimationListener(mAnimationListener);
        mButtomLayout.startAnimation(animation);
    }

    /** 标题栏进入动画 */
    protected void onStartTitleAnimation(Animation animation) {
        if (mTitleBarLayout != null && animation != null) {
            mTitleBarLayout.startAnimation(animation);
        }
    }

    /** 标题栏关闭动画，结束后保持在动画终点 */
    protected void onCloseTitleAnimation(Animation animation) {
        // Unlike the entry method, this keeps the title bar at the animation's end position.
        if (mTitleBarLayout != null && animation != null) {
            animation.setFillAfter(true);
            mTitleBarLayout.startAnimation(animation);
        }
    }

    /** 窗口中其它内容的关闭动画 */
    protected void onCloseAnimation(View view, Animation animation) {
        // Nothing starts unless both the view and the animation are non-null.
        if (view != null && animation != null) {
            view.startAnimation(animation);
        }
    }
}
