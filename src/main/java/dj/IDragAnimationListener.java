/*
 * One callback per animation phase, carrying the phase, the method code and the duration.
 */
package dj;

/**
 * Told when a move animation of the drag view starts (state 1) or ends (state 2). method is the
 * code passed to the animation, duration its length in milliseconds.
 */
public interface IDragAnimationListener {
    void onDragAnimation(int state, int method, int duration);
}
