/*
 * Turns the audio lookup of AudioInfoManager into a Relation. requestRelation() asks for the
 * book's audio edition and, when it loads, fills in the ids, type and name and passes the relation
 * to the listener. A failed lookup is ignored, so the listener hears nothing.
 */
package relations;

import com.torbedor.iReader.voice.entity.BookBrowserAudioBean;
import com.torbedor.iReader.voice.entity.Relation;

import fy.AudioInfoManager;

/**
 * Relations of a book to other works (e.g. its audio edition).
 */
public final class RelationHelper {

    /** {@link Relation#relationType} of an audio book. */
    public static final int TYPE_AUDIO = 26;

    private RelationHelper() {
    }

    /** Told the relation found for the book the reader has open. */
    public abstract static class RelationListener {

        public abstract void onRelation(Relation relation);
    }

    /**
     * Asks the server for the audio edition of book {@code bookId}; when it has one,
     * {@code listener} is told the relation (on the request's thread). Nothing for a book without.
     */
    public static void requestRelation(final String bookId, final RelationListener listener) {
        AudioInfoManager.getInstance().loadAudio(bookId, new AudioInfoManager.AudioInfoCallback() {
            @Override
            public void onLoaded(BookBrowserAudioBean audio) {
                Relation relation = new Relation();
                try {
                    // Both ids must parse as ints; if either does not, the relation is dropped and
                    // the listener is never called. Example: bookId "123" with audio id "456"
                    // gives bookId 123 and relationId 456.
                    relation.bookId = Integer.parseInt(bookId);
                    relation.relationId = Integer.parseInt(audio.bookId);
                } catch (NumberFormatException e) {
                    return;
                }
                relation.relationType = TYPE_AUDIO;
                relation.relationName = audio.bookName;
                listener.onRelation(relation);
            }

            @Override
            public void onFailed() {
            }
        });
    }
}
