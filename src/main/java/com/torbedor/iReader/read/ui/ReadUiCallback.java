/*
 * Declares four input hooks that mirror the Activity methods of the same names, so the activity
 * can forward each call unchanged and skip its own handling when the hook returns true.
 */
package com.torbedor.iReader.read.ui;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * What the reading screen's activity hands on to the reader it hosts: key and touch events, which
 * the reader may consume first (returning true) before the activity's own handling.
 */
public interface ReadUiCallback {

    boolean dispatchKeyEvent(KeyEvent event);

    boolean dispatchTouchEvent(MotionEvent event);

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent event);
}
