/*
 * Keeps a paused flag and, on the first resume after a pause, calls notifyDataSetChanged once.
 * resume() without a prior pause does nothing, and with a null adapter it only clears the flag.
 */
package shelfadapter;

import android.widget.BaseAdapter;

/**
 * Ties the shelf adapter to the screen's life cycle: while paused the list is not redrawn;
 * resuming redraws it once.
 */
public class BookAdapterHolder {

    private final BaseAdapter adapter;
    private boolean paused;

    public BookAdapterHolder(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        if (paused) {
            paused = false;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
