/*
 * Provides constant labels for share statistics and builds a MessageReqNote from a share card's
 * argument Bundle plus its drawn page, ready for Share.onShare.
 */
package com.torbedor.iReader.Platform.Share;

import com.torbedor.iReader.read.Book.BookItem;

/**
 * Labels that tell where a share started and what it shares, sent along with share events.
 */
public final class ShareUtil {

    private ShareUtil() {
    }

    /** Share started on the bookshelf. */
    public static String getPosShelf() {
        return "bookshelf";
    }

    /** "audio" for audio books (types 26 and 27), otherwise "book". */
    public static String getBookType(BookItem book) {
        return book.mType == 26 || book.mType == 27 ? "audio" : "book";
    }

    /** The place a share from the reader comes from. */
    public static String getPosReading() {
        return "reading";
    }

    /** The place a share from a book's note list comes from. */
    public static String getPosCloudnote() {
        return "cloudnote";
    }

    /** The type of a shared note (idea). */
    public static String getTypeNote() {
        return "note";
    }
    /** The name of share target {@code position} of the share sheet, for statistics. */
    public static String getShareType(int position) {
        // Positions inside TARGETS map to their names and any other position to its number as
        // text; with TARGETS {"more"}, 0 gives "more" and 3 gives "3".
        return position >= 0 && position < UIShare.TARGETS.length ? UIShare.TARGETS[position] : String.valueOf(position);
    }

    /**
     * The share request of a share card: its arguments (UIShareCard's keys), with the card page
     * drawn and saved as the image shared. The keys are UIShareCard's (Title, BookName, ...).
     */
    public static MessageReqNote getReqFromBundle(android.view.View page, android.os.Bundle args) {
        String digest = args.getString("Digest");
        String idea = args.getString("Idea");
        // Always labelled as coming from the reader with type note, whatever started the card; the
        // digest, idea and BookUrl argument fill the message body and link.
        MessageReqNote req = new MessageReqNote(args.getString("Title"), digest, idea, getPosReading(),
                getTypeNote(), args.getString("BookUrl"));
        req.mBookName = args.getString("BookName");
        req.mAuthor = args.getString("Author");
        req.mBookId = args.getString("BookId");
        req.mChapterId = args.getString("ChapterId");
        req.mIconPath = args.getString("ImagePath");
        // getInt gives 0 when the "IdeaType" key is absent.
        req.mNoteType = args.getInt("IdeaType");
        // The current time in milliseconds makes each drawn card its own file in the app's cache
        // directory.
        String image = com.torbedor.iReader.app.PATH.getCacheDir() + "share_" + System.currentTimeMillis() + ".png";
        // The page is drawn to a bitmap and saved. mImageURL is set only when saving succeeded;
        // otherwise it keeps whatever the constructor gave it.
        if (com.torbedor.iReader.tools.BitmapHelper.saveBitmap(com.torbedor.iReader.tools.BitmapHelper.createViewBitmap(page), image)) {
            req.mImageURL = image;
        }
        return req;
    }
}
