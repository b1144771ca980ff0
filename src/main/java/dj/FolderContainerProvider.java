/*
 * One method: supplies the view group a folder is added to.
 */
package dj;

import android.view.ViewGroup;

/**
 * Gives the view group that a shelf folder opens in.
 */
public interface FolderContainerProvider {

    ViewGroup getContainer();
}
