/*
 * Sets up each screen in a fixed order during onCreate: the cover-fragment stack, then the
 * transparent status bar when allowed, then the night-change registration, and then a local
 * broadcast receiver if the subclass returns a filter; onDestroy undoes the registrations and
 * drops pending handler messages. Messages posted to mHandler run on the main thread through
 * handleMessage, which consumes list-dialog messages and passes the rest to onHandleMessage.
 * Lifecycle callbacks keep the stopped flag, APP's current activity and APP's multi-window flag up
 * to date. The dialog controller, window control and night shadow are made on first use and live
 * as long as the activity.
 */
package com.torbedor.iReader.app.ui;
import com.torbedor.iReader.ui.window.WindowControl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;

/**
 * Base of the app's screens. It supplies the cover-fragment stack (the screen's fragments are
 * started on it), a main-thread handler whose messages go to {@link #handleMessage}, a night
 * shadow laid over the window, a transparent status bar, and the hooks subclasses override.
 */
public class ActivityBase extends FragmentActivity implements GlobalObserver.NightChangeObserver {

    /** Handles key events before the screen does (e.g. pop-up windows); may be null. */
    public interface KeyControl {
        /** @return true if the key event was consumed */
        boolean dispathKey(KeyEvent event);
    }

    /** Dim layer over the whole window, drawn only while the night shadow is on. */
    public static class NightShadowView extends View {

        /**
         * Semi-transparent black in ARGB, drawn over everything beneath the layer while the shadow
         * is on.
         */
        private static final int SHADOW_COLOR = 0x66000000;

        private boolean shadow;

        public NightShadowView(Context context) {
            super(context);
            // Makes sure onDraw is called for this view even though it has no background.
            setWillNotDraw(false);
        }

