/*
 * The reader's activity. It passes its intent extras unchanged to a BookBrowserFragment started on
 * the cover-fragment stack, and forwards keys, touches, configuration, window-focus and
 * multi-window changes to that fragment. getHandler is routed to the top fragment, so posts and
 * messages aimed at this screen are handled there. The fragment calls back to keep the screen on
 * for a while after use (restScreenOn and mOffScreenRunnable), to set window brightness from the
 * reading config and to toggle the status bar.
 */
package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.dj.zhdu.R;


/**
 * The reader's screen. It hosts BookBrowserFragment on the app's cover-fragment stack and hands it
 * the intent's extras as its arguments (the shelf, the launcher, read history and
 * PluginRely.openBook put the book's path under "FilePath", which is {@link #EXTRA_BOOK_PATH}).
 * It keeps the screen on while the book is used, applies the reader's brightness to the window
 * and shows or hides the status bar for the fragment.
 */
public class Activity_BookBrowser_TXT extends ActivityBase {

    /** Arguments of the reader fragment; the intent's extras are passed on under the same keys. */
    public static final String EXTRA_BOOK_PATH = "FilePath";
    public static final String EXTRA_BOOK_ID = "BookId";
    public static final String EXTRA_POSITION = "Position";
    public static final String EXTRA_HAS_MARK = "HasMark";
    public static final String EXTRA_HIDE = "Hide";
    public static final String EXTRA_FINISHED = "Finished";
    public static final String EXTRA_CHAPTER_INDEX = "ChapterIndex";

    /** Set by whoever opens the book at EXTRA_POSITION; the reader takes the position and clears it. */
    public static boolean isJumpPending;

    /** The screen stays on this long after the last touch or key. */
    static final long SCREEN_ON_MS = 5 * 60 * 1000L;

    /** The system's screen-off timeout in ms (the reader reads it from the settings). */
    public int mScreenTimeOut;
    /** While true (auto-scroll) the screen stays on however long the reader is not touched. */
    public boolean mForceScreenOn;
    /** Lets the system turn the screen off again. */
    public final Runnable mOffScreenRunnable = new Runnable() {
        @Override
        public void run() {
            offScreenOn();
        }
    };

    private BookBrowserFragment reader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A copy of the extras, or an empty bundle when there are none, so the fragment always
        // gets arguments.
        Bundle args = getIntent().getExtras() == null ? new Bundle() : new Bundle(getIntent().getExtras());
        reader = new BookBrowserFragment();
        getCoverFragmentManager().startFragment(reader, args);
    }

    @Override
    protected void onDestroy() {
        // Removes a pending screen-off post, which went through the same getHandler route.
        getHandler().removeCallbacks(mOffScreenRunnable);
        super.onDestroy();
    }

    /** Messages and posts of this screen go to the reader while it shows, as on the shelf. */
    @Override
    public Handler getHandler() {
        // Falls back to the activity's own handler when no fragment is on the stack.
        if (getCoverFragmentManager() != null && getCoverFragmentManager().getTopFragment() != null) {
            return getCoverFragmentManager().getTopFragment().getHandler();
        }
        return super.getHandler();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The reader gets the key first; if it consumed it, the activity never sees it.
        return reader.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return reader.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return reader.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    /** The reader sees every touch first (it only watches them); the views then get it. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The reader's result is ignored, so views still receive every touch.
        reader.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reader.onConfigurationChanged(newConfig);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (reader != null) {
            reader.onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (reader != null) {
            reader.onWindowFocusChanged(hasFocus);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /** Closes the reader. */
    public void exit() {
        finish();
        Util.overridePendingTransition(this, 0, R.anim.anim_book_read_out);
    }

    /** Opens the book at {@code path} again in a new reader screen, in place of this one. */
    public void reopenBook(int bookId, String path) {
        Intent intent = new Intent(this, Activity_BookBrowser_TXT.class);
        intent.putExtra(EXTRA_BOOK_PATH, path);
        intent.putExtra(EXTRA_BOOK_ID, String.valueOf(bookId));
        // This screen is finished before the new one starts, so the stack holds a single reader.
        finish();
        startActivity(intent);
        // No animation, so the reopen looks like a refresh.
        Util.overridePendingTransition(this, 0, 0);
    }

    /** The book is open: the screen stays on while it is read. */
    public void onBookOpened() {
        restScreenOn();
    }

    /** Keeps the screen on. */
    public void setScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Lets the system turn the screen off, unless it is forced on. */
    public void offScreenOn() {
        // While forced on, the keep-on flag stays set even when the off runnable fires.
        if (!mForceScreenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Keeps the screen on from now: it goes off about {@link #SCREEN_ON_MS} after this call (the
     * system's own timeout still counts when it is longer), or never while forced on.
     */
    public void restScreenOn() {
        Handler handler = getHandler();
        handler.removeCallbacks(mOffScreenRunnable);
        setScreenOn();
        if (!mForceScreenOn) {
            // The post fires early by the system's own timeout, which then runs after the flag
            // clears. Example: a 60000 ms system timeout posts after 240000 ms, so the screen goes
            // off about 5 minutes after the call; a timeout above 5 minutes posts at once.
            handler.postDelayed(mOffScreenRunnable, Math.max(0L, SCREEN_ON_MS - Math.max(0, mScreenTimeOut)));
        }
    }

    /** Applies the reader's brightness (the night one in a night theme), or the system's when set so. */
    public void setBrightnessToConfig() {
        Config_Read config = Config_Read.current();
        boolean night = config.isNightMode();
        boolean auto = night ? config.mEnableAutoBrightnessForNight : config.mEnableAutoBrightness;
        // BRIGHTNESS_OVERRIDE_NONE makes the window follow the system setting; otherwise the
        // config's level for the current theme is used.
        setWindowBrightness(auto ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                : night ? config.mBrightnessForNight : config.mBrightness);
    }

    /** The window follows the system's brightness again. */
    public void setBrightnessToSystem() {
        setWindowBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    private void setWindowBrightness(float brightness) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = brightness;
        getWindow().setAttributes(params);
    }

    public boolean isScreenPortrait() {
        // Any orientation other than landscape, including an undefined one, counts as portrait.
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public void showSystemStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void hideSystemStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
