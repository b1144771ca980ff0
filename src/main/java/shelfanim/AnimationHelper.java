/*
 * Starts the shelf screen's view animations. Each public helper builds one android.view.animation
 * object (an alpha fade, a translate, or a scale pivoted on the centre) and passes it to the
 * shared start method. start sets the duration, fill-after and optional listener, then runs the
 * animation on the view. translate and animate draw the view back at its start when they end,
 * while startTranslateAnimation keeps the end position. A null view makes every helper do nothing,
 * so its listener never hears of a start or an end. No state is kept between calls.
 */
package shelfanim;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Starts the view animations of the shelf screen (fades, slides and scales of its panels).
 */
public final class AnimationHelper {

    private AnimationHelper() {
    }

    /** Fades view from fromAlpha to toAlpha; fillAfter keeps the end state. */
    public static void alpha(View view, float fromAlpha, float toAlpha, long duration, boolean fillAfter,
                             Animation.AnimationListener listener) {
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        start(view, animation, duration, fillAfter, listener);
    }

    /**
     * Slides view; the types are Animation.ABSOLUTE / RELATIVE_TO_SELF / RELATIVE_TO_PARENT and
     * the values are read in that unit (see TranslateAnimation).
     */
    public static void translate(View view, int fromXType, float fromX, int toXType, float toX,
                                 int fromYType, float fromY, int toYType, float toY, long duration,
                                 Animation.AnimationListener listener) {
        TranslateAnimation animation = new TranslateAnimation(fromXType, fromX, toXType, toX,
                fromYType, fromY, toYType, toY);
        // fillAfter is false, so once the slide ends the view is drawn at its starting position
        // again; use startTranslateAnimation to keep the end position.
        start(view, animation, duration, false, listener);
    }

    /** Same slide as {@link #translate}, for the bottom edit bar. */
    public static void animate(View view, int fromXType, float fromX, int toXType, float toX,
                               int fromYType, float fromY, int toYType, float toY, long duration,
                               Animation.AnimationListener listener) {
        // Delegates unchanged, so it behaves exactly like translate, including not keeping the end
        // position.
        translate(view, fromXType, fromX, toXType, toX, fromYType, fromY, toYType, toY, duration, listener);
    }

    /** Same slide as {@link #translate}, kept in its end position. */
    public static void startTranslateAnimation(View view, int fromXType, float fromX, int toXType, float toX,
                                               int fromYType, float fromY, int toYType, float toY,
                                               long duration, Animation.AnimationListener listener) {
        TranslateAnimation animation = new TranslateAnimation(fromXType, fromX, toXType, toX,
                fromYType, fromY, toYType, toY);
        start(view, animation, duration, true, listener);
    }

    /** Scales view around its centre. */
    public static void scale(View view, float fromX, float toX, float fromY, float toY, int duration,
                             boolean fillAfter, Animation.AnimationListener listener) {
        // The 0.5 RELATIVE_TO_SELF pivots put the pivot at the view's centre, so the view grows or
        // shrinks evenly on all sides. The int duration widens to long for start.
        ScaleAnimation animation = new ScaleAnimation(fromX, toX, fromY, toY,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        start(view, animation, duration, fillAfter, listener);
    }

    private static void start(View view, Animation animation, long duration, boolean fillAfter,
                              Animation.AnimationListener listener) {
        // A null view returns before the listener is attached, so no onAnimationStart or
        // onAnimationEnd ever arrives for this call.
        if (view == null) {
            return;
        }
        animation.setDuration(duration);
        animation.setFillAfter(fillAfter);
        // The listener is attached only when one is given; a freshly built Animation has none
        // otherwise.
        if (listener != null) {
            animation.setAnimationListener(listener);
        }
        view.startAnimation(animation);
    }
}
