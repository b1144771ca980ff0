/*
 * Shows a loading screen while a reward video is prepared by the ad module. A fake progress bar
 * climbs toward 99% over five seconds, and a guide GIF is shown from the cached file or from its
 * stored URL. A transparent close button becomes clickable once the animation ends or an error
 * panel appears. Broadcasts on the video-loading action either close the screen or switch to a
 * retry panel. Retry and close send commands through the ad proxy, tagged with the "position"
 * extra of the launching intent, which also selects the analytics events.
 */
package com.torbedor.iReader.ad.video.videoload;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.adThird.TDHelper;
import com.torbedor.iReader.app.ACTION;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.glide.Glide;
import com.torbedor.iReader.cache.glide.Priority;
import com.torbedor.iReader.cache.glide.load.engine.DiskCacheStrategy;
import com.torbedor.iReader.cache.glide.signature.StringSignature;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.NetworkStatus;

import java.io.File;

public class VideoGuideActivity extends ActivityBase implements View.OnClickListener {
    private static final String TAG_VIDEO = "GZGZ_Video";

    /**
     * Length of the 0→99 fake progress run; the close button stays transparent and without a
     * listener until this run ends.
     */
    private static final int PROGRESS_DURATION_MS = 5000;

    private RelativeLayout progressLayout;
    private LinearLayout netErrorLayout;
    private ImageView closeButton;
    /**
     * VideoGuideFetcher writes the downloaded GIF here, and onCreate prefers this file over
     * loading the URL.
     */
    public static final String GIF_SAVE_PATH = PATH.getImageSaveDir() + "guide.gif";
    public static final String GUIDE_GIF_KEY = "video_guide_gif";

    /**
     * Read from preferences once when the class loads. VideoGuideFetcher updates both this field
     * and the preference when the server sends a new URL. Also used as the Glide signature, so a
     * changed URL is not served from the old cache entry.
     */
    public static String guideGifUrl = SPHelper.getInstance().getString(GUIDE_GIF_KEY, "");
    private TextView promptText;
    private TextView retryButton;

    private VideoProgressView progressView;
    private TextView currentProgressText;
    private ImageView gifView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.I(TAG_VIDEO, "接到通知，开始展示loading页面");
        logShowEvent();
        setContentView(R.layout.video_load_layout);
        progressLayout = (RelativeLayout) findViewById(R.id.Id_video_progress_ll_layout);
        netErrorLayout = (LinearLayout) findViewById(R.id.Id_net_error_layout);
        closeButton = (ImageView) findViewById(R.id.Id_video_guide_close);
        progressView = (VideoProgressView) findViewById(R.id.Id_video_progress);
        currentProgressText = (TextView) findViewById(R.id.Id_current_progress);
        gifView = (ImageView) findViewById(R.id.Id_gif);
        promptText = (TextView) findViewById(R.id.tv_prompt);
        retryButton = (TextView) findViewById(R.id.Id_net_retry);
        // Invisible but still laid out. It has no click listener yet, so taps do nothing until the
        // progress run ends or an error panel is shown.
        closeButton.setAlpha(0);
        retryButton.setOnClickListener(this);

