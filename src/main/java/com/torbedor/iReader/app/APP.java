package com.torbedor.iReader.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.adThird.GDTActionHelper;
import com.torbedor.iReader.adThird.TDHelper;
import com.torbedor.iReader.adThird.TTAdManagerHolder;
import com.torbedor.iReader.adThird.ThirdPartyStats;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.view.widget.ToastHelper;

/**
 * Static facade of the running app: its context and resources, the activity in front, messages
 * to that activity, and the start-up steps the splash screen runs (the {@code init*} methods).
 */
public final class APP {

    /** The splash screen while it is open (WelcomeActivity or ShowAdActivity), else null. */
    public static Activity welcomeActivity;

    /** Set once the main screen (ActivityBookShelf) has been created. */
    public static boolean isStartBookShelf;

    private static Context appContext;
    private static Activity currActivity;
    private static boolean receiversRegistered;

    private APP() {
    }

    /** Called by IreaderApplication before anything else runs. */
    static void setAppContext(Context context) {
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Activity getCurrActivity() {
        return currActivity;
    }

    /** Sets the activity in front; null when it goes away. */
    public static void setCurrActivity(Activity activity) {
        currActivity = activity;
    }

    public static String getPackageName() {
        return appContext.getPackageName();
    }

    public static Resources getResources() {
        return appContext.getResources();
    }

    public static String getString(int resId) {
        return appContext.getString(resId);
    }

    /** Mode for the app's SharedPreferences files. */
    public static int getPreferenceMode() {
        return Context.MODE_PRIVATE;
    }

    public static void showToast(int resId) {
        ToastHelper.show(getString(resId));
    }

    /**
     * Sends a message to the handler of the activity in front, if that is one of the app's
     * ActivityBase screens; otherwise the message is dropped.
     */
    public static void sendEmptyMessage(int what) {
        sendEmptyMessage(what, 0);
    }

    public static void sendEmptyMessage(int what, long delayMillis) {
        Activity activity = currActivity;
        if (activity instanceof ActivityBase) {
            Handler handler = ((ActivityBase) activity).getHandler();
            if (handler != null) {
                handler.sendEmptyMessageDelayed(what, delayMillis);
            }
        }
    }

    /** Loads the theme (ThemeManager) so screens can take their colours and drawables. */
    public static void initTheme() {
        ThemeManager.getInstance();
    }

    /** Starts the ad SDK. */
    public static void initAdManager() {
        TTAdManagerHolder.init(appContext);
    }

    /** Start-up work that needs the granted permissions: creates the app's working folders. */
    public static void initOnPermission() {
        PATH.getLogDir();
        PATH.getFontDir();
        PATH.getCacheDir();
    }

    /** Starts the analytics SDKs (TalkingData, GDT actions, third-party stats). */
    public static void initDJThirdSDK(IreaderApplication application) {
        TDHelper.init(application);
        GDTActionHelper.init(application);
        ThirdPartyStats.init();
    }

    /**
     * Runs on the splash screen's worker thread before the main screen opens: loads the font
     * registry from disk there instead of on the UI thread.
     */
    public static void initAPPOnWelcome() {
        FontConfig.getInstance();
    }

    /**
     * Background start-up work run after the main screen was asked to open. Nothing is left for
     * it in this build.
     */
    public static void initOnThread() {
    }

    /**
     * From Android 7 (N) connectivity broadcasts reach only receivers registered at run time, so
     * the network-change receiver is registered here (once). It tells the ad module the new
     * network type.
     */
    public static synchronized void registerBroadcastReceiversIfAboveAndroidN(Context context) {
        if (receiversRegistered || Build.VERSION.SDK_INT < 24) {
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                AdUtil.onNetConnectivityChange(Device.getNetType());
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(receiver, filter);
        }
        receiversRegistered = true;
    }

    /** Logs the user out. */
    public static void logout() {
        Account.getInstance().logout();
    }

    /**
     * Leaves the app normally: records the exit, sends the exit event and closes the activity in
     * front and the splash screen.
     */
    public static void onAppExit() {
        AppState.setExitType(0);
        BEvent.exit(0);
        Activity welcome = welcomeActivity;
        if (welcome != null) {
            welcome.finish();
            welcomeActivity = null;
        }
        Activity activity = currActivity;
        if (activity != null) {
            activity.finish();
        }
    }

    /** Ends the process (used when the app is asked to exit completely). */
    public static void killProcessWhenExit() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
