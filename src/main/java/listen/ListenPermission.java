/*
 * Combines a pure check, isAllowed, with the actual hand-over in checkAccess. The shared instance
 * has no state.
 */
package listen;

import com.torbedor.iReader.voice.entity.Relation;

import ting.TingHelper;

/**
 * Decides whether the reader may hand over to the book's listenable edition at a chapter: only
 * with a relation to an audio book, and only for a chapter that edition has (any chapter when its
 * chapter count is unknown).
 */
public class ListenPermission {

    private static final ListenPermission INSTANCE = new ListenPermission();

    private ListenPermission() {
    }

    public static ListenPermission instance() {
        return INSTANCE;
    }

    /**
     * Whether listening is allowed at the 1-based {@code chapter}; {@code from} is where the
     * request comes from (1 the reader).
     */
    public boolean isAllowed(Relation relation, int from, int chapter) {
        // A relationId of 0 or less means there is no audio edition; chapters count from 1.
        if (relation == null || relation.relationId <= 0 || chapter < 1) {
            return false;
        }
        // Example: a chapterCount of 20 allows chapters 1 to 20 and refuses 21, while a count of 0
        // or less allows every chapter from 1. from is not consulted in this check.
        return relation.chapterCount <= 0 || chapter <= relation.chapterCount;
    }

    /**
     * Grants the switch to listening: when allowed, the audio edition is opened at the chapter
     * (see {@link TingHelper#openRelation}). True when it was opened, so the reader stops reading
     * aloud itself.
     */
    public boolean checkAccess(Relation relation, int from, int chapter) {
        // The && short-circuits, so openRelation is called only for an allowed chapter.
        return isAllowed(relation, from, chapter) && TingHelper.getInstance().openRelation(relation, from, chapter);
    }
}
