/*
 * Runs a fade and a vertical slide on one view at the same time. For example, alpha 0 to 1 with
 * translationY 50 to 0 makes the view fade in while it rises into place.
 */
package animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Slide-and-fade animation of a view.
 */
public final class AnimationHelper {

    /**
     * The class only holds the static helper.
     */
    private AnimationHelper() {
    }

    /**
     * Animates the alpha of {@code view} from {@code fromAlpha} to {@code toAlpha} and its
     * translationY from {@code fromY} to {@code toY} over {@code duration} ms; {@code listener}
     * (may be null) hears the animation's events.
     */
    public static void animate(View view, float fromAlpha, float toAlpha, float fromY, float toY, long duration,
            Animator.AnimatorListener listener) {
        AnimatorSet set = new AnimatorSet();
        // Both animators sit in one AnimatorSet, so they share the duration and the listener's
        // start and end events.
        set.playTogether(ObjectAnimator.ofFloat(view, View.ALPHA, fromAlpha, toAlpha),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, fromY, toY));
        set.setDuration(duration);
        if (listener != null) {
            set.addListener(listener);
        }
        set.start();
    }
}
