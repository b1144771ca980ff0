/*
 * Single callback the shelf grid calls after a drag changed its data.
 */
package shelfgrid;

/**
 * Told by the shelf grid when its data has been changed by a drag and must be reloaded.
 */
public interface NotifyListener {
    void onNotify();
}
