package com.vellelor.iReader.ui.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountIdeaSync;
import com.torbedor.iReader.adThird.AddressHelper;
import com.torbedor.iReader.adThird.GDTActionHelper;
import com.torbedor.iReader.app.ACTION;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.FontConfig;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.MessageBroadcastReceiver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.AppState;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cloud3.ui.CloudUiState;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AccountProxy;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginClassLoader;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginResources;
import com.torbedor.iReader.plugin.service.ServiceIntentHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.tools.NotchScreenUtil;
import com.torbedor.iReader.ui.view.widget.ToastHelper;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Set;

import permission.PermissionHelper;

/**
 * Registers itself as a night-mode observer in onCreate and unregisters in onDestroy, so
 * onNightChanged only reaches a live instance.
 */
public class WelcomeActivity extends Activity implements GlobalObserver.NightChangeObserver {

    public static final String TAG = "WelcomeActivity";

    public static final String NEED_START_BOOK_SHELF_KEY = "needStartBookShelf";

    /**
     * Static, so it is shared by every instance: onResume sets it to false and onPause sets it to
     * true.
     */
    public static boolean isPaused = false; // 当前activity是否处于Pause状态

    /**
     * Holds either the view supplied by the ad proxy or the WelcomeAdView fallback. After onCreate
     * it is always a View, which is why it can be cast for setContentView and for its window
     * token.
     */
    private IAdView adView;// 启动页

    /**
     * Starts as the launch intent. The init thread replaces it with a bookshelf intent that
     * carries the launch data and extras. MSG_OPEN_FINISH uses it when the ad view supplies no
     * intent.
     */
    private Intent mIntent;



    /**
     * 开屏广告任务标记
     */
    private static final int FLAG_AD_FINISHED = 2;
    /**
     * 初始化APP任务标记
     */
    private static final int FLAG_INIT_FINISHED = 4;

    /**
     * 隐私协议任务标记
     */
    private static final int FLAG_AGREEMENT_FINISHED = 8;

    /**
     * 停止期间收到打开书架消息时置位
     */
    private boolean needOpenOnResume = false;

    /**
     * 当前任务完成状况集合，使用标记位计算状态
     */
    private int finishTaskFlag = 0;

    /**
     * 需要完成的任务的集合，用于和finishTaskFlag比对
     */
    private int todoTaskFlag = 0;

    /**
     * True from onStop until the next checkStartState. While it is set, MSG_OPEN_FINISH records
     * needOpenOnResume instead of opening the bookshelf.
     */
    private boolean mStopped = false;
    /**
     * Created while the activity is constructed on the main thread, so messages sent from the init
     * thread or from the ad view all run dispatchMessage on the UI thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            WelcomeActivity.this.dispatchMessage(msg);
        }
    };

    /**
     * Returns the same handler instance that onCreate passes to the ad view.
     */
    public Handler getHandler2() {
        return handler;
    }

    /**
     * Makes MSG_OPEN_FINISH open the bookshelf at most once, even when several open messages
     * arrive. onRestart clears it only when a deferred open is pending and the bookshelf is not
     * active.
     */
    private boolean hasOpenedBookShelf = false;

    /**
     * onPause的时间
     */
    long pauseTime = 0;
    /**
     * initApp checks this thread's state so it does not start a second init run while one is still
     * alive.
     */
    private Thread initThread;
    /**
     * showUserAgreement checks whether this dialog is still showing, so it does not stack a second
     * dialog.
     */
    private AlertDialogController agreementDialog;// 用户使用协议

    /**
     * When permissions are granted, startup continues through initApp. When they are denied, only
     * the theme and current-activity registration are set up, and the denied list goes to
     * PermissionHelper.onDenied. The init bit stays clear, so MSG_OPEN_FINISH keeps returning
     * early until a later pass through showUserAgreement.
     */
    private PermissionHelper.PermissionCallback permissionCallback = new PermissionHelper.PermissionCallback() {
        @Override
        public void onResult(boolean granted) {
            if (granted) {
                initApp();
            } else {
                APP.initTheme();
                registerCurrentActivity();
                final String permissions[] = PermissionHelper.getDeniedPermissions(PermissionHelper.REQUIRED_PERMISSIONS);
                PermissionHelper.onDenied(permissions);
            }
        }
    };

    /**
     * The mClassLoader field is looked up in the base context's class on the first getClassLoader
     * call only. The field stays null if that class has none.
     */
    private boolean classLoaderInitialized = false;
    private Field classLoaderField = null;

