/*
 * Opens the audio book that matches the book being read. openRelation first asks ListenPermission,
 * then needs a current activity, and only then builds a plugin URL to the store's audio page and
 * hands it to PluginRely. The single shared instance holds no state, so calls are independent of
 * each other.
 */
package ting;

import android.app.Activity;
import android.net.Uri;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.voice.entity.Relation;

import listen.ListenPermission;

/**
 * Switches from reading to listening: opens the related audio book's page at the chapter being
 * read, when {@link ListenPermission} allows it.
 */
public class TingHelper {

    /** The audio book page of the store plugin. */
    public static final String CLUB_DETAIL_URL = "plugin://pluginwebdiff_djbookstore/ClubDetailFragment";

    private static final TingHelper INSTANCE = new TingHelper();

    private TingHelper() {
    }

    public static TingHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the relation's audio page at the 1-based {@code chapter}; true when it was opened
     * (access granted and an activity to open it from).
     */
    public boolean openRelation(Relation relation, int from, int chapter) {
        // The permission check comes first, so a refused relation never reaches the activity
        // lookup or the URL building.
        if (!ListenPermission.instance().isAllowed(relation, from, chapter)) {
            return false;
        }
        Activity activity = APP.getCurrActivity();
        if (activity == null) {
            return false;
        }
        // Example: id 12, name "A B", type 0, chapter 5 and from 3 give
        // ...?id=12&name=A%20B&reqType=26&chapterId=5&from=3. A null name becomes empty, and type
        // 0 is replaced by 26.
        String url = CLUB_DETAIL_URL + "?id=" + relation.relationId
                + "&name=" + Uri.encode(relation.relationName == null ? "" : relation.relationName)
                + "&reqType=" + (relation.relationType == 0 ? 26 : relation.relationType)
                + "&chapterId=" + chapter + "&from=" + from;
        PluginRely.startActivityOrFragment(activity, url, null);
        return true;
    }
}
