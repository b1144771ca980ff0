/*
 * Callback for a tapped pop-up menu entry; v's Integer tag tells which entry.
 */
package shelflistener;

import android.view.View;

/**
 * Click on an entry of a shelf pop-up menu; the entry is told apart by its Integer tag.
 */
public interface BottomClickListener {
    void onBottomClick(View v);
}