    /**
     * onCreate calls this before setContentView, when the ad view may not have a window token yet.
     * Any exception from the input method manager is ignored.
     */
    private void hideSoftInput() {
        if (adView == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(((View) adView).getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Starts the agreement, permission and init chain only once the window is attached, so the
     * privacy dialog has a window to show in.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        showUserAgreement();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOG.time("welcome onCreate");
        // The welcome theme is applied before super.onCreate so that it is in effect when the
        // window is first set up.
        this.setTheme(R.style.welcome_style_onCreate);

        // The launch time is recorded before anything else in onCreate, so later elapsed-time
        // checks include all of this setup.
        ShowAdActivity.launchTime = System.currentTimeMillis();

        super.onCreate(savedInstanceState);

        // If the app is already in the foreground and this launch came from a qualifying push, the
        // click is reported with the push id, type, title and content. The activity then finishes
        // without showing the splash.
        if(Util.isAppOnForeground()){
            if(isFromPush()){
                Bundle bundle = getIntent().getExtras();
                if(bundle!=null){
                    String pushId = bundle.getString("pushId");
                    String pushType = bundle.getString("pushType");
                    String title = bundle.getString("pushTitle");
                    String content = bundle.getString("pushContent");
                    HashMap<String,String> map = new HashMap();
                    map.put("action","click");
                    map.put("push_type",pushType);
                    map.put("push_id",pushId);
                    map.put("title",title);
                    map.put("subtitle",content);
                    BEvent.pushEvent(map);
                }
                finish();
                return;
            }
        }

        if(getIntent()!=null) {
            // A launcher intent that brought an existing task to the front means the app is
            // already running, so this extra splash instance closes at once.
            if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 && isLaunchIntent(getIntent())) {
                LOG.E(TAG, "onCreate do finish");
                finish();
                return;
            }
        }
        registerCurrentActivity();
        PluginRely.registerReceiverLocalBroadcast(adStrategyReceiver, getAdStrategyFilter());

        // The account is loaded here so that initApp can read the user name from the same proxy
        // when it requests the ad strategy.
        accountProxy = ProxyFactory.createProxy(AccountProxy.class);
        accountProxy.loadAccount(); // 预加载用户信息

        // 安装广告插件
        PluginManager.installAdPlugin();

        // If there is no ad proxy, or it returns something that is not a View, WelcomeAdView is
        // used instead. This is why later calls on adView, such as isEnterAd, make no null check.
        adProxy = ProxyFactory.createProxy(AdProxy.class);
        // 初始化妙针广告sdk
        AdUtil.initMiaoZhen((AdProxy) adProxy, APP.getAppContext());

        if (adProxy != null) {
            adView = (IAdView) adProxy.getAdView(this, handler, "SCREEN");
        }
        if (!(adView instanceof View)) {
            adView = new WelcomeAdView(this, handler);
        }
        LOG.d("ad2 welcome oncreate mWelcomeAdView: " + adView);
        LOG.E(TAG, "oncreate mWelcomeAdView: " + adView.toString());

        // Run before setContentView, so a keyboard left open by a previous screen is hidden before
        // the splash content appears.
        hideSoftInput();
        adView.startNightAnim();
        setContentView((View) adView);

        mStopped = false;
        mIntent = getIntent();
        display.DisplayAdapter.adapt(this, true);
        GlobalObserver.getInstance().registerNightChangeObserver(this);

        // When the user has not yet agreed to the privacy terms, agreement becomes a required task
        // and the delayed-agreement mark is cleared until the dialog is answered.
        if (!PrivacyDialogHelper.isPrivacyAgreed()) {
            PrivacyDialogHelper.setDelayPrivacyAgreed(false);

            todoTaskFlag |= FLAG_AGREEMENT_FINISHED;
        }

        todoTaskFlag |= FLAG_INIT_FINISHED;
        LOG.E(TAG, "mTodoTaskFlag is: " + todoTaskFlag);

        LOG.D("notch", TAG + "-->checkIfLeftNotchScreen");
        NotchScreenUtil.checkIfLeftNotchScreen(getWindow(), (View) adView);
    }

    /**
     * getTheme compares this with the application's current resources to detect when the resources
     * object has been swapped.
     */
    public Resources cachedResources = null;

    /**
     * Before the framework attaches the base context, reflection sets its outer context to this
     * activity. The mResources fields of both the base context and this activity then point at the
     * application's resources, so lookups made during attach already use them.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Util.setField(newBase, "mOuterContext", this);
        Util.setFieldAllClass(newBase, "mResources", IreaderApplication.getInstance().getResources());
        Util.setFieldAllClass(this, "mResources", IreaderApplication.getInstance().getResources());
        cachedResources = IreaderApplication.getInstance().getResources();
        super.attachBaseContext(newBase);
    } 

    /**
     * On each call the application's current resources are read. If the inherited ones differ,
     * both mResources fields are pointed at them again. When the class loader is a
     * PluginClassLoader but the resources are not PluginResources, a custom crash report with both
     * class names is sent to CrashHandler.
     */
    @Override
    public Resources getResources() {
        Resources localResources = IreaderApplication.getInstance().getResources();
        if (super.getResources() != localResources) {
            Util.setFieldAllClass(getBaseContext(), "mResources", localResources);
            Util.setFieldAllClass(this, "mResources", localResources);
        }
        if (getClassLoader().getClass() == PluginClassLoader.class
                && localResources.getClass() != PluginResources.class) {
            String className1 = getClassLoader().getClass().getName();
            String className2 = localResources.getClass().getName();
            String result = "getClassLoader().getClass().getName() is " + className1 + "; localResources is " + className2 + "; IreaderApplication.getInstance().mNowResources is " + IreaderApplication.getInstance().getNowResources() + "; IreaderApplication.getInstance().getResources() is " + IreaderApplication.getInstance().getResources();
            CrashHandler.throwCustomCrash(new Exception(result));
        }
        return localResources;
    }

    /**
     * Synchronized so that concurrent calls do not swap fields halfway. When the application
     * resources object has changed since the last call, both mTheme fields are set to null, so
     * super.getTheme builds a new theme from the new resources instead of returning one tied to
     * the old ones.
     */
    @Override
    public Resources.Theme getTheme() {
        synchronized (this) {
            Resources localResources = IreaderApplication.getInstance().getResources();
            if (localResources != null) {
                if (cachedResources != localResources) {
                    cachedResources = localResources;
                    Util.setFieldAllClass(getBaseContext(), "mResources", localResources);
                    Util.setFieldAllClass(getBaseContext(), "mTheme", null);
                    Util.setFieldAllClass(this, "mResources", localResources);
                    Util.setField(this, "mTheme", null);
                } 

            }
            return super.getTheme();
        }
    }

    /**
     * The layout inflater's mContext is set to this activity by reflection, so views inflated
     * through it see this activity's resource and class loader overrides.
     */
    @Override
    public Object getSystemService(String name) {
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            LayoutInflater localLayoutInflater = (LayoutInflater) super.getSystemService(name);
            localLayoutInflater.cloneInContext(this);
            Util.setField(localLayoutInflater, "mContext", this);
            return localLayoutInflater;
        }
        return super.getSystemService(name);
    } 

