/*
 * Draws the splash screen and drives one splash ad through its lifecycle, signalling the host
 * through a Handler. Construction lays out a bottom bar with a looping loading-dots label, app
 * name and random slogan, plus an ad area and a logo above it. loadAd attaches a fresh listener
 * and starts loading. The listener then shows the ad, adds a skip countdown, sends reports, and on
 * failure, close, skip or most clicks sends message 22. Click type 2 launches the bookshelf
 * directly, and types 1 and 100–105 are kept in nextIntent. In night mode a black overlay fades in
 * over everything.
 */
package com.vellelor.iReader.ui.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.ad.AdManager;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.ad.AdStatistics;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfLauncher;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import splashlistener.SplashAdListener2;
import splashad.SplashAd;

import java.util.Map;

public class WelcomeAdView extends RelativeLayout implements IAdView {
    private SplashAdListener2 adListener;
    private SplashAd splashAd;

    /**
     * Dots currently appended to the loading label, from 0 to 3.
     */
    private int dotCount;

    private TextView skipView, loadingView;
    private CountDownTimer countDownTimer;

    private Context context;
    private Activity activity;
    /**
     * Assigned only for click types 1 and 100–105 and exposed through getIntent; otherwise it
     * stays null.
     */
    private Intent nextIntent;
    /**
     * Receives message 22 from every close path and has message 15 removed on a type-2 click; it
     * also runs the loading-dot loop.
     */
    private Handler handler = null;
    private RelativeLayout adContainer;
    /**
     * Set by a type-2 click. The next click resets it and is otherwise ignored. Exposed through
     * isClickableAd.
     */
    private boolean clickedAd = false;

    /**
     * Runs every 300 ms. Three ticks append one dot each and the fourth resets the label to
     * splash_ad_loading_1, giving the cycle base, '.', '..', '...', base. It reposts itself until
     * onDestroy removes it.
     */
    private Runnable loadingDotsRunnable = new Runnable() {
        @Override
        public void run() {
            if (dotCount < 3) {
                loadingView.append(".");
                dotCount++;
            } else {
                loadingView.setText(R.string.splash_ad_loading_1);
                dotCount = 0;
            }
            handler.postDelayed(this, 300);
        }
    };

    @Override
    public boolean isEnterAd() {
        return false;
    }

    @Override
    public void setAdTimeout(long timeout) {
    }

    @Override
    public void setExtras(Bundle extras) {
    }

    /**
     * The only constructor that sets activity and handler before initViews, so only here does
     * initBottomBar find a handler and start the dot loop.
     */
    public WelcomeAdView(Activity activity, Handler handler) {
        super(activity);
        this.context = activity;
        this.activity = activity;
        this.handler = handler;
        initViews();
    }

    /**
     * activity stays null here until setData is called, yet the click paths pass it to Intent and
     * BookShelfLauncher.
     */
    public WelcomeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    public WelcomeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public WelcomeAdView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initBottomBar();

        // The ad area fills the space above the bottom bar (ABOVE ad_splash_bottom) with an extra
        // 112.5 dp bottom margin. adContainer inside it stays GONE until a load fails.
        RelativeLayout mAdFull = new AdViewGroup(context);
        mAdFull.setBackgroundColor(getResources().getColor(R.color.transparent));
        LayoutParams mAdParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        adContainer = new RelativeLayout(context);
        adContainer.setVisibility(GONE);
        mAdFull.addView(adContainer, mAdParams);

        LayoutParams mAdFullParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mAdFullParams.bottomMargin = Util.dipToPixel(context, 112.5f);
        mAdFullParams.addRule(RelativeLayout.ABOVE, R.id.ad_splash_bottom);
        addView(mAdFull, mAdFullParams);

