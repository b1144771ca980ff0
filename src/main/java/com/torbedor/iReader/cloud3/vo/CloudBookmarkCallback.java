/*
 * Abstract answer of a bookmark and progress load, with one method for each outcome.
 */
package com.torbedor.iReader.cloud3.vo;

import java.util.ArrayList;

/**
 * Answer of a load of a book's cloud bookmarks and reading progress: {@link #onLoaded} gets the
 * {@link CloudReadProgress} entries (newest first; may be empty), {@link #onError} the failure
 * code.
 */
public abstract class CloudBookmarkCallback {

    /**
     * The list is raw, so callers cast each element to CloudReadProgress themselves.
     */
    public abstract void onLoaded(ArrayList vReadProgress);

    public abstract void onError(int error);
}
