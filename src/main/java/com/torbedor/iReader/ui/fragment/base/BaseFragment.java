/*
 * Base class tying a fragment to an optional presenter, a main-thread Handler made on first use, a
 * cover-stack manager, an optional hosting fragment and a toolbar. Lifecycle callbacks (onCreate,
 * onViewCreated, onActivityCreated, onResume, onPause, onSaveInstanceState, onDestroy) call super
 * first and then pass the call to the presenter if one is set, so setPresenter must come before
 * them to be seen. Messages go to the presenter first and then up the chain of parents.
 * onCreateView builds the toolbar, onViewCreated places it and registers a local receiver, and
 * onDestroyView unregisters it. The hook methods return neutral defaults for subclasses to
 * override.
 */
package com.torbedor.iReader.ui.fragment.base;
import com.torbedor.iReader.theme.loader.ThemeManager;
import android.widget.TextView;
import com.torbedor.iReader.ui.view.widget.FloatView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.plugin.PluginRely;
import android.widget.FrameLayout;
import android.view.ViewGroup;
import android.content.IntentFilter;
import android.content.BroadcastReceiver;
import com.torbedor.iReader.toolbar.ZYToolbar;
import android.view.MenuItem;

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
public class BaseFragment<P extends FragmentPresenter> extends Fragment implements Handler.Callback, com.torbedor.iReader.toolbar.IToolbar {

    /**
     * Null unless setPresenter was called, and every forwarding site checks for that.
     */
    protected P mPresenter;

    private Handler mHandler;
    private CoverFragmentManager mCoverFragmentManager;
    private BaseFragment mParentCallback;
    private boolean mShowing;
    private boolean mStoped;
    private final List<View> mThemeViews = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public void setPresenter(Object presenter) {
        // Generic erasure makes this cast unchecked, so a presenter of another type is stored
        // without any check here.
        mPresenter = (P) presenter;
    }