        // Forces software rendering below API 20 for VideoProgressView, whose onDraw clips the
        // canvas to a rounded Path.
        if (Build.VERSION.SDK_INT < 20) {
            progressView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // With no network the animation is skipped and the retry panel appears at once; otherwise
        // the fake progress starts after 400 ms.
        if (NetworkStatus.isNoNetwork()) {
            showNetError(true);
        } else {
            // 延迟启动进度动画
            progressView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startProgressAnimation();
                }
            }, 400);
        }

        // The cached file wins. The URL is loaded only when no file exists and a URL was stored;
        // with neither, the GIF view stays empty.
        if (FILE.isExist(GIF_SAVE_PATH)) {
            Glide.with(this).load(new File(GIF_SAVE_PATH))
                    .asGif()
                    .signature(new StringSignature(guideGifUrl))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .crossFade()
                    .into(gifView);
        } else if (!TextUtils.isEmpty(guideGifUrl)) {
            Glide.with(this).load(guideGifUrl)
                    .asGif()
                    .signature(new StringSignature(guideGifUrl))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .priority(Priority.HIGH)
                    .crossFade()
                    .into(gifView);
        }
    }

    /**
     * Switches between the progress layout and the error panel. Showing the panel also reveals the
     * close button and attaches its listener. Hiding the panel does not make the close button
     * transparent again.
     */
    public void showNetError(boolean show) {
        if (show) {
            progressLayout.setVisibility(View.GONE);
            if (closeButton != null) {
                closeButton.setAlpha(1);
                closeButton.setOnClickListener(this);
            }
            netErrorLayout.setVisibility(View.VISIBLE);
            promptText.setText(APP.getString(R.string.net_error_retry_tips));
        } else {
            netErrorLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Uses the same panel as showNetError, with the load-failure message instead of the network
     * tip.
     */
    public void showLoadFail(boolean show) {
        if (show) {
            progressLayout.setVisibility(View.GONE);
            if (closeButton != null) {
                closeButton.setAlpha(1);
                closeButton.setOnClickListener(this);
            }
            netErrorLayout.setVisibility(View.VISIBLE);
            promptText.setText(APP.getString(R.string.video_load_fail));
        } else {
            netErrorLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Close logs the event, tells the ad module to stop showing the video for this position,
        // then finishes with the slide-out set in finish().
        if (view == closeButton) {
            logCloseEvent();
            stopShowVideo();
            LOG.I(TAG_VIDEO, "手动关闭 loading页");
            finish();
        } else if (view == retryButton) {
            // Still offline: the error panel is hidden for one second, which briefly shows the
            // progress layout, and is then shown again; no progress run or reload is started.
            if (NetworkStatus.isNoNetwork()) {
                showNetError(false);
                closeButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNetError(true);
                    }
                }, 1000);
            } else {
                // Online: the fake progress restarts from zero and the ad module is asked to load
                // again. The close button keeps the listener it got when the error panel was
                // shown.
                showNetError(false);
                startProgressAnimation();
                retryLoadVideo();
            }
        }
    }

    private void startProgressAnimation() {
        // Stops at 99 rather than 100; the screen itself closes only through the close button or a
        // dismiss broadcast.
        ValueAnimator progressAnimator = ValueAnimator.ofFloat(0, 99);
        progressAnimator.setDuration(PROGRESS_DURATION_MS);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (currentProgressText == null) {
                    return;
                }
                float currentValue = (float) animation.getAnimatedValue();
                // Converts the percent to the 0..1 fraction the view expects. For example, 49.7
                // sets the view to 0.497, and the int cast labels it "49%".
                progressView.setProgress(currentValue * 1f / 100);
                currentProgressText.setText((int) currentValue + "%");
                closeButton.getAlpha();
            }
        });
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // When the run finishes, the close button becomes visible and clickable even if no
                // broadcast has arrived.
                if (closeButton != null) {
                    closeButton.setOnClickListener(VideoGuideActivity.this);
                    closeButton.setAlpha(1f);
                }
            }
        });
        // Decelerating, so early percentages climb quickly and the last ones slow down.
        progressAnimator.setInterpolator(new DecelerateInterpolator(1.1f));
        progressAnimator.start();
    }

    @Override
    protected IntentFilter getIntentFilter() {
        // The single action checked in handlerReceive.
        return ACTION.getIntentFilter("dj.action.video_loading");
    }

    @Override
    protected void handlerReceive(Context context, Intent intent) {
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }
        if ("dj.action.video_loading".equals(intent.getAction())) {
            final String param = intent.getStringExtra("broadcast_param");
            // Dismiss calls finish and then sets no transition, replacing the slide-out that
            // finish() applies.
            if ("broadcast_param_dismiss".equals(param)) {
                LOG.I(TAG_VIDEO, "收到广播，关闭 loading 页");
                finish();
                overridePendingTransition(0, 0);
            } else if ("broadcast_param_failed".equals(param)) {
                if (NetworkStatus.isNoNetwork()) {
                    showNetError(true);
                } else {
                    showLoadFail(true);
                }
                LOG.I(TAG_VIDEO, "收到广播，显示重试页");
            }
        }
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    /**
     * Back presses are ignored, so the screen can be left only by the close button or a dismiss
     * broadcast.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void finish() {
        // Applies the bottom slide-out on every finish; the dismiss path overrides it afterwards
        // with no animation.
        super.finish();
        // 页面关闭动画
        overridePendingTransition(0, R.anim.push_bottom_out);
    }

    private void stopShowVideo() {
        // If the proxy is null, nothing is sent. The position is whatever the launching intent
        // carried and may be null.
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        String position = getIntent().getStringExtra("position");
        if (adProxy != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "stop_show_video");
            bundle.putString("reward_video_position", position);
            adProxy.transact(bundle, null);
        }
    }

    private void retryLoadVideo() {
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        String position = getIntent().getStringExtra("position");
        if (adProxy != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "retry_load_video");
            bundle.putString("reward_video_position", position);
            adProxy.transact(bundle, null);
        }
    }

    /**
     * Only the "VIDEO" and "VIDEOFREE" positions log a show event; any other position logs
     * nothing.
     */
    private void logShowEvent() {
        String position = getIntent().getStringExtra("position");
        if ("VIDEO".equals(position)) {
            TDHelper.onEvent("event_E26");
        } else if ("VIDEOFREE".equals(position)) {
            TDHelper.onEvent("event_E24");
        }
    }

    /**
     * Uses the same position mapping as logShowEvent, but for the close events.
     */
    private void logCloseEvent() {
        String position = getIntent().getStringExtra("position");
        if ("VIDEO".equals(position)) {
            TDHelper.onEvent("event_E27");
        } else if ("VIDEOFREE".equals(position)) {
            TDHelper.onEvent("event_E25");
        }
    }
}