    /**
     * On every call, if the base context holds a non-null class loader other than the
     * application's, it is replaced. Reflection errors are ignored. The application's class loader
     * is returned in every case.
     */
    @Override
    public ClassLoader getClassLoader() {
        if (!classLoaderInitialized) {
            classLoaderField = Util.getFieldInClass(getBaseContext().getClass(), "mClassLoader");
            classLoaderInitialized = true;
        }
        if (classLoaderField != null) {
            try {
                Object bcl = classLoaderField.get(getBaseContext());
                if (bcl != null && bcl != IreaderApplication.getInstance().getClassLoader()) {
                    classLoaderField.set(getBaseContext(), IreaderApplication.getInstance().getClassLoader());
                }
            } catch (Throwable e) {
            }
        }
        return IreaderApplication.getInstance().getClassLoader();
    }

    /**
     * Returns the application instance itself, so code that stores the application context gets
     * the same object that owns the resources and class loader used above.
     */
    @Override
    public Context getApplicationContext() {
        return IreaderApplication.getInstance();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    } 

    /**
     * Before the activity is started, a copy of the intent is broadcast through ActionManager with
     * the action "startActivity". The copy carries the original extras and whether the intent
     * names a component, but not its data.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Intent copyIntent = new Intent();
        copyIntent.putExtras(intent);
        copyIntent.putExtra("hasComponent", intent.getComponent() != null);
        copyIntent.setAction("startActivity");
        ActionManager.sendBroadcast(copyIntent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public ComponentName startService(Intent service) {
        // Each service intent goes through ServiceIntentHelper.wrap before it reaches the system.
        // stopService and bindService do the same, so all three handle a given intent the same
        // way.
        return super.startService(ServiceIntentHelper.wrap(this, service));
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(ServiceIntentHelper.wrap(this, name));
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return super.bindService(ServiceIntentHelper.wrap(this, service), conn, flags);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is repeated here because another activity may have become current while
        // this one was stopped.
        registerCurrentActivity();
        checkStartState();
    }

    // 从停止状态回来时，继续权限申请或打开书架
    private void checkStartState() {
        if (mStopped == false) {
            return;
        }
        mStopped = false;
        final String permissions[] = PermissionHelper.getDeniedPermissions(PermissionHelper.REQUIRED_PERMISSIONS);
        if (permissions == null || permissions.length == 0) {

            if (todoTaskFlag == 0) {
                handler.sendEmptyMessage(MSG_OPEN_FINISH);
            } else {
                showUserAgreement();
            }
        } else if (permissions.length > 0) {
            // 有显示隐私协议则等待选择隐私协议后再进行权限申请，否则直接申请
            if ((todoTaskFlag & FLAG_AGREEMENT_FINISHED) != FLAG_AGREEMENT_FINISHED || (finishTaskFlag & FLAG_AGREEMENT_FINISHED) == FLAG_AGREEMENT_FINISHED) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PermissionHelper.showRationale(permissions, null);
                    }
                }, 200);
            }
        }
    }

    /**
     * @return true if onStop() has been called
     */
    public boolean isStopped() {
        // Unlike isPaused, this is per instance. It also drops back to false as soon as
        // checkStartState runs after a restart.
        return mStopped;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        registerCurrentActivity();
        hideSoftInput();

        LOG.E(TAG, "onRestart()  mTodoTaskFlag:" + todoTaskFlag + "---mFinishTaskFlag" + finishTaskFlag);
        // An open that was deferred while stopped, with the bookshelf now inactive, allows
        // MSG_OPEN_FINISH to open it again.
        if (needOpenOnResume && !ActivityBookShelf.isActive) {
            hasOpenedBookShelf = false;
        }
        boolean bResult = true;
        // If the ad task has not finished, the ad view is asked whether the screen ad was
        // dismissed. A missing key counts as dismissed, but a null reply keeps bResult false, so
        // no restart message is sent.
        if (adView != null && (finishTaskFlag & FLAG_AD_FINISHED) != FLAG_AD_FINISHED) {
            bResult = false;

            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "screen_dismiss_status");
            final Bundle b = adView.transact(bundle, null);
            if (b != null) {
                boolean dismiss = b.getBoolean("screen_dismiss_status", true);
                LOG.E(TAG, "onRestart()  广告是否dismiss:" + dismiss);
                if (dismiss) {
                    bResult = true;
                }
            }
        }
        LOG.E(TAG, "onRestart()  是否完成了广告加载:" + bResult);
        if (bResult) {
            // MESSAGE_OPEN_RESTART marks the ad task finished and then asks to open the bookshelf.
            handler.sendEmptyMessage(MESSAGE_OPEN_RESTART);
        }
        checkStartState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        registerCurrentActivity();
        LOG.E("splash", "welcome onResume");
        reportAppStart();

