/*
 * Shows one full-screen ad on its own. startShowAd launches it unless the global dialog flag is
 * set. onCreate sets that flag, gets an IAdView from the ad proxy and shows it as content. Loading
 * starts once the window is attached. After that, handler messages drive the screen: 15 ends it
 * when the display time is up, 24 retries loading, 22 finishes after a click delay, and 2 shows a
 * message. onDestroy clears the flag, and the static launchTime feeds isAdExpired.
 */
package com.vellelor.iReader.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.MessageWidget;

/**
 * 单独展示广告Activity
 * 
 * {@link #showAd(Activity, String, String)}
 * {@link #startShowAd(Activity, String, String, String, String)}
 */
public class ShowAdActivity extends ActivityBase {
    /**
     * Set in onStop and cleared in onStart. While it is set, message 15 does nothing, and onStart
     * posts it again.
     */
    private boolean stopped;
    /**
     * At 0 the remaining time in message 15 is never positive, so the screen ends as soon as that
     * message arrives.
     */
    private long minDisplayTime = 0;

    private IAdView adView;
    private AdProxy adProxy;
    private long createTime;
    private String positionId;
    private String screenType;
    private String bookId;
    private String bookName;
    /**
     * Stamped in each onCreate and compared by isAdExpired against adIntervalMillis, which is 60
     * 000 ms.
     */
    public static long launchTime;
    public static long adIntervalMillis = 1 * 60 * 1000L;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity. Messages
     * from the ad view are handled on that thread.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            onHandleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, before any views are inflated.
        setTheme(R.style.welcome_style_onCreate);
        // Set first so that a second startShowAd is refused while this one lives; onDestroy resets
        // it even after an early finish.
        GlobalFieldRely.isShowingGlobalDialog = true;
        createTime = System.currentTimeMillis();
        launchTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        PluginManager.installAdPlugin();
        adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (adProxy == null) {
            finish();
            return;
        }
        if (getIntent() != null) {
            positionId = getIntent().getStringExtra("position_id");
            screenType = getIntent().getStringExtra("screen_type");
            bookId = getIntent().getStringExtra("book_id");
            bookName = getIntent().getStringExtra("book_name");
        }

        // The handler is given to the ad view, so messages it sends arrive in onHandleMessage.
        adView = adProxy.getAdView(this, handler, "SCREEN");
        LOG.d("ad2 welcome2 mWelcomeAdView instanceof View " + (adView instanceof View));
        // Only an IAdView that is also a View can be used as content; anything else ends the
        // screen at once.
        if (adView instanceof View) {
            Bundle bundle = new Bundle();
            // is_hot_start is always true here. The book extras are added only when non-empty, so
            // showAd's empty strings leave them out.
            bundle.putBoolean("is_hot_start", true);
            bundle.putString("screen_type", screenType);
            if (!TextUtils.isEmpty(bookId)) {
                bundle.putString("book_id", bookId);
            }
            if (!TextUtils.isEmpty(bookName)) {
                bundle.putString("book_name", bookName);
            }
            adView.setExtras(bundle);
            setContentView((View) adView);
            ((View) adView).setBackgroundResource(R.color.white);

            setContentView((View) adView);
            stopped = false;
            LOG.d("ad2 welcome2 onCreate");
        } else {
            // 初始化错误，直接结束
            finish();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Loading waits until the window is attached, not onCreate.
        initAndLoadAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        APP.welcomeActivity = this;

        if (adView == null) {
            finish();
        }
        // If the ad view reports that an ad was entered, coming back to this screen closes it.
        if (adView != null && adView.isEnterAd()) {
            finish();
        }

    }

    /**
     * 初始化并拉取广告
     */
    private void initAndLoadAd() {
        adView.initAdManager();
        if (!adView.loadAd()) {
            // If loading fails at once, message 15 ends the screen after 3000 ms.
            handler.sendEmptyMessageDelayed(15, 3000);
        }
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    @Override
    public boolean isSupportStartShowAd() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (stopped) {
            stopped = false;
            handler.sendEmptyMessage(15);
        }
    }

    @Override
    public boolean isStoped() {
        return stopped;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        // Dropping the pending 15 keeps the screen from finishing while hidden; onStart posts it
        // again.
        handler.removeMessages(15);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalFieldRely.isShowingGlobalDialog = false;
        if (adView != null) {
            adView.onDestroy();
        }
    }

    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            // 广告计时结束
            case 15:
                // 可点击的广告不进行倒计时等结束操作，等着用户操作广告
                if (adView.isClickableAd()) {
                    handler.removeMessages(15);
                    return;
                }
                if (!stopped) {
                    long displayTime = System.currentTimeMillis() - createTime;
                    // 让启动图最短显示时间
                    displayTime = minDisplayTime - displayTime;
                    if (displayTime < 0) {
                        displayTime = 0;
                    }
                    if (displayTime > 0) {
                        handler.sendEmptyMessageDelayed(15, displayTime);
                        return;
                    }
                    adView.cancelAdListener();
                    if (adView.getIntent() != null) {
                        // The ad view may supply a next screen, which is started before this one
                        // finishes.
                        startActivity(adView.getIntent());
                    }
                    finish();
                }
                break;
            // 展示消息
            case 2:
                MessageWidget.show((String) msg.obj);
                break;
            case 24:
                // 启动页加载广告失败，再次加载
                if (!adView.loadAd()) {
                    handler.sendEmptyMessage(15);
                }
                break;
            case 22:
                // 广告被点击
                long delayTimeMills = msg.arg1 > 0 ? msg.arg1 : 0;
                // 延迟finish
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, delayTimeMills);

                break;
        }
    }

    /**
     * Before each launch, broadcasts the intent's extras with action "startActivity" plus a
     * hasComponent flag, so listeners learn of an explicit target.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        // 广播通知即将启动的页面
        Intent sendIntent = new Intent();
        sendIntent.putExtras(intent);
        sendIntent.putExtra("hasComponent", intent.getComponent() != null);
        sendIntent.setAction("startActivity");
        ActionManager.sendBroadcast(sendIntent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 禁止BACK返回
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected boolean isSupportTranslucentBar() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // Clears the reference that onResume set, and no animation plays on close.
        APP.welcomeActivity = null;
        this.overridePendingTransition(0, 0);
    }

    // 单独展示一个广告页面
    public static void showAd(Activity context, String positionId, String screenType) {

        startShowAd(context, positionId, screenType, "", "");
    }

    // 单独展示一个广告页面
    public static void startShowAd(Activity context, String positionId, String screenType, String bookId, String bookName) {
        if (context == null) {
            return;
        }
        // Only one ad screen, or other global dialog, can show at a time.
        if (GlobalFieldRely.isShowingGlobalDialog) {
            return;
        }

        Intent intent = new Intent(context, ShowAdActivity.class);
        intent.putExtra("position_id", positionId);
        intent.putExtra("screen_type", screenType);
        intent.putExtra("book_id", bookId);
        intent.putExtra("book_name", bookName);
        context.startActivity(intent);
        // Suppresses the open animation, matching the zero transition in finish.
        Util.overridePendingTransition(context, 0, 0);

    }

    /**
     * 距上次展示是否已超过间隔时间
     */
    public static boolean isAdExpired() {
        // launchTime starts at 0, so this is true before any ad has shown. After that it is true
        // once more than 60 000 ms have passed since the last onCreate.
        if ((System.currentTimeMillis() - launchTime) > adIntervalMillis) {
            return true;
        }
        return false;
    }

}
