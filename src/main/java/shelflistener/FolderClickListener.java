/*
 * Callback for a tap on the shade around an open folder or panel.
 */
package shelflistener;

import android.view.View;

/**
 * Tap on the shaded area around an open folder or panel; v is the frame that was tapped.
 */
public interface FolderClickListener {
    void onFolderClick(View v);
}
