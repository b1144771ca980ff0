/*
 * Keeps closing as a separate state: mShowing stays true while mClosing is set, and only
 * finishClose clears both, removes the view and reports onClosed. finishClose is reached directly
 * when animations are off, from the last counted end in mAnimationListener, from the posted
 * default in onCloseAnimation, or from the CLOSE_TIMEOUT fallback. Because show returns while
 * mShowing is true, opening again during a close animation is ignored.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

/**
 * 阅读页弹出窗口的基类：铺满父布局的一层，窗口内容由子类在 build 中放入。
 * <p>
 * 窗口由窗口控制器以一个 id 打开：{@link #show(ViewGroup, int)} 以该 id 调用 build，加到父布局上，
 * 播放进入动画并通知 {@link ListenerWindowStatus#onOpened(int)}。关闭（{@link #close()}、点在内容外、返回键）
 * 时播放关闭动画，动画结束后从父布局移除并通知 {@link ListenerWindowStatus#onClosed(int)}。
 */
public class AbsWindow extends RelativeLayout {

    /** 关闭动画最长等待时间，超过后直接移除（例如子类在动画进行中忽略了关闭动画） */
    private static final int CLOSE_TIMEOUT = 800;

    /** 为 true 时窗口不为状态栏留出顶部空间（按屏幕坐标摆放内容的窗口），需在 build 之前设置 */
    public boolean noPaddingTop;
    /** 沉浸式阅读（导航栏隐藏）时为 true，窗口底部内容需要避开导航栏 */
    public boolean isImmersive;

    protected LayoutInflater mInflater;
    protected ListenerWindowStatus mListenerWindowStatus;

    private boolean mAnimationEnabled = true;
    private boolean mFocusEnabled = true;
    /**
     * build runs once per instance; later shows reuse the content and only change the id.
     */
    private boolean mBuilt;
    private boolean mShowing;
    private boolean mClosing;

    /** 正在播放的关闭动画数 */
    private int mRunningCloseAnimations;