        // When the ad view reports it is in its entered-ad state, the bookshelf is started behind
        // it with a slide-in transition, unless the bookshelf is already active.
        if (adView.isEnterAd()) {
            if(!ActivityBookShelf.isActive) {
                Intent intent = new Intent(this, ActivityBookShelf.class);
                intent.putExtra("fromActivityWeb", true);
                startActivity(intent);
                Util.overridePendingTransition(WelcomeActivity.this, R.anim.push_right_in,
                        R.anim.push_right_out);
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        lifecycle.ResumeMonitor.onPostResume();
    }



    /**
     * On API 23 and above, app start is reported only when every required permission is granted.
     * Below 23 there are no runtime permission grants to wait for, so it is always reported.
     */
    private void reportAppStart() {
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permission = PermissionHelper.getDeniedPermissions(PermissionHelper.REQUIRED_PERMISSIONS);
            if (permission == null || permission.length == 0) {
                GDTActionHelper.reportAppStart();
            }
        } else {
            GDTActionHelper.reportAppStart();
        }
    }

    @Override
    protected void onPause() {
        LOG.E("splash", "welcome onPause");
        isPaused = true;

        // Bar heights are measured while the window still exists. initStatusBarHeight does this
        // only once, while the stored header height is still 0.
        initStatusBarHeight();

        super.onPause();
        pauseTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStopped = true;

        // A pending open is dropped while stopped. checkStartState sends it again after the
        // activity returns to the foreground.
        handler.removeMessages(MSG_OPEN_FINISH);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            // The ad view is told to release its resources before the activity is unregistered.
            // adView is non-null from onCreate on, but stays null if onCreate finished early.
            adView.onDestroy();
        }
        unregisterCurrentActivity();
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);

        PluginRely.unregisterReceiverLocalBroadcast(adStrategyReceiver);
    }

    /**
     * 注册
     */
    private void registerCurrentActivity() {
        // APP.welcomeActivity is also what the delayed finish runnable checks.
        // registerCurrentActivity is called again on each start, restart and resume.
        APP.setCurrActivity(this);

        APP.welcomeActivity = this;

    }

    /**
     * 判断intent是否为正常的起启入口
     */
    private boolean isLaunchIntent(Intent intent) {
        // A null intent gives an empty action, so the result is false. ACTION_MAIN with
        // CATEGORY_LAUNCHER gives true. A VIEW intent, or one with no categories, gives false.
        String action = (null == intent ? "" : intent.getAction());
        Set<String> categorys = (null == intent ? null: intent.getCategories());
        return !StringUtils.isEmpty(action)
                && action.equals(Intent.ACTION_MAIN)
                && categorys != null
                && categorys.contains(Intent.CATEGORY_LAUNCHER);

    }

    /**
     * 解注册
     */
    private void unregisterCurrentActivity() {
        // Clears the current activity only if it is still this one, so a screen registered later
        // is not cleared. APP.welcomeActivity is left for the delayed finish to clear.
        if (APP.getCurrActivity() == this) {
            APP.setCurrActivity(null);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // From API 21, the window's navigation bar color is recorded as the default once the
        // window gains focus.
        if (hasFocus && Build.VERSION.SDK_INT >= 21) {
            SystemBarUtil.setDefaultNavigationBarColor(getWindow().getNavigationBarColor());
        }
    }

    private void initStatusBarHeight() {
        try {
            // The heights are computed only while MENU_HEAD_HEI is 0. Any failure is printed, and
            // the heights stay at their previous values.
            if (IMenu.MENU_HEAD_HEI == 0) {
                IMenu.MENU_HEAD_HEI = Util.getStatusBarHeight();
                IMenu.MENU_FOOT_HEI = Util.getBottomStatusHeight(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * What codes for the handler. They are separate from the task bit values.
     */
    private static final int MSG_OPEN_FINISH = 15;
    private static final int MESSAGE_OPEN_RESTART = 22;
    private static final int MESSAGE_LOAD_DYNA_SPLASH = 24;
    private static final int MESSAGE_OPEN_BROADCAST = 2;

    /**
     * 每添加一个flag，需要修改对应MSG_OPEN_FINISH或者MESSAGE_OPEN_RESTART中的处理
     *
     * @param msg
     */
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
        case MSG_OPEN_FINISH:

            LOG.E(TAG, "onHandleMessage:   mWelcomeAdView.isClickableAd()= " + adView.isClickableAd());
            if (adView.isClickableAd()) {
                handler.removeMessages(MSG_OPEN_FINISH);
                return;
            }
            LOG.I(TAG, "onHandleMessage:   mTodoTaskFlag= " + todoTaskFlag + "     mFinishTaskFlag=" + finishTaskFlag);
            if ((finishTaskFlag & todoTaskFlag) != todoTaskFlag) {
                return;
            }

            LOG.I(TAG, "onHandleMessage:   mStatusStop= " + mStopped);
            if (mStopped) {
                needOpenOnResume = true;
                return;
            }

            adView.cancelAdListener();

            Intent intent;
        if (!hasOpenedBookShelf) {

            hasOpenedBookShelf = true;
            // An intent from the ad view takes priority. Otherwise mIntent is used, which the init
            // thread has by then replaced with the bookshelf intent.
            Intent adIntent = adView.getIntent();
            intent = adIntent;
            if (intent == null) {
                intent = mIntent;
            }

            LOG.I(TAG, "onHandleMessage: real do open bookShelf:   isTaskRoot() = " + isTaskRoot() + "   Intent.getData() is NUll ---  " + (intent.getData() == null));
            // When this is not the task root and the intent carries no data, another task already
            // exists, so this activity only finishes.
            if (!isTaskRoot() && intent.getData() == null) {
                finish();
                return;
            }

            AppState.open(WelcomeActivity.this, intent);
            if (adIntent == null) {
                // The normal open (without an ad intent) uses no transition animation.
                this.overridePendingTransition(0, 0);
            }

            // 延时销毁欢迎界面
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 1000 ms later on the application's handler. It finishes this activity
                    // only if APP.welcomeActivity has not already been cleared, and then clears
                    // it.
                    if (APP.welcomeActivity != null) {
                        finish();
                        APP.welcomeActivity = null;
                    }
                }
            }, 1000);

        }

            break;
        case MESSAGE_OPEN_RESTART:
            LOG.E(TAG, "onHandleMessage : MSG_SHOW_DYNA_SPLASH ");
            // Sent from onRestart once the ad is done or dismissed, so the ad bit is set and the
            // open checks run again.
            finishTaskFlag |= FLAG_AD_FINISHED;
            handler.sendEmptyMessage(MSG_OPEN_FINISH);
            break;
        case MESSAGE_LOAD_DYNA_SPLASH:
            LOG.E(TAG, "onHandleMessage : MSG_LOAD_DYNA_SPLASH ");
        // If the ad cannot load, its task is marked finished at once so that opening the bookshelf
        // is not held up.
        boolean success = adView.loadAd();
        if (!success) {
            finishTaskFlag |= FLAG_AD_FINISHED;
            handler.sendEmptyMessage(MSG_OPEN_FINISH);
        }
        break;
        case MESSAGE_OPEN_BROADCAST:
            // msg.obj must be a String; it is shown as a toast.
            ToastHelper.show((String)msg.obj);
            break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 返回键不在启动页退出
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The back key is consumed for both down and up events, so the launch screen cannot be
            // left with it.
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Agreement pending: the dialog is shown after 300 ms unless one is already showing.
     * Otherwise, with permissions denied, after 100 ms they are requested directly or after a
     * rationale, and the result goes to permissionCallback. With all permissions granted, initApp
     * runs. Both dialog buttons mark agreement finished and come back here, so the chain moves on
     * to permissions.
     */
    private void showUserAgreement() {
        // 需要展示且未完成隐私协议时先展示协议，否则申请权限
        if ((todoTaskFlag & FLAG_AGREEMENT_FINISHED) == FLAG_AGREEMENT_FINISHED && (finishTaskFlag & FLAG_AGREEMENT_FINISHED) != FLAG_AGREEMENT_FINISHED) {
            if (agreementDialog != null && agreementDialog.isShowing()) {
                return;
            }
            hideSoftInput();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showUserAgreement2();
                }
            }, 300);
        } else {
            String[] permission = PermissionHelper.getDeniedPermissions(PermissionHelper.REQUIRED_PERMISSIONS);
            if (permission != null && permission.length > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (PermissionHelper.shouldRequestDirectly(WelcomeActivity.this, PermissionHelper.REQUIRED_PERMISSIONS)) {
                            PermissionHelper.request(permission, 0, permissionCallback);
                        } else {
                            PermissionHelper.showRationale(permission, new Runnable() {
                                @Override
                                public void run() {
                                    PermissionHelper.request(permission, 0, permissionCallback);
                                }
                            });
                        }

                    }
                }, 100);
            } else {
                initApp();
            }

        }
    }

    /**
     * The first text variant is used while the network warning has not been agreed. initApp sets
     * netWarnAgreed, so any later dialog uses the second variant.
     */
    private void showUserAgreement2() {
        String tempStr = "";
        String textPositiveBtn = "";
        String textNegativeBtn = "";
        if (!PrivacyDialogHelper.netWarnAgreed) {
            tempStr = APP.getString(R.string.user_agreement_bottom1);
            textPositiveBtn = APP.getString(R.string.user_agreement_positiveBtn1);
            textNegativeBtn = APP.getString(R.string.user_agreement_NegativeBtn1);

        } else {
            tempStr = APP.getString(R.string.user_agreement_bottom2);
            textPositiveBtn = APP.getString(R.string.user_agreement_positiveBtn2);
            textNegativeBtn = APP.getString(R.string.user_agreement_NegativeBtn2);
        }
        // 异常捕捉
        try {
            if (!isFinishing()) {
                agreementDialog = PrivacyDialogHelper.showPrivacyDialog(WelcomeActivity.this, APP.getString(R.string.user_agreement_title),
                        tempStr, textNegativeBtn, textPositiveBtn, new IDefaultFooterListener() {

                            @Override
                            public void onEvent(int type, Object event) {
                                // Both outcomes finish the agreement task. Type 11 stores a full
                                // agreement; any other type only marks the agreement as delayed.
                                if (type == 11) {
                                    finishTaskFlag |= FLAG_AGREEMENT_FINISHED;
                                    PrivacyDialogHelper.setPrivacyAgreed();
                                    showUserAgreement();
                                } else {
                                    finishTaskFlag |= FLAG_AGREEMENT_FINISHED;
                                    PrivacyDialogHelper.setDelayPrivacyAgreed(true);
                                    showUserAgreement();
                                }

                            }
                        });

            }
        } catch (Exception e) {
            // Errors from showing the dialog, such as a window that is already gone, are reported
            // under a fixed tag instead of crashing startup.
            CrashHandler.throwCustomCrash("BADTOKENEXCEPTION_CRASH", e);
            e.printStackTrace();
        }
    }

    private AccountProxy accountProxy;
    private AdProxy adProxy;
    /**
     * Repeated calls are safe: once init has finished, an open message is put at the front of the
     * queue and nothing runs again. The first call does the main-thread setup here and leaves the
     * slower work to initThread.
     */
    private void initApp() {

        if ((finishTaskFlag & FLAG_INIT_FINISHED) == FLAG_INIT_FINISHED) {
            LOG.E(TAG, "init() complete INIT_FLAG_APP return \n mFinishTaskFlag is: " + finishTaskFlag + "mTodoTaskFlag is:" + todoTaskFlag);
            Message msg = Message.obtain();
            msg.what = MSG_OPEN_FINISH;
            handler.sendMessageAtFrontOfQueue(msg);
            LOG.I(TAG, "执行 init, (mFinishTaskFlag & INIT_FLAG_APP) == INIT_FLAG_APP is true, open bookshelf");
            return;
        }

        PrivacyDialogHelper.setNetWarnShown();
        // Setting this here makes any later privacy dialog use the second text variant.
        PrivacyDialogHelper.netWarnAgreed = true;

        com.torbedor.iReader.core.softUpdate.SoftUpdateHelper.init();
        Device.init();
        Account.getInstance().init(APP.getAppContext(), null);
        privilege.PrivilegeManager.getInstance().fetchFromServer();

        // 初始化广告管理器
        APP.initAdManager();
        APP.initOnPermission();

        // 初始化第三方SDK
        APP.initDJThirdSDK(IreaderApplication.getInstance());

        AddressHelper.restoreAddress();
        AdUtil.requestTactic((AdProxy) adProxy);
        if (adProxy != null) {
            adProxy.loadAdStrategy(accountProxy.getUserName(), null);
        }

        final SPHelper sharePHelper = SPHelper.getInstance();
        boolean isInstalled = true;
        // Any non-empty stored version means the app has been started before.
        boolean hasStartApp = !TextUtils.isEmpty(sharePHelper.getString("iReader_version", ""));
        sharePHelper.setBoolean("HAS_STARTED_APP", hasStartApp);
        // The splash ad is allowed only on a launcher start whose stored version equals the
        // current one. On a first run the stored value "" does not match, so isInstalled is false
        // and no splash ad is loaded.
        if (!isLaunchIntent(mIntent) || !sharePHelper.getString("iReader_version", "").equals(Device.APP_UPDATE_VERSION)) {
            isInstalled = false;
        }
        LOG.I("LOG", "enableSplash:" + isInstalled);

        // The splash also requires ad statistics to be enabled and the ad check for "SCREEN" to
        // pass.
        boolean enableSplash = isInstalled && com.torbedor.iReader.ad.AdStatistics.isEnabled();
        if (enableSplash && AdUtil.isShowAd(adProxy, "SCREEN")) {
            enableSplash = true;
        } else {
            enableSplash = false;
        }
        LOG.d("ad2 welcome init enableSplash: " + enableSplash);
        LOG.E(TAG, " welcome init enableSplash: " + enableSplash);

        if (enableSplash) {
            // The ad becomes a required task. If loadAd fails at once, the ad is marked finished
            // so that only init is left to wait for.
            todoTaskFlag |= FLAG_AD_FINISHED;

            boolean success = adView.loadAd();
            if (success) {
                LOG.E(TAG, "mWelcomeAdView.loadAd() is true");
            } else {
                finishTaskFlag |= FLAG_AD_FINISHED;
            }
        }

        Util.isMIUI();
        Util.isFlyme();

        // A thread that has not terminated is left to run, and MSG_OPEN_FINISH comes from it.
        if (initThread != null && initThread.getState() != Thread.State.TERMINATED) {
            LOG.E(TAG, " 启动线程初始化已经在进行中----" + finishTaskFlag);
        } else {
            // The bookshelf intent keeps the launch data and extras and uses CLEAR_TOP|SINGLE_TOP.
            // After APP.initAPPOnWelcome the init bit is set and the open message goes to the
            // front of the queue. The thread then drops to the lowest priority and does the
            // remaining work, which does not delay opening.
            initThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // 初始化广告资源图片
                    AdUtil.initAdRes((AdProxy) adProxy);
                    Bundle bundle = null;
                    Uri uri = null;
                    if (mIntent != null) {
                        bundle = mIntent.getExtras();
                        uri = mIntent.getData();
                    }

                    mIntent = new Intent(WelcomeActivity.this, ActivityBookShelf.class);

                    if (uri != null) {
                        mIntent.setData(uri);
                    }
                    if (bundle != null) {
                        mIntent.putExtras(bundle);
                    }
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    APP.initAPPOnWelcome();
                    finishTaskFlag |= FLAG_INIT_FINISHED;
                    LOG.I(TAG, "mFinishTaskFlag= 初始化完成" + finishTaskFlag);

                    Message msg = Message.obtain();
                    msg.what = MSG_OPEN_FINISH;
                    handler.sendMessageAtFrontOfQueue(msg);

                    LOG.time("welcome start Bookshelf");
                    LOG.E(TAG, "sendMessage start Bookshelf");

                    Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                    try {
                        Thread.yield();
                    } catch (Throwable e) {
                    }

                    if (bundle != null && bundle.containsKey("pushId")) {
                        String pushId = bundle.getString("pushId");
                        // pushId is parsed as the int id of the notification to cancel, so it must
                        // be a decimal integer.
                        int startMsgId = Integer.parseInt(pushId);
                        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        nm.cancel(startMsgId);// 清理一下消息
                    }

                    AccountIdeaSync.sync();

                    APP.initOnThread();
                    cleanDownloadRecords();
                    installFeeTemplates();

                    com.torbedor.iReader.fileDownload.apk.ApkDownloadHelper.resumeDownloads();
                    com.torbedor.iReader.fileDownload.apk.ApkDownloadHelper.checkDownloads();

                    // The cloud UI state is updated with whether the user is logged out, after the
                    // account work above has run.
                    CloudUiState.update(!Account.getInstance().isLoggedIn());
                    APP.registerBroadcastReceiversIfAboveAndroidN(APP.getAppContext());
                }
            });
            initThread.start();
        }
    }


    /**
     * 清除无效下载记录
     */
    protected void cleanDownloadRecords() {
        // FileDownloadManager checks the book files and deletes download records that no longer
        // match them.
        FileDownloadManager.getInstance().checkBookAndDeleteRecord();
    }

    /** The reader's fee page templates and their images: copied from the assets into the cover folder, where the reader reads them, when missing. */
    private void installFeeTemplates() {
        // Only missing files are copied. If one copy fails, the error is logged and the loop moves
        // on to the next name.
        String[] names = {"order_h.xhtml", "order_v_h.xhtml", "order_711.xhtml", "order_content.xhtml", "order_btn_bg.png",
                "order_btn_bg_v.png", "read_fee_auto_buy1.png", "read_fee_auto_buy2.png"};
        for (String name : names) {
            if (!FILE.isExist(PATH.getCoverDir() + name)) {
                try {
                    FILE.copy(getResources().getAssets().open(name), PATH.getCoverDir() + name);
                } catch (IOException e) {
                    LOG.e(e);
                }
            }
        }
    }

    /**
     * 安装字体， 并添加到系统
     *
     * @param resName    assets内的文件名
     * @param apkName    缓存目录中的临时文件名
     * @param fontName   字体文件名
     * @param invalidity 记录进字体配置的参数
     */
    private boolean installFont(String resName, String apkName, String fontName, int invalidity) {
        boolean result = true;
        // The temporary copy lives in the cache dir and is renamed into the font dir, so the font
        // path only appears after a complete copy.
        String localfile = PATH.getFontDir() + fontName;
        String tmpFile = PATH.getCacheDir() + apkName;
        // An existing font file skips all work, and the method returns true.
        if (!FILE.isExist(localfile)) {
            try {
                // Any old temporary file is deleted before the copy, so a leftover file is not
                // used.
                FILE.delete(tmpFile);
                InputStream dataSource = getResources().getAssets().open(resName);
                long length = FILE.copy(dataSource, tmpFile);
                // FILE.copy returns -1 when the copy fails, and the method then returns false with
                // no rename.
                if (length == -1) {// 复制失败
                    return false;
                }

                FILE.rename(tmpFile, localfile);

                // 获取FontFamily
                String fontFamily = new com.torbedor.iReader.read.Font.FontFamilyParser().parse(localfile);
                // The typeface is registered and recorded in the font config only when its family
                // is not already there. Any exception makes the method return false.
                if (!FontConfig.getInstance().contains(fontFamily)) {
                    // 添加新字体
                    TypefaceManager.getInstance().addNewFont(localfile);

                    // 记录进Config
                    FontConfig.getInstance().add(fontFamily, localfile, invalidity);
                }
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onNightChanged() {
        // Restarts the ad view's night animation so the splash follows a night-mode change while
        // it is shown.
        adView.startNightAnim();
    }

    protected IntentFilter getAdStrategyFilter() {
        // Only the ad strategy change action is registered. handleBroadcast checks it again.
        return ACTION.getIntentFilter("dj.action.ad_strategy_change");
    }

    /**
     * Registered for local broadcasts in onCreate and unregistered in onDestroy.
     */
    private MessageBroadcastReceiver adStrategyReceiver = new MessageBroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            handleBroadcast(context, intent);
        }

    };

    protected void handleBroadcast(Context context, Intent intent) {
        // A null intent or an empty action is ignored.
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }

        // The action is compared without regard to case. On a strategy change, the "VIDEO"
        // strategy is requested again through a new ad proxy.
        if ("dj.action.ad_strategy_change".equalsIgnoreCase(intent.getAction())) {
            //广告策略变化
            AdUtil.getAdStrategy(ProxyFactory.createProxy(AdProxy.class), "VIDEO");
        }
    }

    /**
     * 是否为推送启动
     *
     * @return
     */
    private boolean isFromPush() {
        boolean result = false;
        Intent intent = getIntent();
        if (intent == null) {
            return result;
        }
        // 是否从推送来
        boolean isFromPush = intent.getBooleanExtra("fromPush", false);
        if (!isFromPush) {
            return result;
        }
        String action = intent.getStringExtra("action");
        result = String.valueOf(3).equals(action);
        return result;
    }
}
