/*
 * A single no-argument callback, sent after the drag view's handover.
 */
package dj;

/**
 * Told when a drag view that left a folder has been handed over, so the folder can drop its popup.
 */
public interface IRecycleFolderListener {
    void onRecycleFolder();
}
