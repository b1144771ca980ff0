/*
 * Sets up process-wide state before any screen opens: attachBaseContext publishes the instance and
 * context early, and onCreate runs the setup steps in a fixed order. It also offers a main-thread
 * Handler and runOnUiThread, so background code can reach the main thread.
 */
package com.torbedor.iReader.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.Platform.Collection.behavior.EventManager;
import com.torbedor.iReader.app.ui.HotStartMonitor;
import com.torbedor.iReader.crashcollect.CrashHandler;

/**
 * The app's Application. Before the first screen it makes the app context available (APP),
 * applies the debug settings (DebugConfig), installs the crash handler and sets up the
 * behaviour-event queue with its upload timer (EventManager).
 */
public class IreaderApplication extends Application {

    private static IreaderApplication instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static IreaderApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set here already: content providers and the first activity's attachBaseContext may ask
        // for the instance before onCreate.
        instance = this;
        APP.setAppContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        APP.setAppContext(this);
        // Loads the debug settings first; they may rebuild the server addresses in URL, so
        // everything started after this line sees the chosen host.
        DebugConfig.reload();
        CrashHandler.getInstance().init(this, false);
        new EventManager().startUploadTimer();
        // Registered last, so it only sees activities created after this point.
        registerActivityLifecycleCallbacks(new HotStartMonitor());
    }

    /** @return a Handler on the main thread */
    public Handler getHandler() {
        return handler;
    }

    /** @return the Resources the app uses now (the same as {@link #getResources()}) */
    public Resources getNowResources() {
        return getResources();
    }

    /** Runs {@code runnable} now when on the main thread, else posts it there. */
    public void runOnUiThread(Runnable runnable) {
        // Compares loopers to detect the main thread. On it, the runnable runs synchronously
        // before this method returns; elsewhere it is queued behind pending main-thread work and
        // runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
