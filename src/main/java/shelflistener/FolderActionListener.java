/*
 * Callback for an edit-bar button click, identified by the view's Integer tag.
 */
package shelflistener;

import android.view.View;

/**
 * Click on a button of the shelf edit bar; the button is told apart by its Integer tag.
 */
public interface FolderActionListener {
    void onBottomMenuClick(View v);
}