        // LOGO
        ImageView logo = new ImageView(context);
        logo.setBackgroundResource(R.drawable.slogen_backgroud);
        LayoutParams mImpressionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mImpressionParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        // Places the logo a quarter of the way into the height left after 186 dp. If that converts
        // to 558 px on a 1920 px display, the margin is (1920 - 558) / 4 = 340 after integer
        // division.
        mImpressionParams.topMargin = (PluginRely.getDisplayHeight() - Util.dipToPixel2(186)) / 4;
        addView(logo, mImpressionParams);


        // This fallback runs after initBottomBar, so a handler created here does not start the dot
        // loop; later posts and messages go to it.
        if (handler == null)
            handler = new Handler();
        nightPaint = new Paint();
        nightPaint.setAntiAlias(true);
        // Transparent until startNightAnim changes its colour, so the overlay drawn in
        // dispatchDraw has no visible effect before then.
        nightPaint.setColor(Color.TRANSPARENT);

        if (PluginRely.isDebug()) {
            AdManager.getInstance().enableDebug();
        }
    }

    private void initBottomBar() {
        LinearLayout mBottom = new LinearLayout(context);
        mBottom.setId(R.id.ad_splash_bottom);

        // The bar is 106 dp tall and pinned to the bottom; its id is what the ad area positions
        // itself above.
        LayoutParams mBottomParams = new LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel(getResources(), 106));
        mBottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mBottom.setGravity(Gravity.CENTER);
        mBottom.setOrientation(LinearLayout.VERTICAL);
        addView(mBottom, mBottomParams);

        loadingView = new TextView(context);
        loadingView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_splash_loading, 0 ,0 ,0);
        loadingView.setCompoundDrawablePadding(Util.dipToPixel(getResources(), 5));
        loadingView.setTextColor(Color.parseColor("#999999"));
        loadingView.setHint(R.string.splash_ad_loading);
        loadingView.setText(R.string.splash_ad_loading_1);
        loadingView.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams mLoadingViewLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mBottom.addView(loadingView, mLoadingViewLP);

        TextView appName = new TextView(context);
        appName.setTextColor(Color.parseColor("#E7564A"));
        appName.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.dipToPixel(getResources(), 20));
        appName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        appName.setText(MineRely.getSplashName());
        int px = Util.dipToPixel(getResources(), 4);
        appName.setPadding(0, px, 0, px);
        LinearLayout.LayoutParams mAppName = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mBottom.addView(appName, mAppName);

        TextView slogen = new TextView(context);
        slogen.setTextColor(Color.parseColor("#333333"));
        slogen.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.dipToPixel(getResources(), 14));
        String[] sloganArray = MineRely.getSloganArray();
        // Math.random() is in [0, 1), so the index runs 0 to length - 1; with 3 slogans, a draw of
        // 0.7 gives 2.1 and picks index 2.
        slogen.setText(sloganArray[(int) (Math.random() * sloganArray.length)]);
        LinearLayout.LayoutParams mSloganLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mBottom.addView(slogen, mSloganLP);

        // handler is non-null here only when the Activity constructor set it before initViews.
        if (handler != null)
            handler.postDelayed(loadingDotsRunnable, 300);
    }

    @Override
    public boolean isClickableAd() {
        return clickedAd;
    }

    private Paint nightPaint;

    private void showSkipButton(final int showTime) {
        // The countdown runs only for show times of at least 3000 ms other than 9999999; any other
        // value gets a plain label and no timer.
        final boolean timeSkipEnable = showTime >= 3000 && showTime != 9999999;
        LOG.I("LOG", "getShowTime:" + showTime);
        skipView = new TextView(context);
        skipView.setBackgroundResource(R.drawable.bg_welcome_countdown_background);
        skipView.setTextColor(getResources().getColor(R.color.colorTextDark));
        skipView.setGravity(Gravity.CENTER);
        skipView.setTextSize(12);
        // Whole seconds by integer division: 5500 ms shows "跳过 5".
        skipView.setText(timeSkipEnable ? "跳过 " + (showTime / 1000) : "跳过");
        skipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.E("LOG", "mCountDownTextView clicked");
                // Skipping ends the splash through the same message 22 as a close, then stops the
                // countdown so no further ticks update the label.
                closeAd();
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                BEvent.event("splash_click_skip");
            }
        });
        skipView.setPadding(Util.dipToPixel2(IreaderApplication.getInstance(), 9), Util.dipToPixel2(IreaderApplication.getInstance(), 5), Util.dipToPixel2(IreaderApplication.getInstance(), 9), Util.dipToPixel2(IreaderApplication.getInstance(), 5));
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.topMargin = Util.dipToPixel2(IreaderApplication.getInstance(), 15);
        layoutParams.rightMargin = Util.dipToPixel2(IreaderApplication.getInstance(), 15);
        addView(skipView, layoutParams);
        if (timeSkipEnable) {
            // Ticks every 500 ms and rounds the remaining time up, so 4300 ms shows 5 and 2001 ms
            // shows 3. onFinish only logs, so the timer never closes the ad on its own.
            countDownTimer = new CountDownTimer(showTime, 500) {
                @SuppressLint("SetTextI18n")
                @Override
                public void onTick(long millisUntilFinished) {
                    LOG.E("LOG", "CountDownTimer onTick:" + millisUntilFinished);
                    skipView.setText("跳过 " + (int)Math.ceil((millisUntilFinished / 1000.0f)));
                }

                @Override
                public void onFinish() {
                    LOG.E("LOG", "CountDownTimer onFinish");
                }
            };
            countDownTimer.start();
        }
    }

    private void closeAd() {
        // Message 22 is the shared close signal; what follows depends on the handler the host
        // supplied.
        handler.sendEmptyMessage(22);
        LOG.E("LOG", "onCloseAd");
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), nightPaint);
        }
    }

    @Override
    public void closeNightAnim() {

    }

    @Override
    public void startNightAnim() {
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            // Over 800 ms the alpha rises from 0 to round(255 × 0.6) = 153; at the halfway value
            // 0.5 it is round(76.5) = 77. postInvalidate triggers a redraw through dispatchDraw.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(800);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float) animation.getAnimatedValue();
                    int alpha = Math.round(animatedValue * 255 * 0.6f);
                    int color = Color.argb(alpha, 0, 0, 0);
                    nightPaint.setColor(color);
                    WelcomeAdView.this.postInvalidate();
                }
            });
            valueAnimator.start();
        }
    }

    @Override
    public void initAdManager() {
        APP.initAdManager();
    }

    /**
     * Replaces the activity and handler that the ad callbacks use later; with a Context
     * constructor this is the only way activity gets set.
     */
    public void setData(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public Intent getIntent() {
        return nextIntent;
    }

    @Override
    public boolean loadAd() {
        LOG.d("ad2 WelcomeAdView loadAd mAdSplash: " + splashAd);
        // A new listener is built and attached before load on every call. The return value only
        // says an ad object existed; the load result arrives later through the listener.
        if (splashAd != null) {
            initAdListener();
            splashAd.setAdListener(adListener);
            splashAd.load();
        }
        return splashAd != null;
    }

    @Override
    public void onDestroy() {
        // Stops the self-reposting dot loop; the null check covers a handler that was never set.
        if (handler != null)
            handler.removeCallbacks(loadingDotsRunnable);
    }

    private void initAdListener() {
        adListener = new SplashAdListener2() {

            @Override
            public void onLoadAdSuccess() {
                LOG.E("LOG", "-------------------onLoadAdSuccess-----------------");
                // Prevents calling show on an ad that is already showing.
                if (!splashAd.isShowing()) {
                    splashAd.show();
                }
            }

            @Override
            public void onLoadAdFailed() {
                LOG.E("LOG", "-------------------onLoadAdFailed-----------------");
                // On failure the ad area is made visible, the ad released, and the same close
                // message 22 sent.
                adContainer.setVisibility(View.VISIBLE);
                splashAd.release();
                handler.sendEmptyMessage(22);
            }

            @Override
            public void onCloseAd() {
                closeAd();
            }

            @Override
            public void onClickAd(int type, String data) {
                // Clicks without data are dropped before any report or state change.
                if (TextUtils.isEmpty(data)) return;
                // A click arriving while clickedAd is set only clears the flag; it is neither
                // reported nor acted on.
                if (clickedAd) {
                    clickedAd = false;
                    return;
                }
                // Reports the click as 1 with the device base parameters plus p1 and user. Any
                // exception from here on is caught and printed, and the remaining steps are
                // skipped.
                try {
                    Map<String, String> baseParams = DeviceInfor.getBaseParams(context.getApplicationContext());
                    baseParams.put("p1", Account.getInstance().getP1());
                    baseParams.put("user", Account.getInstance().getUserName());
                    splashAd.report(1, baseParams);
                    AdManager.getInstance().report(context, 1, baseParams);
                    switch (type) {
                        case 1:
                        case 100:
                        case 101:
                        case 102:
                        case 103:
                        case 104:
                        case 105:
                            nextIntent = new Intent(activity, ActivityBookShelf.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("action", String.valueOf(type));
                            bundle.putString("data", data);
                            nextIntent.putExtras(bundle);
                            Uri data1 = Uri.parse("splash://welcome");
                            nextIntent.setData(data1);
                            break;
                        case 2:
                            // Type 2 launches the bookshelf at once. Pending message 15 is
                            // dropped, and needStartBookShelf is false only when
                            // APP.welcomeActivity is a ShowAdActivity. Message 22 is then removed
                            // so no queued close runs.
                            clickedAd = true;
                            handler.removeMessages(15);
                            Intent mIntent = new Intent();
                            Bundle extras = new Bundle();
                            extras.putString("action", String.valueOf(type));
                            extras.putString("data", data);
                            boolean needStartBookShelf = !(APP.welcomeActivity instanceof ShowAdActivity);
                            LOG.d("ad2 WelcomeAdView " + " onClickAd needStartBookShelf: " + needStartBookShelf);
                            extras.putBoolean("needStartBookShelf", needStartBookShelf);
                            mIntent.putExtras(extras);
                            mIntent.setData(Uri.parse("splash://welcome"));
                            BookShelfLauncher.start(activity, mIntent);
                            handler.removeMessages(22);
                            // Data naming ClubPlayerActivity slides the new screen in from the
                            // bottom; any other target slides in from the left.
                            if (data.contains("ClubPlayerActivity"))
                                Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.push_bottom_exit);
                            else
                                Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                            // Returning here skips the shared close step, so type 2 sends no
                            // message 22.
                            return;
                    }
                    // Removing before sending leaves exactly one pending 22, so a close the ad
                    // already queued is not doubled.
                    handler.removeMessages(22);
                    handler.sendEmptyMessage(22);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onShowAd(int showTime) {
                LOG.E("LOG", "-------------------onShowAd-----------------");

                // The skip button is created only when the ad is actually shown, not at load time.
                showSkipButton(showTime);
                Map<String, String> baseParams = DeviceInfor.getBaseParams(context.getApplicationContext());
                baseParams.put("p1", Account.getInstance().getP1());
                baseParams.put("user", Account.getInstance().getUserName());
                // The show is reported as 0; only the AdManager report below is wrapped in a try.
                splashAd.report(0, baseParams);
                AdStatistics.onSplashShow();
                try {
                    AdManager.getInstance().report(context, 0, baseParams);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        };
    }

    @Override
    public void cancelAdListener() {
        // Detaches the listener so later ad callbacks no longer reach this view; does nothing when
        // no ad exists.
        if (splashAd != null) {
            splashAd.setAdListener(null);
        }
    }

    /**
     * Supports no transactions and always returns null.
     */
    @Override
    public Bundle transact(Bundle params, Callback callback) {
        return null;
    }
}
