/*
 * One callback per touch event of a drag view lifted from a folder.
 */
package dj;

import android.view.MotionEvent;

/**
 * Receives the touch events of a drag view lifted from a folder: status 1 while the finger moves,
 * status 2 when it is released.
 */
public interface IDragOnBookFolderListener {
    void onDrag(int statusFromDragView, MotionEvent ev);
}
