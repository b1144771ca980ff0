/*
 * One callback reporting the drag view's visibility as 1 or 0.
 */
package dj;

/**
 * Told when the floating drag view becomes visible (status 1) or hidden (status 0).
 */
public interface IBookDragViewVisibleListener {
    void onVisibleChanged(int status);
}
