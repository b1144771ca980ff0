/*
 * Callback naming the folder whose content changed, for example after re-ordering.
 */
package shelflistener;

/**
 * Told when the content of the folder called name has changed (for example re-ordered).
 */
public interface FolderNotifyListener {
    void onFolderNotify(String name);
}
