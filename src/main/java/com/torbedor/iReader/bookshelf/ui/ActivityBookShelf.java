/*
 * Hosts the main tab screen. onCreate builds a full-screen root layout and may send a first-run
 * user to a book selection screen for a result. It then starts the main tab fragment through the
 * cover fragment manager and registers broadcast receivers, which onDestroy unregisters. Shelf
 * launch work runs in onPostCreate when the guide is done or skipped, or in onActivityResult when
 * the selection screen returns with request code 16. Handler, update and back-press queries go to
 * the top cover fragment first, and leaving the app takes two back presses within one second.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.vellelor.iReader.ui.activity.SelectBook.SelectBookActivity;
import com.torbedor.iReader.BroadcastReceiver.HomeKeyEventReceiver;
import com.torbedor.iReader.BroadcastReceiver.NocketBroadcastReceiver;
import com.torbedor.iReader.BroadcastReceiver.PushBroadcastReceiver;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.msg.channel.MsgChannelCache;
import com.torbedor.iReader.Platform.msg.channel.MsgChannelClient;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.ad.AdStatistics;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppState;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.UpgradeHelper;
import com.torbedor.iReader.app.VersionRecorder;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.manager.ServerConfigHandler;
import com.torbedor.iReader.bookshelf.manager.SysInitManager;
import com.torbedor.iReader.core.download.DownloadTaskManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.BackgroundServiceHelper;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.thirdplatform.push.PushHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.NotchScreenUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowCallback;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowHelper;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowListener;
import com.torbedor.iReader.voice.media.MediaNotificationManager;

import java.lang.ref.WeakReference;

import fm.NaviBarUtil;

public class ActivityBookShelf extends ActivityBase implements dj.FolderContainerProvider {
    private MainTabFragment mainTabFragment;
    private NightAnimateMainTabFrameLayout rootLayout;

    /**
     * Counts back presses within the exit window; resetBackPressRunnable sets it to 0 after 1000
     * ms, and onPause also clears it.
     */
    private int backPressCount;
    /**
     * True means the guide is done or skipped and the shelf launch in onPostCreate or
     * onActivityResult may proceed, whatever the name suggests.
     */
    private boolean guideShowing;
    /**
     * Makes the delayed task in onPostResume set up push only once per instance, although that
     * task is posted on every resume.
     */
    private boolean pushInitialized = false;

    private Runnable resetBackPressRunnable = new Runnable() {
        public void run() {
            backPressCount = 0;
        }
    };

    /**
     * Held weakly so a finished instance can still be collected; onCreate finishes any other live
     * instance before pointing this at itself.
     */
    private static WeakReference<ActivityBase> activeShelfRef;
    /**
     * Set true in onCreate and never cleared in this class.
     */
    public static boolean isActive;

    /**
     * This field and the two below are registered during creation and unregistered in onDestroy.
     * Both steps catch exceptions, so unregistering a receiver that was never registered, as after
     * an isExit early return, is swallowed.
     */
    private BroadcastReceiver nocketReceiver = new NocketBroadcastReceiver();

    private BroadcastReceiver pushReceiver = new PushBroadcastReceiver();

    private BroadcastReceiver homeKeyReceiver = new HomeKeyEventReceiver();

    private View statusBarView;

    @Override
    public Handler getHandler() {
        // Posts made through getHandler go to the top cover fragment's handler while one exists,
        // so the exit runnables and the back-press reset run there rather than on the activity's
        // own handler.
        if (getCoverFragmentManager() != null && getCoverFragmentManager().getTopFragment() != null) {
            return getCoverFragmentManager().getTopFragment().getHandler();
        }
        return super.getHandler();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            // This code carries a Boolean in obj that is handed to the night shadow view; every
            // other code falls through to the base class.
            case 910029:
                boolean isFromThemeMode = (Boolean) msg.obj;
                getNightShadowView().setNightShadow(isFromThemeMode);
                result = true;
                break;
        }
        if(result) return result;
        return super.handleMessage(msg);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOG.E("LOG", "onActivityCreate " + this);
        LOG.time("ActivityBookshelf onCreate");
        super.onCreate(savedInstanceState);
        // Converts the window from translucent before any content is set when the web screen
        // started this one.
        if (getIntent().getBooleanExtra("fromActivityWeb", false)) {
            convertFromTranslucent();
        }
        isActive = true;
        LOG.time("ActivityBookshelf NightAnimateMainTabFrameLayout1");
        rootLayout = new NightAnimateMainTabFrameLayout(this);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LOG.time("ActivityBookshelf NightAnimateMainTabFrameLayout2");
        setContentView(rootLayout);
        LOG.time("ActivityBookshelf setContentView");
        rootLayout.setOnCompleteDrawListener(new NightAnimateMainTabFrameLayout.OnCompleteDrawListener() {
            @Override
            public void onCompleteDraw() {
                // The main screen is drawn: the tab fragment may now show its community tip.
                if (mainTabFragment != null) mainTabFragment.setReady(true);
                // Closing the welcome activity is posted 20 ms after the first complete draw, so
                // it happens only once the shelf has drawn.
                rootLayout.postDelayed(new Runnable() {
                    public void run() {

                        closeWelcomeActivity();
                    }
                }, 20);
            }
        });
        APP.isStartBookShelf = true;


        Intent intent = getIntent();
        BEvent.event("open", Account.getInstance().getEventUserInfo() + "&" + Device.getEventDeviceInfo());
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            // An exit request finishes the activity and posts the process kill so it runs after
            // onCreate returns. The early return skips view setup, receivers and the
            // activeShelfRef update.
            if (bundle.getBoolean("isExit")) {
                this.finish();
                getHandler().post(new Runnable() {

                    public void run() {
                        APP.killProcessWhenExit();
                    }
                });
                return;
            }
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LOG.time("ActivityBookshelf sp_version");
        // If the guide is done, channels are requested at once. Otherwise a launch by intent skips
        // the guide and marks the version as upgraded. Any other launch sets app state 1 and may
        // start the selection screen.
        guideShowing = GuideHelper.isGuideDone();
        if (guideShowing) {
            ChannelManager.getInstance().requestChannels(null, null);
        } else {
            // 判断启动方式
            if (BookShelfLauncher.isLaunchedByIntent(intent)) {
                UpgradeHelper.markUpgraded();
                // Storing the current version here makes handleOldUserMessage, called from
                // initView below, take its restart branch on this same run.
                SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
                VersionRecorder.saveVersion(2, Device.APP_UPDATE_VERSION);
                guideShowing = true;
            } else {
                AppState.setState(1);
                showGuideIfNeeded();
            }
        }
        initView();

        // Runs after initView so the status bar view is added to rootLayout after the tab fragment
        // has been started in it.
        initStatusBarView();

        // Keeps a single shelf alive. An older instance still referenced is finished before this
        // one takes its place.
        if (null != activeShelfRef && null != activeShelfRef.get() && activeShelfRef.get() != this) {
            activeShelfRef.get().finish();
        }
        activeShelfRef = new WeakReference<ActivityBase>(this);

        NocketBroadcastReceiver.init();

        registerHomeKeyReceiver();

        LOG.time("ActivityBookshelf onCreate end");
        ActivityWeb.onShelfCreated();

        LOG.D("notch", "ActivityBookShelf-->checkIfLeftNotchScreen");
        NotchScreenUtil.checkIfLeftNotchScreen(getWindow(), rootLayout);
    }

    /**
     * 监听Home键
     */
    private void registerHomeKeyReceiver() {
        try {
            // ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when system dialogs close, which includes a
            // Home key press.
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            registerReceiver(homeKeyReceiver, iFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消监听Home键
     */
    private void unregisterHomeKeyReceiver() {
        try {
            unregisterReceiver(homeKeyReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onThemeChanged(boolean isChanged) {
        super.onThemeChanged(isChanged);
        // Tab ids passed to updateStatusBarBackground are one-based, so the zero-based current
        // position gets 1 added.
        updateStatusBarBackground(MainTabConfig.currentPosition + 1);
    }

    private void initStatusBarView() {
        if (isTransparentStatusBarAble()) {
            statusBarView = new TextView(this);
            statusBarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.getStatusBarHeight()));
            updateStatusBarBackground(MainTabConfig.currentPosition + 1);
            rootLayout.addView(statusBarView);
        }
    }

    /**
     * id is a one-based tab number. Tab 1 always gets the shelf drawable, and tab 2 gets it only
     * when secondTabShelfStyle is set; for example, position 1 gives id 2, which uses the other
     * drawable when the flag is off. Nothing happens when the transparent status bar was
     * unavailable and no view exists.
     */
    public void updateStatusBarBackground(int id) {
        if (null == statusBarView) {
            return;
        }
        if ((id == 1 || (id == 2 && MainTabConfig.secondTabShelfStyle))) {
            statusBarView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.theme_statusbar_background_bookshelf));
        } else {
            statusBarView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.theme_statusbar_background_other));
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A null bundle means a fresh creation, so the launch is not repeated when the activity is
        // recreated from saved state.
        if (null == savedInstanceState) {
            if (guideShowing) {
                // Intent data is routed through handleIntent; without data, the default shelf
                // launch runs.
                if (getIntent().getData() != null) {
                    BookShelfLauncher.handleIntent(this, getIntent());
                } else {
                    BookShelfLauncher.launch(this);
                }
            }
            SPHelper.getInstance().setBoolean("HAS_STARTED_APP", true);
        }
    }

    /**
     * Picks the flag sent with the server config request. versionCount holds bits: bit 0 is set to
     * 1 for an old user on a new version, and a value with both low bits set, 3, means the message
     * was already shown. In that case "N" is sent and the method returns early. The cached message
     * under key "9" is dropped once per app version, which is tracked in
     * "iReader_version_task_use".
     */
    private void handleOldUserMessage() {
        int versionCount = SPHelperTemp.getInstance().getInt("oldUsrAndFirstShow", 0);
        String usrtaskversion = SPHelper.getInstance().getString("iReader_version_task_use", "");
        if (!usrtaskversion.equals(Device.APP_UPDATE_VERSION)) {
            MsgChannelCache.getInstance().removeMsg(String.valueOf(9));
            SPHelper.getInstance().setString("iReader_version_task_use", Device.APP_UPDATE_VERSION);
        }
        // onCreate writes this version in the intent-launch path, and showGuideIfNeeded writes it
        // in the old-user path. Both writes happen before initView, so those runs see a restart.
        boolean isMyUpdate = SPHelper.getInstance().getString("iReader_version", "").equals(Device.APP_UPDATE_VERSION);          //是再启
        //已经展示过
        if ((versionCount & 3) == 3) {
            MsgChannelClient.getInstance().request(getApplicationContext(), new ServerConfigHandler(), "N");
            MsgChannelClient.getInstance().commit();
            return;
        }
        // A first install or update sends "Y" only for an old user and records bit 0, giving value
        // 1.
        if (!isMyUpdate) {//首次安装 或者自动更新
            if (Account.getInstance().isOldUser()) {//老用户
                SPHelperTemp.getInstance().setInt("oldUsrAndFirstShow", 0x1);
                MsgChannelClient.getInstance().request(getApplicationContext(), new ServerConfigHandler(), "Y");

            } else {//自动更新
                MsgChannelClient.getInstance().request(getApplicationContext(), new ServerConfigHandler(), "N");
            }

        } else {//再启

            // A restart with no recorded bits always sends "N".
            if (versionCount == 0) {
                MsgChannelClient.getInstance().request(getApplicationContext(), new ServerConfigHandler(), "N");

            } else if ((versionCount & 3) == 3) {//已经展示过的消息
                MsgChannelClient.getInstance().request(getApplicationContext(), new ServerConfigHandler(), "N");

            } else if ((versionCount & 1) == 1) {//未展示过
                if (!TextUtils.isEmpty(MsgChannelCache.getInstance().getMsg("10oduf"))) {
                    MsgChannelClient.getInstance().request(getApplicationContext(), new ServerConfigHandler(), "N");

                } else {
                    MsgChannelClient.getInstance().request(getApplicationContext(), new ServerConfigHandler(), "Y");
                }
            }


        }
        // Each branch above only queues a request, and commit sends it.
        MsgChannelClient.getInstance().commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ad statistics setup failures are caught so they cannot stop the resume.
        try {
            AdStatistics.init(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The eye-protection screen filter is started on every resume while the read config has it
        // enabled.
        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            ScreenFilterService.startFilter(ActivityBookShelf.this);
        }

        alertSdcard();

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs 800 ms after each resume. The background service start and the sys init request
        // repeat each time, while push setup is guarded by pushInitialized.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!pushInitialized) {
                    PushHelper.getInstance().initPush(ActivityBookShelf.this);

                    PushHelper.getInstance().setPushTag(ActivityBookShelf.this, Device.pushTag);
                    pushInitialized = true;
                }
                BackgroundServiceHelper.getInstance().start(APP.getAppContext());
                SysInitManager.requestInit(URL.URL_SYS_INIT);
            }
        }, 800);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the back-press count and its pending reset means a press made before pausing
        // never counts toward exit after returning.
        convertFromTranslucent();
        backPressCount = 0;
        getHandler().removeCallbacks(resetBackPressRunnable);
    }

    @Override
    protected void onDestroy() {
        // Receivers are unregistered before super.onDestroy runs.
        unregisterPushReceivers();

        unregisterHomeKeyReceiver();
        MediaNotificationManager.getInstance().release();

        super.onDestroy();
        // The reference is cleared only when it still points here, so a newer instance that
        // already replaced it keeps its own reference.
        if (null != activeShelfRef && activeShelfRef.get() == this) {
            activeShelfRef = null;
        }
    }

    private void initView() {
        LOG.time("ActivityBookshelf initView");
        mainTabFragment = new MainTabFragment();
        // The main tab fragment becomes the base fragment inside rootLayout, and shelf selection
        // starts empty in normal mode.
        getCoverFragmentManager().startFragment(mainTabFragment, rootLayout);

        ShelfSelection.getInstance().clear();
        ShelfSelection.getInstance().setMode(BookShelfFragment.ShelfMode.Normal);

        // Run count moves 0 to 1 on the first creation and 1 to 2 on the next; values of 2 or more
        // are left alone.
        int run_count = SPHelper.getInstance().getInt(CONSTANT.IREADER_RUN_TIMES, 0);
        if (run_count == 1)
            SPHelper.getInstance().setInt(CONSTANT.IREADER_RUN_TIMES, 2);
        if (run_count == 0)
            SPHelper.getInstance().setInt(CONSTANT.IREADER_RUN_TIMES, 1);
        handleOldUserMessage();

        registerPushReceivers();
        MsgCenterManager.getInstance().refresh();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as in onPostCreate, see this intent instead
        // of the launching one.
        setIntent(intent);
        mHasNewIntent = true;
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            // An online request opens a web fragment on top of the current covers.
            if(bundle.getBoolean("isOnline", false)){
                getCoverFragmentManager().startFragment(WebFragment.newInstance(bundle));
            }
            // Unlike onCreate, there is no return here, so the rest of this method still runs
            // after the finish and the posted kill.
            if (bundle.getBoolean("isExit")) {
                this.finish();
                getHandler().post(new Runnable() {

                    public void run() {
                        APP.killProcessWhenExit();
                    }
                });
            }
        }

        NaviBarUtil.setNaviColor(this, true);

        closeWelcomeActivity();
        APP.setCurrActivity(this);

        // 判断启动方式
        BookShelfLauncher.handleIntent(this, intent);

        if (intent != null && intent.getExtras() != null) {
            Intent i = intent;
            Bundle b = i.getExtras();
            // A navPosition of -1 or absent leaves tabs alone. Otherwise all covers are cleared
            // first; index 1 passes the whole bundle to the second tab, and any other index goes
            // through the bounds check in selectTab.
            int index = b.getInt("navPosition", -1);
            if (index > -1) {
                getCoverFragmentManager().clearTop();
                if(index == 1){
                    showTabWithArgs(b);
                }else{
                    selectTab(index);
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // mControl gets the key first, and the normal dispatch runs only if it does not consume
        // it.
        if ((mControl != null && mControl.dispathKey(keyEvent)) || super.dispatchKeyEvent(keyEvent))
            return true;
        else
            return false;
    }

    /**
     * The first press shows a toast and schedules a reset in 1000 ms, and a second press before
     * the reset exits the app. For example, presses at 0 ms and 600 ms exit, while presses at 0 ms
     * and 1200 ms just show the toast again.
     */
    private void handleExitPress() {
        backPressCount++;
        if (backPressCount == 1) {
            APP.showToast(R.string.app_exist);
            getHandler().postDelayed(resetBackPressRunnable, 1000L);
        } else {
            getHandler().removeCallbacks(resetBackPressRunnable);
            APP.onAppExit();
            // Clears the book city window callback and listener when exiting.
            BookCityWindowHelper.getInstance().setCallback((BookCityWindowCallback) null);
            BookCityWindowHelper.getInstance().setListener((BookCityWindowListener) null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 16 matches the selection screen started by showGuideIfNeeded. Any result
        // code, including a cancel, launches the shelf.
        if (requestCode == 16) {
            BookShelfLauncher.launch(this);
            guideShowing = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean showGuideIfNeeded() {
        // Users who are not old users see the selection screen with the launching intent's data
        // attached. Old users skip it: the version is marked and stored, the guide version is
        // saved from the string just written, and channels are requested. onCreate ignores the
        // returned value.
        boolean result = !Account.getInstance().isOldUser();
        if (result) {
            Intent intent = new Intent(this, SelectBookActivity.class);
            intent.setData(getIntent().getData());
            startActivityForResult(intent, 16);
            Util.overridePendingTransition(this, 0, 0);
            GuideHelper.onGuideShown();
        } else {
            UpgradeHelper.markUpgraded();
            SPHelper.getInstance().setString("iReader_version", Device.APP_UPDATE_VERSION);
            VersionRecorder.saveVersion(2, Device.APP_UPDATE_VERSION);
            GuideHelper.saveGuideVersion(SPHelper.getInstance().getString("iReader_version", ""));
            ChannelManager.getInstance().requestChannels(null, null);
            guideShowing = true;
        }

        LOG.I("TAG", "initGuidView result:" + result);
        return result;
    }

    private void registerPushReceivers() {
        try {
            IntentFilter nocket_filter = new IntentFilter();
            // Action names are prefixed with the package name, so senders must build them the same
            // way.
            nocket_filter.addAction(APP.getPackageName() + "nocket_notify");
            registerReceiver(nocketReceiver, nocket_filter);

            IntentFilter push_filter = new IntentFilter();
            push_filter.addAction(APP.getPackageName() + "pull_msgcenter_num");
            registerReceiver(pushReceiver, push_filter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterPushReceivers() {
        try {

            unregisterReceiver(nocketReceiver);
            unregisterReceiver(pushReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean showUpdateOnlyForce() {
        // Reports false whenever no cover fragment is on top.
        if (getCoverFragmentManager() != null && getCoverFragmentManager().getTopFragment() != null) {
            return getCoverFragmentManager().getTopFragment().showUpdateOnlyForce();
        }
        return false;
    }

    @Override
    public CoverFragmentManager getCoverFragmentManager() {
        return mFragmentManager;
    }

    @Override
    public void onBackPressed() {
        // All downloads are paused on every back press, even when a cover fragment consumes it.
        DownloadTaskManager.getInstance().pauseAll();
        if (getCoverFragmentManager() == null || !getCoverFragmentManager().onBackPress()) {
            handleExitPress();
        }
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    @Override
    public void onNightChanged() {
        super.onNightChanged();
        NaviBarUtil.setNaviColor(this, true);
        try {
            // Any failure from the cast or the invalidate is swallowed so a night mode switch
            // cannot crash the screen.
            View nightShadowView = (View) getNightShadowView();
            if (nightShadowView != null) {
                nightShadowView.invalidate();
            }
        } catch (Throwable e) {

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The tab fragment hears about focus changes before the base class handles them.
        if (null != mainTabFragment) {
            mainTabFragment.onWindowFocusChanged(hasFocus);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public ViewGroup getContainer() {
        return rootLayout;
    }

    @Override
    public void startActivity(Intent intent) {
        // Both start methods convert the window from translucent before starting another activity.
        convertFromTranslucent();
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        convertFromTranslucent();
        super.startActivityForResult(intent, requestCode);
    }

    public void convertFromTranslucent() {
        Util.convertActivityFromTranslucent(this);
    }

    public void selectTab(int index) {
        // Indexes outside the configured tab range are ignored, as is any call made before the tab
        // fragment exists.
        if (index >= 0 && index < MainTabConfig.getTabs().size() && mainTabFragment != null) {
            mainTabFragment.switchTab(index);
        }
    }

    /**
     * 切换到第二个 tab 并指定第二个 tab 需要显示的视图
     * 
     * @param bundle 第二个 tab 的配置参数
     */
    public void showTabWithArgs(Bundle bundle) {
        // Nothing happens when only one tab is configured or the tab fragment was never created,
        // as after an exit request in onCreate.
        if (MainTabConfig.getTabs().size() > 1 && mainTabFragment != null) {
            mainTabFragment.showTab(1, null, bundle);
        }
    }
}
