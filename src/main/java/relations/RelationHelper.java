package relations;

import com.torbedor.iReader.voice.entity.Relation;

/**
 * Relations of a book to other works (e.g. its audio edition).
 */
public final class RelationHelper {

    private RelationHelper() {
    }

    /** Told the relation found for the book the reader has open. */
    public abstract static class RelationListener {

        public abstract void onRelation(Relation relation);
    }
}
