/*
 * Keeps idea lists in one static map behind a class-wide lock, so get, append, remove and release
 * never interleave.
 */
package ideas;

import com.torbedor.iReader.idea.bean.IdeaBean;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Ideas loaded from the server while a book is open, per list key (chapter, paragraph or page
 * range of that book); released when the reader closes.
 */
public final class IdeaCache {

    private static final HashMap<String, ArrayList<IdeaBean>> CACHE = new HashMap<String, ArrayList<IdeaBean>>();

    private IdeaCache() {
    }

    /**
     * Returns the stored list itself, not a copy, so a later append under the same key grows the
     * list an earlier caller already holds. An unknown key gives null.
     */
    public static synchronized ArrayList<IdeaBean> get(String key) {
        return CACHE.get(key);
    }

    /** Adds {@code ideas} after those already kept under {@code key}. */
    public static synchronized void append(String key, ArrayList<IdeaBean> ideas) {
        ArrayList<IdeaBean> list = CACHE.get(key);
        if (list == null) {
            list = new ArrayList<IdeaBean>();
            CACHE.put(key, list);
        }
        list.addAll(ideas);
    }

    public static synchronized void remove(String key) {
        CACHE.remove(key);
    }

    /** Drops every cached idea. */
    public static synchronized void release() {
        CACHE.clear();
    }
}
