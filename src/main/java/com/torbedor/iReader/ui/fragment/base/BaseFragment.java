package com.torbedor.iReader.ui.fragment.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. These fragments are not added through a FragmentManager: a
 * {@link CoverFragmentManager} or a parent fragment (MainTabFragment) attaches them and calls their
 * lifecycle methods directly. Each fragment has a main-thread {@link Handler} whose messages go to
 * {@link #handleMessage(Message)}, an optional presenter, and a list of views to notify when the
 * theme changes.
 *
 * @param <P> the presenter type
 */
public class BaseFragment<P extends FragmentPresenter> extends Fragment implements Handler.Callback {

    protected P mPresenter;

    private Handler mHandler;
    private CoverFragmentManager mCoverFragmentManager;
    private BaseFragment mParentCallback;
    private boolean mShowing;
    private final List<View> mThemeViews = new ArrayList<>();

    public void setPresenter(P presenter) {
        mPresenter = presenter;
    }

    /**
     * Handler on the main thread; its messages are passed to {@link #handleMessage(Message)}.
     */
    public Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper(), this);
        }
        return mHandler;
    }

    /**
     * Returns true when the message was handled. Nothing is handled here.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    public CoverFragmentManager getCoverFragmentManager() {
        return mCoverFragmentManager;
    }

    public void setCoverFragmentManager(CoverFragmentManager manager) {
        mCoverFragmentManager = manager;
    }

    /**
     * Sets the fragment that hosts this one (a tab's MainTabFragment); see
     * {@link #replaceFragment(BaseFragment, BaseFragment)}.
     */
    public void setParentCallbak(BaseFragment parent) {
        mParentCallback = parent;
    }

    /**
     * Puts {@code replace} in the place of {@code fragment}. Here the request goes to the parent
     * set with {@link #setParentCallbak}; a hosting fragment overrides this to do the swap.
     */
    public void replaceFragment(BaseFragment fragment, BaseFragment replace) {
        if (mParentCallback != null) {
            mParentCallback.replaceFragment(fragment, replace);
        }
    }

    /**
     * True between {@link #onStart()} and {@link #onStop()}.
     */
    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Registers a view to be told about theme changes; views that implement
     * {@link OnThemeChangedListener} are called from {@link #onThemeChanged(boolean)}.
     */
    public void addThemeView(View view) {
        if (view != null && !mThemeViews.contains(view)) {
            mThemeViews.add(view);
        }
    }

    public void onThemeChanged(boolean isChangeDay) {
        for (View view : mThemeViews) {
            if (view instanceof OnThemeChangedListener) {
                ((OnThemeChangedListener) view).onThemeChanged(isChangeDay);
            }
        }
    }

    /**
     * True when the activity draws under a translucent status bar.
     */
    public boolean getIsImmersive() {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        int flags = activity.getWindow().getAttributes().flags;
        return (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0
                || (activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
    }

    /**
     * The support library's version installs a factory on the host's inflater, which an inflater
     * accepts only once. Several of these fragments share one activity, so each one gets its own
     * copy of the activity's inflater.
     */
    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        Context context = getContext();
        if (context == null) {
            return super.onGetLayoutInflater(savedInstanceState);
        }
        return LayoutInflater.from(context).cloneInContext(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mPresenter != null) {
            mPresenter.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mShowing = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        mShowing = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.onDestroy();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mThemeViews.clear();
    }

    /**
     * Back key; returns true when consumed.
     */
    public boolean onBackPress() {
        return false;
    }

    /**
     * Menu key; returns true when consumed.
     */
    public boolean onMenuOpened() {
        return false;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /**
     * Result of a screen this fragment started.
     */
    protected void onFragmentResult(int viewId, int resultCode, Intent data) {
    }

    /** Whether the fragment may be destroyed while covered. */
    public boolean canRecyle() {
        return true;
    }

    /** Whether swipe-back closes this screen. */
    protected boolean enableGesture() {
        return true;
    }

    /** Whether the screen has a toolbar. */
    protected boolean isUseToolbar() {
        return true;
    }

    /** Whether only forced app updates may be announced over this screen. */
    public boolean showUpdateOnlyForce() {
        return true;
    }

    public boolean hasWebView() {
        return false;
    }
}