    /**
     * Handler on the main thread; its messages are passed to {@link #handleMessage(Message)}.
     */
    public Handler getHandler() {
        // Made on first use with this fragment as its Callback. Being bound to the main looper, it
        // delivers on the main thread whichever thread posts.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper(), this);
        }
        return mHandler;
    }

    /**
     * Returns true when the message was handled: by the presenter, else by the hosting fragment
     * (see {@link #setParentCallbak}), so a page inside a tab passes the tab's messages on.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // && binds tighter than ||. The parent is asked only when there is no presenter or the
        // presenter returns false, and the parent's own handleMessage may pass the message further
        // up.
        return mPresenter != null && mPresenter.handleMessage(msg)
                || mParentCallback != null && mParentCallback.handleMessage(msg);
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
        // Without a parent the request is dropped, so the chain ends at a fragment that overrides
        // this method.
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
     * True from {@link #onStop()} until the next {@link #onStart()}.
     */
    public boolean isStoped() {
        return mStoped;
    }

    /**
     * Registers a view to be told about theme changes; views that implement
     * {@link OnThemeChangedListener} are called from {@link #onThemeChanged(boolean)}.
     */
    public void addThemeView(View view) {
        // Null views and duplicates are ignored, so a view is notified once even if registered
        // twice.
        if (view != null && !mThemeViews.contains(view)) {
            mThemeViews.add(view);
        }
    }

    public void onThemeChanged(boolean isChangeDay) {
        for (View view : mThemeViews) {
            // Views that do not implement the listener stay in the list but get no call.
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
        // Either the window flag or the layout-fullscreen UI flag counts, since each lets content
        // extend under the status bar.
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
        // Before the fragment is attached there is no context, so the default inflater is used.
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
        // Both flags flip together here and in onStop, and before the first onStart both are
        // false.
        mShowing = true;
        mStoped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        mShowing = false;
        mStoped = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.onDestroy();
        }
        // Pending messages and posted runnables are dropped, so none reaches handleMessage after
        // destroy.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        // Drops the references to the views so the destroyed fragment no longer holds them.
        mThemeViews.clear();
    }

    /**
     * Back key; returns true when consumed.
     */
    public boolean onBackPress() {
        return false;
    }

    /**
     * Key events the hosting activity passes on; each returns true when consumed.
     */
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        return false;
    }

    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        return false;
    }

    /**
     * Touch events the hosting activity passes on first; returns true when consumed.
     */
    public boolean dispatchTouchEvent(android.view.MotionEvent event) {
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

    /**
     * These fragments are attached with a host that is not a FragmentActivity, which can start no
     * activity for a result: they start activities through their activity, whose
     * {@link CoverFragmentManager} hands the result back.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // getActivity() is used unchecked, so this needs an attached fragment. The request code
        // reaches the activity unchanged.
        getActivity().startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        // Goes through the activity for the same reason as startActivityForResult.
        getActivity().startActivity(intent, options);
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


    /** Result set by {@link #setResult}, for the screen that opened this one. */
    private int mResultCode;
    private Intent mResultData;

    /** A toolbar menu item was tapped; returns true when handled. Nothing is handled here. */
    public boolean onToolMenuItemClick(MenuItem item) {
        return false;
    }

    /** Sets the result this screen hands back to the one that opened it when it closes. */
    public void setResult(int resultCode, Intent data) {
        // Overwrites any earlier result; the last call before closing wins.
        mResultCode = resultCode;
        mResultData = data;
    }

    /**
     * The screen's title bar. It is made when a fragment whose {@link #isUseToolbar()} is true
     * calls {@code super.onCreateView}, filled by {@link #assembleToolbar()}, and put above the
     * fragment's view in {@link #onViewCreated}.
     */
    protected ZYToolbar mToolbar;

    /** A view floating over the page that follows the book-store header; null if none. */
    public FloatView mFloatView;

    /** Receives the local broadcasts of {@link #getIntentFilter()} while the view exists. */
    private BroadcastReceiver mLocalReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The toolbar is made once per fragment. Because mToolbar survives the view being rebuilt,
        // a second onCreateView reuses it and assembleToolbar does not run again.
        if (isUseToolbar() && mToolbar == null && getActivity() != null) {
            mToolbar = new ZYToolbar(getActivity());
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigation clicks route through an overridable method, which closes the
                    // screen by default.
                    onNavigationClick(v);
                }
            });
            mToolbar.setOnMenuItemClickListener(new android.support.v7.widget.Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The menu result is passed back, so false leaves the item unhandled.
                    return onToolMenuItemClick(item);
                }
            });
            assembleToolbar();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Puts the toolbar, if one was made, at the top of the frame the fragment's view is wrapped
     * in, moving the content below it; and registers {@link #getIntentFilter()}'s receiver.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Placement happens only while the toolbar is not yet in a parent and the view is a
        // non-empty FrameLayout. The parent check keeps a repeated onViewCreated from adding the
        // toolbar twice.
        if (mToolbar != null && mToolbar.getParent() == null && view instanceof FrameLayout
                && ((FrameLayout) view).getChildCount() > 0) {
            FrameLayout frame = (FrameLayout) view;
            // Under a translucent status bar, the bar grows by the status-bar height and pads its
            // contents down by the same amount. For example, a 63 px status bar plus 48 dp at
            // density 3 (144 px) gives a 207 px bar.
            int top = isTranslucentStatus() ? Util.getStatusBarHeight() : 0;
            int height = Util.dipToPixel(getResources(), 48);
            mToolbar.setPadding(mToolbar.getPaddingLeft(), top, mToolbar.getPaddingRight(), mToolbar.getPaddingBottom());
            View content = frame.getChildAt(0);
            // Whether the content itself also applies the window insets is left to
            // needsetFitsSystemWindows.
            content.setFitsSystemWindows(needsetFitsSystemWindows());
            // The cast holds because children of a FrameLayout carry FrameLayout params, which are
            // margin params.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
            // The content starts below the bar by exactly the bar's height, so nothing is hidden
            // under it.
            params.topMargin = top + height;
            content.setLayoutParams(params);
            // Added last, so the toolbar draws over the content.
            frame.addView(mToolbar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, top + height));
        }
        IntentFilter filter = getIntentFilter();
        // The null check keeps one registration across repeated onViewCreated calls. onDestroyView
        // unregisters the receiver and clears it, so a rebuilt view registers again.
        if (filter != null && mLocalReceiver == null) {
            mLocalReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The receiver only forwards to handlerReceive, so subclasses never touch
                    // registration.
                    handlerReceive(context, intent);
                }
            };
            PluginRely.registerReceiverLocalBroadcast(mLocalReceiver, filter);
        }
        if (mPresenter != null) {
            // The presenter is told after the toolbar and receiver are in place, so it sees the
            // final view tree.
            mPresenter.onViewCreated(view, savedInstanceState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mLocalReceiver != null) {
            // Cleared so that the next onViewCreated registers a new receiver.
            PluginRely.unregisterReceiverLocalBroadcast(mLocalReceiver);
            mLocalReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPresenter != null) {
            mPresenter.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPresenter != null) {
            mPresenter.onPause();
        }
    }

    /** Fills {@link #mToolbar} (title, navigation icon, menu). Nothing here. */
    public void assembleToolbar() {
    }

    /**
     * Makes the ZYToolbar in the screen's own layout {@link #mToolbar}: its navigation closes the
     * screen and its menu taps go to {@link #onToolMenuItemClick}. A screen whose layout holds its
     * bar calls it once the view exists and fills the bar after calling super.
     */
    protected void initToolbar(View view) {
        // Overwrites any toolbar built in onCreateView with the one the attacher returns.
        mToolbar = new com.torbedor.iReader.toolbar.ToolbarAttacher().attach(this, view);
    }

    /** The toolbar's navigation (back) button: closes the screen. */
    public void onNavigationClick(View v) {
        finish();
    }

    /** Closes this screen if a {@link CoverFragmentManager} shows it. */
    public void finish() {
        if (mCoverFragmentManager != null) {
            // Without a cover manager this does nothing.
            mCoverFragmentManager.finishFragment(this);
        }
    }

    /** Whether the screen's show or close animation runs; the cover stack shows screens without one. */
    public boolean isAnimating() {
        return false;
    }

    /** Told when the screen's show or close animation starts ({@code true}) or ends. */
    public void onAnimation(boolean isAnimating) {
    }

    /** Asks for light status-bar content ({@code true}, over a picture) or dark content while this screen shows. */
    public void setImmersiveStatus(boolean isImmersive) {
        if (getCoverFragmentManager() != null) {
            // Without a cover manager the request is ignored.
            getCoverFragmentManager().setStatusBarMode(isImmersive);
        }
    }

    /** The night mode was switched. Nothing here. */
    public void onNightChanged() {
    }

    /** Whether the screen draws under a translucent status bar (its toolbar then reaches under it). */
    public boolean isTranslucentStatus() {
        return false;
    }

    /** Whether the fragment's content (below the toolbar) should fit the system windows. */
    public boolean needsetFitsSystemWindows() {
        return true;
    }

    /** Animation resource for showing ({@code enter}) or closing the screen; 0 for none. */
    protected int onCreateAnimation(boolean enter) {
        return 0;
    }

    /** Local broadcasts this fragment wants, given to {@link #handlerReceive}; null for none. */
    protected IntentFilter getIntentFilter() {
        return null;
    }

    /** A local broadcast matching {@link #getIntentFilter()}. */
    protected void handlerReceive(Context context, Intent intent) {
    }

    /** Scrolls the page smoothly back to its top. Nothing here. */
    public void onSmoothScrollToTop() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPresenter != null) {
            mPresenter.onSaveInstanceState(outState);
        }
    }

    /** Finds a view in this fragment's view; null before the view exists. */
    public View findViewById(int id) {
        View root = getView();
        return root == null ? null : root.findViewById(id);
    }


    /**
     * Registers a view like {@link #addThemeView(View)} and gives its attribute {@code attr} the
     * theme resource {@code resId}: "background" (a drawable), "textColor" (a colour, TextViews)
     * or "paddingBottom" (a dimension). Only the default theme exists, so the value is set once.
     */
    public void addThemeView(View view, String attr, int resId) {
        // A null view is neither registered nor styled.
        if (view == null) {
            return;
        }
        addThemeView(view);
        ThemeManager theme = ThemeManager.getInstance();
        // An unknown attribute, or textColor on a view that is not a TextView, registers the view
        // but sets nothing.
        if ("background".equals(attr)) {
            view.setBackground(theme.getDrawable(resId));
        } else if ("textColor".equals(attr) && view instanceof TextView) {
            ((TextView) view).setTextColor(theme.getColor(resId));
        } else if ("paddingBottom".equals(attr)) {
            // Only the bottom padding changes; the other three sides keep their values.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(),
                    theme.getDimensionPixelSize(resId));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mPresenter != null) {
            mPresenter.onActivityCreated(savedInstanceState);
        }
    }

    /** Shows the app's "working…" dialog with {@code message} (see APP.showProgressDialog). */
    public void showProgressDialog(String message) {
        // Only passes the call to APP, so the dialog belongs to the app, not to this fragment.
        com.torbedor.iReader.app.APP.showProgressDialog(message);
    }

    /** As {@link #showProgressDialog(String)}; {@code callback} is told, with {@code tag}, when the user cancels it. */
    public void showProgressDialog(String message, com.torbedor.iReader.app.APP.CancelCallback callback, Object tag) {
        com.torbedor.iReader.app.APP.showProgressDialog(message, callback, tag);
    }

    /** Hides the dialog of {@link #showProgressDialog(String)}, or the app's cancelable one. */
    public void hideProgressDialog() {
        // Hides whichever of the app's progress dialogs is showing, whichever fragment opened it.
        com.torbedor.iReader.app.APP.hideProgressDialog();
    }
}