    /** 关闭动画的监听：交给它的动画（可以有几段）都结束时移除窗口 */
    protected Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Counted at start, so every animation given this listener must also end through it
            // before the window goes.
            mRunningCloseAnimations++;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Clamped at 0 in case an end arrives without a matching start.
            mRunningCloseAnimations = Math.max(0, mRunningCloseAnimations - 1);
            if (mRunningCloseAnimations > 0) {
                return;
            }
            // 在动画回调之外移除，避免绘制过程中改动视图树
            post(new Runnable() {
                @Override
                public void run() {
                    // Checked again after the post: another animation may have started, or the
                    // timeout may already have finished the close.
                    if (mRunningCloseAnimations == 0 && mClosing) {
                        finishClose();
                    }
                }
            });
        }
    };

    /**
     * Closes the window even if no animation ever reports its end; finishClose cancels it
     * otherwise.
     */
    private final Runnable mCloseTimeout = new Runnable() {
        @Override
        public void run() {
            if (mClosing) {
                finishClose();
            }
        }
    };

    public AbsWindow(Context context) {
        super(context);
        init(context);
    }

    public AbsWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AbsWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mInflater = LayoutInflater.from(context);
        setClickable(true);
        // Focusable so show can give the window focus and it receives the back key.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * 创建窗口内容，id 即窗口 id。子类先调用 super.build 再放入内容。
     */
    public void build(int id) {
        // The view id doubles as the window id reported to ListenerWindowStatus.
        setId(id);
        mBuilt = true;
        // 内容画到状态栏下面时，窗口让出状态栏的高度；按屏幕坐标摆放内容的窗口不让
        setFitsSystemWindows(!noPaddingTop);
    }

    /** 窗口是否已创建内容 */
    public boolean isBuilt() {
        return mBuilt;
    }

    /** 把内容放入窗口 */
    protected void addRoot(View view) {
        // A view still attached elsewhere is detached first, since addView refuses a view that
        // already has a parent.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        addView(view);
    }

    /**
     * 以 id 打开窗口并加到 parent 上。窗口已打开时不做任何事。
     */
    public void show(ViewGroup parent, int id) {
        // A null parent, or a window already showing, even one in the middle of closing, is
        // ignored.
        if (mShowing || parent == null) {
            return;
        }
        if (!mBuilt) {
            build(id);
        } else {
            setId(id);
        }
        // Detached from any earlier parent so it can move to the new one.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mShowing = true;
        // Reset for the new showing; mShowing is set before the listener is told.
        mClosing = false;
        if (mFocusEnabled) {
            requestFocus();
        }
        if (mAnimationEnabled) {
            onEnterAnimation();
        }
        if (mListenerWindowStatus != null) {
            // The listener is called once the enter animation has been started, not when it ends.
            mListenerWindowStatus.onOpened(getId());
        }
    }

    /** 窗口是否打开着（关闭动画进行中也算打开） */
    public boolean isShowing() {
        return mShowing;
    }

    /** 带关闭动画关闭窗口 */
    public void close() {
        // A second close while the first is animating does nothing.
        if (!mShowing || mClosing) {
            return;
        }
        mClosing = true;
        if (!mAnimationEnabled) {
            finishClose();
            return;
        }
        onCloseAnimation();
        // Fallback: if no end arrives within CLOSE_TIMEOUT milliseconds, mCloseTimeout finishes
        // the close.
        postDelayed(mCloseTimeout, CLOSE_TIMEOUT);
    }

    /** 不播放动画，立即关闭窗口 */
    public void closeWithoutAnimation() {
        if (!mShowing) {
            return;
        }
        mClosing = true;
        finishClose();
    }

    private void finishClose() {
        // Cancelled on every path, so a pending timeout cannot fire after the window is opened
        // again.
        removeCallbacks(mCloseTimeout);
        // Returns when already closed, so a later arrival from another path does nothing.
        if (!mShowing) {
            return;
        }
        mShowing = false;
        mClosing = false;
        mRunningCloseAnimations = 0;
        // 关闭动画停在终点（fillAfter），再次打开前要清掉
        clearAnimation();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).clearAnimation();
        }
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // onClosed runs after the view has been removed and before the listener is told.
        onClosed();
        if (mListenerWindowStatus != null) {
            mListenerWindowStatus.onClosed(getId());
        }
    }

    /** 窗口移除后调用，子类在此释放资源 */
    protected void onClosed() {
    }

    public void enableAnimation() {
        mAnimationEnabled = true;
    }

    public void disableAnimation() {
        mAnimationEnabled = false;
    }

    public boolean isAnimationEnabled() {
        return mAnimationEnabled;
    }

    /** 窗口打开时获取焦点，接收返回键 */
    public void enableFocus() {
        mFocusEnabled = true;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /** 窗口不获取焦点，按键留给下面的页面 */
    public void disableFocus() {
        // Also stops show from requesting focus and dispatchKeyEvent from closing on back.
        mFocusEnabled = false;
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    public void setListenerWindowStatus(ListenerWindowStatus listener) {
        mListenerWindowStatus = listener;
    }

    /** 窗口底部的内容，没有时为 null */
    public View getBottomView() {
        return null;
    }

    /** 窗口顶部的内容，没有时为 null */
    public View getTopView() {
        return null;
    }

    /** 进入动画，默认无 */
    public void onEnterAnimation() {
    }

    /**
     * 关闭动画。子类的动画结束时须交给 {@link #mAnimationListener}，默认没有动画，直接移除。
     */
    public void onCloseAnimation() {
        // Posted rather than called directly, so close() has already scheduled the timeout by the
        // time finishClose cancels it.
        post(new Runnable() {
            @Override
            public void run() {
                if (mClosing) {
                    finishClose();
                }
            }
        });
    }

    /**
     * (x, y) 是否落在窗口内容上（窗口坐标）。默认为任一可见子视图的范围。
     */
    protected boolean contains(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Bounds are in the window's coordinates, like the touch point; invisible and gone
            // children never count.
            if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 点在内容外关闭窗口；窗口下面的页面收不到这次触摸
        if (event.getAction() == MotionEvent.ACTION_DOWN && !contains(event.getX(), event.getY())) {
            onTouchOutside();
        }
        // Returns true for every touch that reaches it, so none pass to the page below.
        return true;
    }

    /** 点在内容外，默认关闭窗口 */
    protected void onTouchOutside() {
        close();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mFocusEnabled && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The back key is consumed on both down and up, and the window closes on up only.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                close();
            }
            return true;
        }
        // Other keys, and every key when focus is disabled, go the normal way.
        return super.dispatchKeyEvent(event);
    }
}
