/*
 * Combines a HorizontalProgressView with an icon that rides along the bar. The icon's bouncy start
 * animation leads into setProgress, which animates the bar fraction, the icon's horizontal offset
 * and a long rotation together. When that run ends it hands over to an endless spin, unless reset
 * has marked the layout stopped. The listener receives progress in percent. setProgress calls
 * cancelAnimators first, so a new run replaces the current progress set and spin.
 */
package com.torbedor.iReader.ad.video.videoload;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

import java.util.concurrent.atomic.AtomicBoolean;

public class VideoProgressLayout extends FrameLayout {
    private ImageView icon;
    private HorizontalProgressView progressBar;
    private ObjectAnimator rotateAnimator;
    private Animation startAnim;
    /**
     * Set by reset so that a finished progress run does not start the endless spin; the default
     * start-animation listener clears it again.
     */
    private AtomicBoolean stopped;
    private AnimatorSet progressAnimator;

    /**
     * Optional; receives percent values (0..100), not fractions.
     */
    private ProgressChangeListener progressChangeListener;

    public VideoProgressLayout(@NonNull Context context) {
        this(context, null);
    }

    public VideoProgressLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoProgressLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Views must exist before initAnimations, because rotateAnimator targets the icon and
        // reads its current rotation.
        initViews(context);
        initAnimations(context);
    }

    public void setProgressChangeListener(ProgressChangeListener progressChangeListener) {
        this.progressChangeListener = progressChangeListener;
    }

    private void initViews(Context context) {
        progressBar = new HorizontalProgressView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The bar is 15dp tall with 16dp side margins and centred vertically. The icon is added
        // after it, so the icon draws on top.
        params.height = Util.dipToPixel2(15);
        params.leftMargin = Util.dipToPixel2(16);
        params.rightMargin = Util.dipToPixel2(16);
        params.gravity = Gravity.CENTER_VERTICAL;
        progressBar.setId(R.id.Id_progress_bar);
        addView(progressBar, params);

        icon = new ImageView(context);
        LayoutParams params1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params1.gravity = Gravity.CENTER_VERTICAL;
        params1.width = Util.dipToPixel2(31);
        params1.height = Util.dipToPixel2(31);
        icon.setMinimumHeight(Util.dipToPixel2(11));
        icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setBackground(PluginRely.getDrawable(R.drawable.icon_video_bar_bg));
        icon.setImageDrawable(PluginRely.getDrawable(R.drawable.icon_video_bar_src));
        icon.setId(R.id.Id_progress_animator_icon);
        addView(icon, params1);

    }

    private void initAnimations(Context context) {
        stopped = new AtomicBoolean(false);
        startAnim = AnimationUtils.loadAnimation(context, R.anim.anim_video_progress_start);
        // 回弹
        startAnim.setInterpolator(new StartInterpolator());
        startAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the default start animation ends, the stopped flag is cleared and the
                // default run from the current value to 99 over 5 s begins.
                stopped.set(false);
                setProgress(99, 5000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Turns half a turn counter-clockwise every 390 ms and repeats forever once started. It is
        // started only when a progress run ends.
        rotateAnimator = ObjectAnimator.ofFloat(icon, "rotation", icon.getRotation(), icon.getRotation() - 180);
        rotateAnimator.setDuration(390);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
    }

    public void playStartAnimation() {
        icon.startAnimation(startAnim);
    }

    /**
     * Starts the icon animation, then replaces the start animation's listener. From then on, every
     * later start animation, including the one in reset, runs this progress target instead of the
     * default 99/5000 run, and no longer clears the stopped flag.
     */
    public void setProgressAfterStart(final float progress, final long duration) {
        icon.startAnimation(startAnim);
        startAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setProgress(progress, duration);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Marks the layout stopped, snaps the bar and icon to 0 without animation, and replays the
     * start animation.
     */
    public void reset() {
        stopped.set(true);
        icon.clearAnimation();
        setProgress(0, 0);
        playStartAnimation();
    }

    public void setProgress(float progress, long duration) {
        cancelAnimators();
        if (duration > 0) {
            // Starts from the bar's current fraction converted back to percent. For example, a bar
            // at 0.3 with target 99 animates from 30 to 99.
            ValueAnimator animator = ValueAnimator.ofFloat(progressBar.getProgress() * 100, progress);
            animator.setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float currentValue = (float) animation.getAnimatedValue();
                    progressBar.setProgress(currentValue * 1f / 100);
                    // The icon offset is (bar width − 18dp) × percent / 100. For example, with a
                    // 600 px bar, 18dp = 54 px and 50% gives 273 px.
                    icon.setTranslationX((progressBar.getWidth() - Util.dipToPixel2(18))
                            * currentValue * 1f / 100);
                    if (progressChangeListener != null) {
                        progressChangeListener.onProgressChanged(currentValue);
                    }
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Hands over to the endless spin only when reset has not marked the layout
                    // stopped.
                    if (!stopped.get() && rotateAnimator != null) {
                        rotateAnimator.start();
                    }
                    progressAnimator.cancel();
                }
            });
            // −5040° is 14 full turns spread over 1.5× the duration. The end listener above
            // cancels the set when the progress animator finishes, so the spin is cut off at that
            // point.
            ObjectAnimator rotation = ObjectAnimator.ofFloat(icon, "rotation", 0, -5040f);
            rotation.setDuration((long) (duration * 1.5));

            progressAnimator = new AnimatorSet();
            // The interpolator set on the AnimatorSet applies to both the progress and the
            // rotation animator.
            progressAnimator.setInterpolator(new DecelerateInterpolator(1.1f));
            progressAnimator.playTogether(animator, rotation);
            progressAnimator.start();
        } else {
            // A duration of 0 or less sets the bar, the icon offset and the listener once, with no
            // animation; here the offset is also shifted by −icon.getLeft().
            progressBar.setProgress(progress * 1f / 100);
            icon.setTranslationX((progressBar.getWidth() - Util.dipToPixel2(18))
                    * progress * 1f / 100 - icon.getLeft());
            if (progressChangeListener != null) {
                progressChangeListener.onProgressChanged(progress);
            }
        }
    }

    /**
     * Cancels and drops the current progress set, then cancels the spin. The icon's start
     * animation keeps running.
     */
    public void cancelAnimators() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator = null;
        }

        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
    }

    /**
     * A piecewise parabola: it rises to about 1.21 at input 0.25, dips to 0.8 at 0.54, comes back
     * to about 1.10 at 0.78, then settles at 1.0 at input 1. The segments meet at their
     * boundaries, which gives the bounce.
     */
    private class StartInterpolator implements Interpolator {

        @Override
        public float getInterpolation(float input) {
            if (input < 0.2535) {
                return (float) (18.8 * input * input);
            } else if (input < 0.7808) {
                return (float) (5.1 * (input - 0.5379) * (input - 0.5379) + 0.8);
            } else {
                return (float) (2.106 * (1 - input) * (1 - input) + 1);
            }
        }
    }

    /**
     * Called on every frame of an animated run with the current percent, and once for an immediate
     * set.
     */
    public interface ProgressChangeListener {
        void onProgressChanged(float progress);
    }

}
