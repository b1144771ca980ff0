/*
 * Holds process-wide static state: the application context, the activity in front, the splash
 * screen and one shared progress dialog. UI requests are routed through that state. Messages reach
 * the front activity's handler only when it is an ActivityBase. Dialogs need a front activity that
 * is not finishing, or the call returns silently. setAppContext must run before any method that
 * reads appContext, because those use it without a null check. The init* methods are separate
 * start-up steps, and the receiver registration is guarded by a flag so repeated calls register
 * only once.
 */
package com.torbedor.iReader.app;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import android.webkit.WebView;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.online.ui.booklist.detail.BookListRequest;
import com.torbedor.net.HttpCallback;
import com.torbedor.iReader.tools.Util;
import android.widget.TextView;
import android.widget.FrameLayout;
import android.util.TypedValue;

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
import com.torbedor.iReader.fileDownload.apk.ApkReceiver;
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

    /**
     * Null until setAppContext runs. Before that, getPackageName, getResources, getString and the
     * fallback in startActivity throw NullPointerException.
     */
    private static Context appContext;
    /**
     * A plain static with no locking. Callers copy it into a local first, so one check-then-use
     * sequence always sees a single activity.
     */
    private static Activity currActivity;
    /**
     * Read and written only inside the synchronized register method, so the receivers are added at
     * most once per process.
     */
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
        // Orientation is sampled only when an activity comes in. Passing null keeps the last
        // isScreenPortrait value, and any orientation other than landscape, including undefined,
        // counts as portrait.
        currActivity = activity;
        if (activity != null) {
            isScreenPortrait = activity.getResources().getConfiguration().orientation
                    != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        }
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
        // MODE_PRIVATE limits the preference files to this app's user id.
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
        // A delay of 0 posts the message at once through the same ActivityBase check as the
        // delayed form.
        sendEmptyMessage(what, 0);
    }

    /** Sends {@code msg} to the handler of the activity in front, as {@link #sendEmptyMessage(int)} does. */
    public static void sendMessage(android.os.Message msg) {
        // The local copy keeps the instanceof check and the send on the same activity even if
        // setCurrActivity runs in between.
        Activity activity = currActivity;
        if (activity instanceof ActivityBase && ((ActivityBase) activity).getHandler() != null) {
            ((ActivityBase) activity).getHandler().sendMessage(msg);
        }
    }

    /** Sends message {@code what} with {@code obj}, as {@link #sendMessage(android.os.Message)}. */
    public static void sendMessage(int what, Object obj) {
        // Message.obtain is given a null target; the handler's sendMessage sets itself as the
        // target when it enqueues the message.
        sendMessage(android.os.Message.obtain(null, what, obj));
    }

    /** Sends message {@code what} with {@code arg1} and {@code arg2}, as {@link #sendMessage(android.os.Message)}. */
    public static void sendMessage(int what, int arg1, int arg2) {
        sendMessage(android.os.Message.obtain(null, what, arg1, arg2));
    }

    /** Starts {@code intent} from the activity in front (from the app context when there is none). */
    public static void startActivity(android.content.Intent intent) {
        Activity activity = currActivity;
        // Without a front activity the app context starts the intent. A non-activity context needs
        // FLAG_ACTIVITY_NEW_TASK, and addFlags adds it to the caller's own intent object.
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            appContext.startActivity(intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * The delay is in milliseconds from now. The message goes to whichever ActivityBase is in
     * front at call time, not at delivery time.
     */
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
        // Called only to create the ThemeManager singleton; the returned instance is discarded.
        ThemeManager.getInstance();
    }

    /** Starts the ad SDK. */
    public static void initAdManager() {
        // Passes appContext as it is, without the null check that AdInitializer.init makes, so
        // call it only after setAppContext.
        TTAdManagerHolder.init(appContext);
    }

    /** Start-up work that needs the granted permissions: creates the app's working folders. */
    public static void initOnPermission() {
        // Only the getters' side effects matter here; the returned paths are discarded.
        PATH.getLogDir();
        PATH.getFontDir();
        PATH.getCacheDir();
    }

    /** Starts the analytics SDKs (TalkingData, GDT actions, third-party stats). */
    public static void initDJThirdSDK(IreaderApplication application) {
        // The two SDKs that take the application get the instance passed in; ThirdPartyStats.init
        // takes no argument.
        TDHelper.init(application);
        GDTActionHelper.init(application);
        ThirdPartyStats.init();
    }

    /**
     * Runs on the splash screen's worker thread before the main screen opens: loads the font
     * registry from disk there instead of on the UI thread.
     */
    public static void initAPPOnWelcome() {
        // The first getInstance call builds the singleton, so later callers on the UI thread find
        // it ready.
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
     * network type. The APK receiver (installs and removals of apps, and the network's return
     * for the APK downloads) is registered with it.
     */
    public static synchronized void registerBroadcastReceiversIfAboveAndroidN(Context context) {
        // Returns early on repeat calls once the flag is set, and always below API 24, where the
        // flag stays false.
        if (receiversRegistered || Build.VERSION.SDK_INT < 24) {
            return;
        }
        // The receiver and the APK receiver are registered on the application context, so they are
        // not tied to the lifetime of the activity that passed the context in.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Reads the current type instead of the intent's extras, so -1 is passed on when
                // no network is connected.
                AdUtil.onNetConnectivityChange(Device.getNetType());
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // From API 33 an export flag can be given. RECEIVER_NOT_EXPORTED keeps other apps from
        // sending to this receiver, while system broadcasts such as CONNECTIVITY_ACTION still
        // arrive.
        if (Build.VERSION.SDK_INT >= 33) {
            context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(receiver, filter);
        }
        // Registered only together with the connectivity receiver, so below API 24 ApkReceiver is
        // not registered by this method.
        ApkReceiver.register(context.getApplicationContext());
        // Set last, after both registrations. An exception from either one leaves it false.
        receiversRegistered = true;
    }

    /** Logs the user out; the user's VIP membership goes with the account. */
    public static void logout() {
        Account.getInstance().logout();
        // Runs after the account logout, clearing the privilege state that belonged to the
        // logged-out user.
        privilege.PrivilegeManager.getInstance().reset();
    }

    /**
     * Leaves the app normally: records the exit, sends the exit event and closes the activity in
     * front and the splash screen.
     */
    public static void onAppExit() {
        // The normal-exit mark is written before any activity is finished.
        AppState.setExitType(0);
        BEvent.exit(0);
        // Copied into a local first. The static is cleared after finish so it does not keep
        // holding the finished screen.
        Activity welcome = welcomeActivity;
        if (welcome != null) {
            welcome.finish();
            welcomeActivity = null;
        }
        Activity activity = currActivity;
        if (activity != null) {
            // Only the front activity is finished here; other activities in the back stack are
            // left as they are.
            activity.finish();
        }
    }

    /** Ends the process (used when the app is asked to exit completely). */
    public static void killProcessWhenExit() {
        // Kills this process at once, so nothing later in the caller runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** Told when the user cancels a progress dialog (back key), with the tag it was shown with. */
    public interface CancelCallback {
        /**
         * tag is the object the dialog was given when it was shown, or null when none was given.
         */
        void onCancel(Object tag);
    }

    /** A {@link CancelCallback} of a progress dialog. */
    public interface ProgressCancelListener extends CancelCallback {
    }

    /** A {@link CancelCallback}. */
    public interface CancelListener extends CancelCallback {
    }

    /**
     * Only one progress dialog exists at a time. Each show replaces the previous one, and hide
     * sets this field back to null.
     */
    private static ProgressDialogHelper progressDialog;

    public static void showToast(String text) {
        ToastHelper.show(text);
    }

    /** Shows the "working…" dialog over the activity in front (see {@link #hideProgressDialog()}). */
    public static void showProgressDialog(String message) {
        Activity activity = currActivity;
        // A missing or finishing activity cannot host a new window, so the request is ignored.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Dismisses any earlier dialog first, so it is not left on screen with no reference to it.
        hideProgressDialog();
        progressDialog = new ProgressDialogHelper(activity);
        progressDialog.showDialog(message, null);
    }

    public static void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismissDialog();
            // Cleared so a second hide does nothing and the dialog's activity is not kept.
            progressDialog = null;
        }
    }

    /**
     * Asks a yes/no question over the activity in front, with just a title; the listener gets 11 for
     * the confirm button, 12 for cancel, with {@code extra}.
     */
    public static void showDialog(String title, IDefaultFooterListener listener, Object extra) {
        // A null message means no body view, so only the title is shown.
        showDialog(title, null, listener, extra);
    }

    /** Same as {@link #showDialog(String, IDefaultFooterListener, Object)}, with a message below the title. */
    public static void showDialog(String title, String message, final IDefaultFooterListener listener, final Object extra) {
        Activity activity = currActivity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // content stays null for a null or empty message, which gives a title-only dialog;
        // dialogMessage builds the same view.
        FrameLayout content = null;
        if (message != null && !message.isEmpty()) {
            content = new FrameLayout(activity);
            TextView text = new TextView(activity);
            text.setText(message);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // An opaque mid grey.
            text.setTextColor(0xFF666666);
            // pad is the pixel value that Util.dipToPixel2 returns for 20. The top padding is half
            // of it by integer division, so a pad of 41 gives a top of 20.
            int pad = Util.dipToPixel2(activity, 20);
            text.setPadding(pad, pad / 2, pad, pad);
            content.addView(text);
        }
        AlertDialogController controller = new AlertDialogController();
        // The wrapper hands the caller's listener the extra given here instead of the controller's
        // own extraObj.
        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object extraObj) {
                if (listener != null) {
                    listener.onEvent(which, extra);
                }
            }
        });
        // "取消" is the left button and "确定" the right one; true lets a touch outside the dialog
        // close it.
        controller.showDialog(activity, content, title, "取消", "确定", true);
    }

    /** Search words for the book store's search box hint; filled from the server, may be empty. */
    public static List<String> mSearchKeys = new CopyOnWriteArrayList<>();

    /** The reader's skin, which the skinned views draw with. */
    public static com.torbedor.iReader.theme.ITheme mITheme = new com.torbedor.iReader.theme.ITheme();

    /** Any web view: the timers it pauses and resumes are shared by all web views of the app. */
    private static WebView timerWebView;

    /** Pauses layout, parsing and JavaScript timers of all web views (main thread only). */
    public static void pauseWebViewTimers() {
        // The pause applies to every web view in the process, not just the hidden instance it is
        // called on.
        timerWebView().pauseTimers();
    }

    /** Resumes the timers paused by {@link #pauseWebViewTimers()} (main thread only). */
    public static void resumeWebViewTimers() {
        timerWebView().resumeTimers();
    }

    private static WebView timerWebView() {
        // Created on first use with the application context and then kept. Any instance works
        // because the timers are shared. Needs setAppContext to have run, and must run on the main
        // thread like any WebView construction.
        if (timerWebView == null) {
            timerWebView = new WebView(getAppContext());
        }
        return timerWebView;
    }


    /** True while the app runs in multi-window (split-screen) mode; kept by ActivityBase. */
    public static boolean isInMultiWindowMode;

    /** True while this window is the lower one of a split screen. */
    public static boolean isInMultiWindowBottom;

    /** True while the activity in front is in portrait; set as an activity comes to the front. */
    public static boolean isScreenPortrait = true;

    /** The shelf's handler while the shelf is alive (message 1111115 locates a returning book). */
    public static Handler mBookShelfHandler;

    /**
     * Set when today's reading time should be fetched again; the shelf does so (and clears it)
     * the next time its header is fully shown.
     */
    public static boolean mNeedRefreshReadTime;

    /**
     * Same as {@link #showDialog(String, String, IDefaultFooterListener, Object)}, with the labels
     * of the left and right buttons taken from the string-array resource {@code buttonsRes}.
     */
    public static void showDialog(String title, String message, int buttonsRes, final IDefaultFooterListener listener,
                                  final Object extra) {
        Activity activity = currActivity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The array must hold at least two strings: [0] is the left label and [1] the right one.
        // With fewer, the call throws ArrayIndexOutOfBoundsException.
        String[] buttons = activity.getResources().getStringArray(buttonsRes);
        AlertDialogController controller = new AlertDialogController();
        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object extraObj) {
                if (listener != null) {
                    listener.onEvent(which, extra);
                }
            }
        });
        // dialogMessage returns null for an empty message, which leaves only the title.
        controller.showDialog(activity, dialogMessage(activity, message), title, buttons[0], buttons[1], true);
    }

    /**
     * A notice with one confirm button over the activity in front; the listener (may be null)
     * gets 11 when it is pressed. {@code cancelable}: a touch outside the dialog closes it.
     */
    public static void showDialog_OK_new(String title, String message, final IDefaultFooterListener listener,
                                         boolean cancelable) {
        Activity activity = currActivity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialogController controller = new AlertDialogController();
        // The listener is passed on unwrapped, so it receives the controller's own extra object.
        controller.setListenerResult(listener);
        // A null left label leaves a single confirm button.
        controller.showDialog(activity, dialogMessage(activity, message), title, null, "确定", cancelable);
    }

    /** As {@link #showDialog_OK_new} (cancelable); {@code extra} is not used. */
    public static void showDialog_OK(String title, String message, IDefaultFooterListener listener, Object extra) {
        // extra is dropped, and cancelable is forced to true.
        showDialog_OK_new(title, message, listener, true);
    }

    /**
     * As {@link #showProgressDialog(String)}; when the user cancels it with the back key,
     * {@code callback} is told, with {@code tag}.
     */
    public static void showProgressDialog(String message, CancelCallback callback, Object tag) {
        showProgressDialog(message);
        // progressDialog is null when showProgressDialog returned early, because there was no
        // front activity or it was finishing. In that case the callback is not attached.
        if (progressDialog != null) {
            progressDialog.setDialogListener(callback, tag);
        }
    }

    /** As {@link #showProgressDialog(String, CancelCallback, Object)}, with no tag. */
    public static void showProgressDialog(String message, CancelCallback callback) {
        showProgressDialog(message, callback, null);
    }

    /** As {@link #showProgressDialog(String, CancelCallback)}, over {@code activity} when it is in front. */
    public static void showProgressDialog(Activity activity, String message, CancelCallback callback) {
        // A different activity that is not finishing gets the dialog directly. A null activity, or
        // one that is already in front, goes through the front-activity path below.
        if (activity != null && activity != currActivity && !activity.isFinishing()) {
            hideProgressDialog();
            progressDialog = new ProgressDialogHelper(activity);
            progressDialog.showDialog(message, null);
            progressDialog.setDialogListener(callback, null);
            return;
        }
        // A finishing activity also ends up here, and the dialog is then shown over currActivity
        // if that one qualifies.
        showProgressDialog(message, callback, null);
    }

    /**
     * As {@link #showDialog(String, String, int, IDefaultFooterListener, Object)}; {@code cancelable}
     * is kept for the callers' form (the dialog closes on a touch outside either way).
     */
    public static void showDialog_custom(String title, String message, int buttonsRes, IDefaultFooterListener listener,
                                         boolean cancelable, Object extra) {
        // cancelable is not passed on; the five-argument showDialog always creates a cancelable
        // dialog.
        showDialog(title, message, buttonsRes, listener, extra);
    }

    /** The book the reader found must be downloaded again (error 408); cleared with the book's status. */
    private static com.torbedor.iReader.read.Book.BookItem reDownloadBookItem;

    public static void setReDownloadBookItem(com.torbedor.iReader.read.Book.BookItem item) {
        reDownloadBookItem = item;
    }

    /** Drops what the closing reader left behind: its pending progress dialog and re-download mark. */
    public static void clearBookStatus() {
        hideProgressDialog();
        // Cleared together with the progress dialog, so no later reader session sees the old book.
        reDownloadBookItem = null;
    }

    /**
     * Offers to add the online books {@code bookIds} to one of the user's book lists
     * ({@code listName}, "" to pick one); {@code partial} says some selected books were left out
     * (local books). The lists come from the server (BookListRequest); once the books are in the
     * chosen list the user is told, and {@code listener} (may be null) gets
     * {@link AlertDialogController#EVENT_RIGHT} with the list's name.
     */
    public static void showAdd2BookListDialog(final Activity activity, final boolean partial, final String listName,
                                              final String[] bookIds, final IDefaultFooterListener listener) {
        // Returns before any request is made, so a closed screen sends nothing to the server.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final BookListRequest request = new BookListRequest();
        request.requestMyLists(new HttpCallback() {
            @Override
            public void onHttpEvent(int msgType, Object msgObj) {
                // Only msgType 5 has its text parsed. Any other type, a non-JSON answer, or an
                // answer without a "body" array leaves lists null.
                final org.json.JSONArray lists = msgType == 5 ? bookListBody(msgObj).optJSONArray("body") : null;
                // Checked after the request returns, because the screen may have closed while it
                // waited.
                if (activity.isFinishing()) {
                    return;
                }
                if (lists == null) {
                    showToast(com.vellelor.iReader.dj.zhdu.R.string.tip_net_error);
                    return;
                }
                if (lists.length() == 0) {
                    showToast(com.vellelor.iReader.dj.zhdu.R.string.booklist_none);
                    return;
                }
                // names follows the server's order, so a picker index indexes both names and
                // lists.
                final String[] names = new String[lists.length()];
                int named = -1;
                for (int i = 0; i < names.length; i++) {
                    names[i] = lists.optJSONObject(i).optString("name");
                    // If several lists carry listName, the last one wins. A null listName never
                    // matches, so the picker is shown.
                    if (names[i].equals(listName)) {
                        named = i;
                    }
                }
                final android.content.DialogInterface.OnClickListener choose = new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, final int which) {
                        // which selects the list whose "id" receives the books; names[which] is
                        // used later for the toast and the listener.
                        request.addBooks(lists.optJSONObject(which).optString("id"), bookIds, new HttpCallback() {
                            @Override
                            public void onHttpEvent(int msgType, Object msgObj) {
                                // Any other type gives an empty object, whose code defaults to -1,
                                // so the call is treated as a failure.
                                org.json.JSONObject answer = msgType == 5 ? bookListBody(msgObj) : new org.json.JSONObject();
                                if (answer.optInt("code", -1) != 0) {
                                    // The server's msg text is shown when present, otherwise the
                                    // network-error string.
                                    showToast(answer.optString("msg", getString(com.vellelor.iReader.dj.zhdu.R.string.tip_net_error)));
                                    return;
                                }
                                // When partial is set, the local-book notice is appended after a
                                // full-width comma, in one toast.
                                showToast(appContext.getString(com.vellelor.iReader.dj.zhdu.R.string.booklist_added, names[which])
                                        + (partial ? "，" + getString(com.vellelor.iReader.dj.zhdu.R.string.book_list__general__local_book_can_not_add_to_book_list) : ""));
                                if (listener != null) {
                                    // The listener always gets EVENT_RIGHT and never the extra of
                                    // a dialog, because none is shown here.
                                    listener.onEvent(AlertDialogController.EVENT_RIGHT, names[which]);
                                }
                            }
                        });
                    }
                };
                if (named >= 0) {
                    // A matching name skips the picker; onClick is called with a null dialog,
                    // which choose never reads.
                    choose.onClick(null, named);
                    return;
                }
                // Tapping an item closes the list and calls choose with that item's index; cancel
                // adds no books.
                new android.app.AlertDialog.Builder(activity)
                        .setTitle(com.vellelor.iReader.dj.zhdu.R.string.bookshelf_more_add_booklist)
                        .setItems(names, choose)
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }

    /** The server's answer text as JSON; empty when it is not JSON. */
    private static org.json.JSONObject bookListBody(Object text) {
        try {
            // String.valueOf turns a null answer into the text "null", which fails to parse and so
            // yields the empty object.
            return new org.json.JSONObject(String.valueOf(text));
        } catch (org.json.JSONException e) {
            return new org.json.JSONObject();
        }
    }

    /** The message view of a dialog: padded grey text, or null without a message. */
    private static FrameLayout dialogMessage(Activity activity, String message) {
        // Null and empty both mean no body, so the dialog's title stands alone.
        if (message == null || message.isEmpty()) {
            return null;
        }
        FrameLayout content = new FrameLayout(activity);
        TextView text = new TextView(activity);
        text.setText(message);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        text.setTextColor(0xFF666666);
        int pad = Util.dipToPixel2(activity, 20);
        text.setPadding(pad, pad / 2, pad, pad);
        content.addView(text);
        return content;
    }

    /**
     * Bound to the main looper when the class loads, so work posted from any thread runs on the UI
     * thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(android.os.Looper.getMainLooper());
    /**
     * volatile makes a write from one thread visible to reads on other threads.
     */
    private static volatile boolean switchUser;

    /** A handler on the main thread, for work that must run there. */
    public static Handler getCurrHandler() {
        return MAIN_HANDLER;
    }

    /** Marks that the account was switched to another user. */
    public static void setSwitchUser(boolean switched) {
        switchUser = switched;
    }
}