        public void setNightShadow(boolean shadow) {
            this.shadow = shadow;
            // Redraws at once so the new state shows without waiting for another pass.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (shadow) {
                // drawColor fills the whole canvas, so the layer dims the full window it is sized
                // to.
                canvas.drawColor(SHADOW_COLOR);
            }
        }
    }

    /** The stack of cover fragments shown in this screen; created in onCreate. */
    protected CoverFragmentManager mFragmentManager;

    /** Main-thread handler; its messages go to {@link #handleMessage(Message)}. */
    protected Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Returning false lets the Handler fall through to its own empty handleMessage, so
            // unconsumed messages end there.
            return ActivityBase.this.handleMessage(msg);
        }
    });

    protected KeyControl mControl;

    /** Set by subclasses when the screen received a new intent. */
    protected boolean mHasNewIntent;

    private NightShadowView nightShadowView;
    /**
     * False before the first onStart and after each onStart; true after onStop.
     */
    private boolean stopped;
    /**
     * Static, so the storage notice is shown at most once per process across all screens.
     */
    private static boolean sdcardAlerted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first, so the stack is ready as soon as super.onCreate returns to a subclass.
        mFragmentManager = new CoverFragmentManager(this);
        // setStatusBarColor and the flags below exist only from API 21, which
        // isTransparentStatusBarAble checks.
        if (isTransparentStatusBarAble()) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // The status bar colour takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set
            // and FLAG_TRANSLUCENT_STATUS cleared, so both steps must come before
            // setStatusBarColor.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Layout-fullscreen together with layout-stable lets the content extend under the
            // status bar while the insets stay fixed when bars show or hide.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        // Paired with unRegisterNightChangeObserver in onDestroy.
        GlobalObserver.getInstance().registerNightChangeObserver(this);
        // getIntentFilter runs inside this base onCreate, so an override must not depend on
        // subclass fields that are set after super.onCreate returns.
        IntentFilter filter = getIntentFilter();
        if (filter != null) {
            // The receiver exists only when a filter is given; onDestroy tests it for null to know
            // whether to unregister.
            localReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handlerReceive(context, intent);
                }
            };
            PluginRely.registerReceiverLocalBroadcast(localReceiver, filter);
        }
    }

    /** Receives the local broadcasts of {@link #getIntentFilter()} while the screen exists. */
    private BroadcastReceiver localReceiver;

    /** Local broadcasts this screen wants, given to {@link #handlerReceive}; null for none. */
    protected IntentFilter getIntentFilter() {
        return null;
    }

    /** A local broadcast matching {@link #getIntentFilter()}. */
    protected void handlerReceive(Context context, Intent intent) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume makes this screen APP's current activity; onDestroy clears that only if it
        // is still this one.
        APP.setCurrActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    protected void onDestroy() {
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);
        if (localReceiver != null) {
            PluginRely.unregisterReceiverLocalBroadcast(localReceiver);
        }
        // Drops every pending message and callback so none is handled after the screen is gone.
        mHandler.removeCallbacksAndMessages(null);
        // Example: A opens B, B resumes and becomes current, then A is destroyed; this check
        // leaves B in place.
        if (APP.getCurrActivity() == this) {
            APP.setCurrActivity(null);
        }
        super.onDestroy();
    }

    /** Back goes to the cover-fragment stack first; only if it does not use it does the screen. */
    @Override
    public void onBackPressed() {
        // onBackPress returning true means a cover fragment used the key, so the activity itself
        // does not go back.
        if (mFragmentManager != null && mFragmentManager.onBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Handles a message of {@link #getHandler()}. The base passes it to
     * {@link #onHandleMessage(Message)} and reports it as not consumed.
     *
     * @return true if the message was consumed
     */
    public boolean handleMessage(Message msg) {
        // Only a String[] payload is taken as a dialog; a message with this what and any other obj
        // falls through to onHandleMessage.
        if (msg.what == MSG_SHOW_LIST_DIALOG && msg.obj instanceof String[]) {
            showListDialog(msg);
            return true;
        }
        onHandleMessage(msg);
        // Every other message is passed to the hook and reported as unconsumed.
        return false;
    }

    /** Hook for the messages of this screen; the base ignores them. */
    protected void onHandleMessage(Message msg) {
    }

    public CoverFragmentManager getCoverFragmentManager() {
        return mFragmentManager;
    }

    private com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController alertDialogController;

    /** The two-button dialog of this screen, made on first use. */
    public com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController getAlertDialogController() {
        // Made on the first call and kept for the activity's lifetime, so all callers share one
        // controller.
        if (alertDialogController == null) {
            alertDialogController = new com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController();
        }
        return alertDialogController;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results also go to the cover-fragment stack, so fragments started there receive them.
        if (mFragmentManager != null) {
            mFragmentManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * @return the night-shadow layer over the window, created and added on first use
     */
    public NightShadowView getNightShadowView() {
        // The first call adds the layer as the last child of the decor view, so it lies over the
        // content and covers the whole window; later calls return the same view.
        if (nightShadowView == null) {
            nightShadowView = new NightShadowView(this);
            ((ViewGroup) getWindow().getDecorView()).addView(nightShadowView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return nightShadowView;
    }

    /** Closes the splash screen if it is still open below this screen. */
    public void closeWelcomeActivity() {
        Activity welcome = APP.welcomeActivity;
        // Skipped when this screen is the splash itself; the static reference is cleared only
        // after the splash is finished.
        if (welcome != null && welcome != this) {
            welcome.finish();
            APP.welcomeActivity = null;
        }
    }

    /** Whether the phone shows a system navigation bar. */
    public boolean phoneHasNav() {
        // A height of 0 counts as no navigation bar.
        return com.torbedor.iReader.app.DeviceInfor.getNavigationBarHeight(this) > 0;
    }

    /** @return whether the content is laid out under a transparent status bar */
    public boolean isTransparentStatusBarAble() {
        // Both the API level and the subclass hook must allow it; on API 20 and below the result
        // is always false.
        return Build.VERSION.SDK_INT >= 21 && isSupportTranslucentBar();
    }

    /** Whether this screen wants a transparent status bar; true unless overridden. */
    protected boolean isSupportTranslucentBar() {
        return true;
    }

    /** Shows a notice (once per process) when the external storage is not available. */
    public void alertSdcard() {
        // The flag is set only when a notice is actually shown, so while storage stays mounted
        // each call checks the state again.
        if (sdcardAlerted || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }
        sdcardAlerted = true;
        Toast.makeText(this, "存储卡不可用，书籍和下载功能可能无法使用", Toast.LENGTH_LONG).show();
    }

    /** Hook called when the theme changed; the base does nothing. */
    public void onThemeChanged(boolean isChanged) {
    }

    /** Called by GlobalObserver when the night mode changed; redraws the night shadow. */
    @Override
    public void onNightChanged() {
        if (nightShadowView != null) {
            // The redraw uses the layer's current shadow flag; setNightShadow is what changes that
            // flag.
            nightShadowView.invalidate();
        }
    }

    /**
     * @return whether only a forced update may be offered on this screen now; false in the base
     */
    public boolean showUpdateOnlyForce() {
        return false;
    }

    /** Whether the swipe-back gesture is enabled; no screen of this build has it. */
    protected boolean isEnableGuesture() {
        return false;
    }

    /** @return true between onStop and the next onStart */
    public boolean isStoped() {
        return stopped;
    }

    /** Whether a hot-start ad may be shown over this screen; ShowAdActivity says no. */
    public boolean isSupportStartShowAd() {
        return true;
    }


    private WindowControl windowControl;

    /** The pop-up windows of this activity; made on first use. */
    public WindowControl getWindowControl() {
        if (windowControl == null) {
            // One WindowControl per activity, kept after first use.
            windowControl = new WindowControl();
        }
        return windowControl;
    }


    /** @return whether this screen shares the display with another app (multi-window) */
    public boolean isInMultiWindow() {
        // isInMultiWindowMode exists from API 24 on; on older systems the answer is false.
        return Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode();
    }

    /** Keeps {@link APP#isInMultiWindowMode} up to date for the screens that lay out by it. */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // The flag is a single static value, so whichever activity reported last sets it for every
        // screen.
        APP.isInMultiWindowMode = isInMultiWindowMode;
    }

    /** Handler message: a dialog; obj = {title, message}, arg1 = the array of its two buttons. */
    public static final int MSG_SHOW_LIST_DIALOG = 3103;

    /**
     * The listener and extra are kept after a dialog is shown, so later MSG_SHOW_LIST_DIALOG
     * messages reuse them until they are replaced.
     */
    private com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener dialogListener;
    private Object dialogExtra;

    /** The listener (and the extra it gets) of the next dialog shown through {@link #MSG_SHOW_LIST_DIALOG}. */
    public void setDialogEventListener(com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener listener, Object extra) {
        dialogListener = listener;
        dialogExtra = extra;
    }

    private void showListDialog(Message msg) {
        String[] texts = (String[]) msg.obj;
        // texts[0] is the title and texts[1], if present, is the message, otherwise an empty one;
        // the array must hold at least one string, and arg1 is passed on unchanged.
        com.torbedor.iReader.app.APP.showDialog(texts[0], texts.length > 1 ? texts[1] : "", msg.arg1, dialogListener, dialogExtra);
    }

    /** Closes the progress dialog shown over the app, if any. */
    public void hideProgressDialog() {
        com.torbedor.iReader.app.APP.hideProgressDialog();
    }

    /** Shows the app's "working…" dialog with {@code message}. */
    public void showProgressDialog(String message) {
        APP.showProgressDialog(message);
    }

    /** Shows the "working…" dialog; {@code callback} hears of a cancel, with {@code tag}. */
    public void showProgressDialog(String message, APP.CancelCallback callback, Object tag) {
        APP.showProgressDialog(message, callback, tag);
    }
}
