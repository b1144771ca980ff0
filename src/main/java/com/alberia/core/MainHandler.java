/*
 * Holds one shared Handler bound to the main looper, so background code can post work to the UI
 * thread.
 */
package com.alberia.core;

import android.os.Handler;
import android.os.Looper;

/**
 * The handler of the main thread, for posting results back to the UI.
 */
public final class MainHandler {

	public static final Handler handler = new Handler(Looper.getMainLooper());

	private MainHandler() {
	}
}
