/*
 * Holds the state of one open book for the reader and drives the LayoutCore, which does all layout
 * and navigation. The expected order is create, then setLayoutCore, then open; without a core
 * every move returns false or a default. The read position lives in three places that setPosition
 * keeps in step: mPosition, the shelf row's mReadPosition and an SPHelper entry keyed by path.
 * Bookmarks come from DBAdapter and highlights from BookNotes; each is loaded once into a list,
 * and later changes update both memory and storage. Highlights with notes are also passed to an
 * IdeaManager that is held weakly.
 */
package com.torbedor.iReader.read.Book;

import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.read.Core.Class.CoreCache;

import com.torbedor.iReader.app.PATH;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

/**
 * A book being read: its shelf row, where it is read to, its bookmarks and highlights, and the
 * moves through it, which the layout core carries out. {@link #create(String)} picks the kind of
 * book from its shelf type and file; {@link #open()} opens it in the core at the saved position.
 * Positions are the core's "chapter:offset" strings.
 */
public class ReadBook {

    /** Shelf types (BookItem.mType): a text file; online books chapter-packed, and EPUB. */
    static final int TYPE_TXT = 1;
    static final int TYPE_CHAPTER_PACK = 10;
    static final int TYPE_ONLINE_EPUB = 24;

    /** File endings of the kinds of book. */
    static final String EXT_TXT = ".txt";
    static final String EXT_EPUB = ".epub";
    static final String EXT_SERIALIZED_EPUB = ".zepub";
    static final String EXT_CHAPTERS = ".ebk3";

    /** Book types {@link #getBookType()} gives. */
    public static final int BOOK_TYPE_TXT = 1;
    public static final int BOOK_TYPE_EPUB = 2;
    public static final int BOOK_TYPE_CHAPTER = 3;
    public static final int BOOK_TYPE_SERIAL_EPUB = 4;
    public static final int BOOK_TYPE_SERIALIZED_EPUB = 5;

    /**
     * Both keys are joined with the book's path, so the saved position and the finished flag
     * follow the file's path, not its shelf row or store id.
     */
    private static final String KEY_POSITION = "read_position_";
    private static final String KEY_FINISHED = "read_finished_";

    protected final String mPath;
    protected BookItem mBookItem;
    protected LayoutCore mLayoutCore;
    /**
     * mOpened records that open was tried, and mOpenSuccess whether the core accepted the book;
     * isInvalid uses the pair to tell a failed open from one never tried.
     */
    private boolean mOpened;
    private boolean mOpenSuccess;
    private boolean mFinished;
    private String mPosition;
    /**
     * Kept only in memory; it starts null each time a ReadBook is made.
     */
    private String mResetPosition;
    private float mPageOffsetX;
    private float mPageOffsetY;
    private float mCurX;
    private float mCurY;
    private float mReadPercent;
    private float mChapterPercent;
    private WeakReference<?> mFragmentRef;
    private WeakReference<IdeaManager> mIdeaManager;
    private ArrayList<BookMark> mBookMarks;
    private ArrayList<BookHighLight> mHighlights;
    /**
     * Cached chapter list from the core; open clears it so that a reopened book reads its list
     * anew.
     */
    private ArrayList<ChapterItem> mChapters;

    protected ReadBook(String path, BookItem item) {
        mPath = path;
        mBookItem = item;
        // the position saved here is the latest; the shelf row's is the one it was added with
        mPosition = SPHelper.getInstance().getString(KEY_POSITION + path, null);
        // setPosition(null) stores "", which counts as nothing saved here, so the row's position
        // is used and the row is not overwritten.
        if (TextUtils.isEmpty(mPosition)) {
            mPosition = item.mReadPosition;
        } else {
            item.mReadPosition = mPosition;
        }
        // The finished flag likewise comes only from the device store and is false when it was
        // never set.
        mFinished = SPHelper.getInstance().getBoolean(KEY_FINISHED + path, false);
    }

    /**
     * The book at {@code path}, with its shelf row (or a new row not yet on the shelf); the kind
     * of book follows its shelf type and the file's ending. Null for an empty path.
     */
    public static ReadBook create(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // A path with no shelf row still gets an item so the book can be read; its mID stays 0, so
        // needAddToShelf reports it.
        BookItem item = DBAdapter.getInstance().queryBook(path);
        if (item == null) {
            item = new BookItem();
            item.mFile = path;
            String name = new File(path).getName();
            int dot = name.lastIndexOf('.');
            // Only the last ending is dropped: "a.b.txt" gives "a.b", while a name whose only dot
            // is its first character, such as ".txt", is kept whole.
            item.mName = dot > 0 ? name.substring(0, dot) : name;
            if (path.toLowerCase(Locale.ROOT).endsWith(EXT_TXT)) {
                item.mType = TYPE_TXT;
            }
        }
        String lower = path.toLowerCase(Locale.ROOT);
        // The order settles overlaps: shelf type 24 wins over the ending, a chapter pack or
        // ".ebk3" file comes next, then ".zepub" before ".epub", and anything else, text files
        // included, becomes a HighlightableBook. Example: a new item for "x.epub" has type 0 and
        // becomes an EpubBook.
        if (item.mType == TYPE_ONLINE_EPUB) {
            return lower.endsWith(EXT_SERIALIZED_EPUB) ? new SerializedEpubBook(path, item) : new CatalogBook(path, item);
        } else if (item.mType == TYPE_CHAPTER_PACK || lower.endsWith(EXT_CHAPTERS)) {
            return new SerialEpubBook(path, item);
        } else if (lower.endsWith(EXT_SERIALIZED_EPUB)) {
            return new SerializedEpubBook(path, item);
        } else if (lower.endsWith(EXT_EPUB)) {
            return new EpubBook(path, item);
        }
        return new HighlightableBook(path, item);
    }

    /** Puts the book on the shelf (nothing if it is there already); false if it could not be stored. */
    public static boolean addToShelf(BookItem item) {
        if (item == null || TextUtils.isEmpty(item.mFile)) {
            return false;
        }
        // A negative id from insertBook means the row was not stored; on success the new id is
        // written back, so needAddToShelf turns false.
        long id = DBAdapter.getInstance().insertBook(item);
        if (id >= 0) {
            item.mID = id;
            return true;
        }
        return false;
    }

    /** Reads the item's shelf row again into it (the shelf may have changed while reading). */
    public static void resetBookItem(BookItem item) {
        if (item == null || TextUtils.isEmpty(item.mFile)) {
            return;
        }
        BookItem stored = DBAdapter.getInstance().queryBook(item.mFile);
        if (stored == null) {
            return;
        }
        // Fields not copied here, such as mNewChapCount, mAutoOrder or mDownUrl, keep their
        // current values.
        item.mID = stored.mID;
        item.mBookID = stored.mBookID;
        item.mName = stored.mName;
        item.mCoverPath = stored.mCoverPath;
        item.mAuthor = stored.mAuthor;
        item.mType = stored.mType;
        item.mBookSrc = stored.mBookSrc;
        item.mResourceType = stored.mResourceType;
        item.mClass = stored.mClass;
        item.mReadTime = stored.mReadTime;
        // An empty stored position does not wipe the one the item holds.
        if (!TextUtils.isEmpty(stored.mReadPosition)) {
            item.mReadPosition = stored.mReadPosition;
        }
        item.mDownStatus = stored.mDownStatus;
        item.mDownProgress = stored.mDownProgress;
    }

    // ---- opening

    public void setLayoutCore(LayoutCore layoutCore) {
        // Must be set before open; every navigation, bookmark and highlight method checks it for
        // null.
        mLayoutCore = layoutCore;
    }

    /** Opens the book in the layout core at the saved position; true if it opened. */
    public boolean open() {
        if (mLayoutCore == null) {
            return false;
        }
        // mOpened is set before the core is asked, so a failing openBook leaves isInvalid true.
        mOpened = true;
        // Dropping the cached list makes getChapterList ask the reopened core.
        mChapters = null;
        mOpenSuccess = mLayoutCore.openBook(mPath, mPosition);
        // CoreCache gets the open book's path, or an empty path after a failure, so it does not
        // keep an earlier book's path.
        CoreCache.getInstance().setPath(mOpenSuccess ? mPath : "");
        if (mOpenSuccess) {
            mBookItem.mReadTime = System.currentTimeMillis();
            // Bookmarks load only if they are not cached yet, while highlights are always read
            // again from BookNotes.
            getBookMarks();
            reloadHighlights();
        }
        return mOpenSuccess;
    }

    /** Opens the book again where it is read to now. */
    public boolean reloadBook() {
        if (mOpenSuccess && mLayoutCore != null && mLayoutCore.isBookOpened()) {
            // The live position is copied into mPosition before reopening so that the book comes
            // back where the reader is; it is not written to storage here.
            mPosition = mLayoutCore.getPosition();
        }
        return open();
    }

    public boolean isOpened() {
        return mOpened;
    }

    public boolean isOpenSuccess() {
        return mOpenSuccess;
    }

    /** The file is gone, or it was opened and failed. */
    public boolean isInvalid() {
        // Before open has been tried, only the file's existence counts.
        return !new File(mPath).exists() || (mOpened && !mOpenSuccess);
    }

    public void setFragmentRef(WeakReference<?> ref) {
        mFragmentRef = ref;
    }

    public void setIdeaManager(WeakReference<IdeaManager> ideaManager) {
        mIdeaManager = ideaManager;
    }

    private IdeaManager ideaManager() {
        // Null when no manager was set or it has been collected; callers then skip the idea work.
        return mIdeaManager == null ? null : mIdeaManager.get();
    }

    // ---- the book's row

    public BookItem getBookItem() {
        return mBookItem;
    }

    public BookItem getBookInfo() {
        return mBookItem;
    }

    /** Reads the shelf row again; {@code keepPosition} keeps the position read to here. */
    public void refreshBookInfo(boolean keepPosition) {
        // The position held in memory is kept first because resetBookItem overwrites mReadPosition
        // with the row's value when that value is non-empty.
        String position = mBookItem.mReadPosition;
        resetBookItem(mBookItem);
        if (keepPosition) {
            mBookItem.mReadPosition = position;
        } else if (!TextUtils.isEmpty(mBookItem.mReadPosition)) {
            // Without keepPosition, the row's position, when it has one, also becomes the one the
            // book reopens at.
            mPosition = mBookItem.mReadPosition;
        }
    }

    public int getBookType() {
        return BOOK_TYPE_TXT;
    }

    /** An online book has a store id; a local file has none. */
    public boolean isLocalBook() {
        // Zero and negative store ids both count as local.
        return mBookItem.mBookID <= 0;
    }

    public boolean isEpub() {
        return false;
    }

    /** Not yet on the shelf (it has no shelf row). */
    public boolean needAddToShelf() {
        // A positive mID is enough; otherwise the shelf is queried by path, so a row added
        // elsewhere also counts.
        return mBookItem.mID <= 0 && DBAdapter.getInstance().queryBook(mPath) == null;
    }

    public void setFinished(boolean finished) {
        mFinished = finished;
        // The flag is stored per path at once, so it outlives this object.
        SPHelper.getInstance().setBoolean(KEY_FINISHED + mPath, finished);
    }

    public boolean isFinished() {
        return mFinished;
    }

    // ---- what the book allows

    /** A finely typeset book (the core keeps its own layout). */
    public boolean isFineBook() {
        return false;
    }

    public boolean canTts() {
        // Read-aloud is offered only after a successful open.
        return mOpenSuccess;
    }

    public boolean isTtsEnabled() {
        return canTts() && !isInvalid();
    }

    public boolean canChangeLanguage() {
        return true;
    }

    public boolean isLanguageSwitchSupported() {
        return true;
    }

    public boolean isFullLanguageSwitchSupported() {
        return true;
    }

    public boolean hasEmbeddedFont() {
        return false;
    }

    /** Fonts the settings name that are not on the device must be fetched first. */
    public boolean isFontCheckNeeded() {
        // Without a core this is false; otherwise any font the core reports as unsupported calls
        // for a check.
        return mLayoutCore != null && mLayoutCore.getUnSupportFonts().length > 0;
    }

    /** The book itself says whether it is laid out vertically. */
    public boolean hasVerticalLayoutSetting() {
        return false;
    }

    public boolean isVerticalLayout() {
        return false;
    }

    /** 0: the layout can be switched between horizontal and vertical. */
    public int getLayoutType() {
        return 0;
    }

    public boolean isScrollDisabled() {
        return false;
    }

    public boolean isOrientationLimited() {
        return false;
    }

    public boolean isPageTurnBlocked() {
        return false;
    }

    /** Ideas are shown at the page bottom for online books. */
    public boolean isBottomIdeaEnabled() {
        return !isLocalBook();
    }

    /** Night mode redraws the page at once (the book has its own colours). */
    public boolean getNightModeArg() {
        // Only the EPUB types return true, through isEpub.
        return isEpub();
    }

    public boolean nightModeOption() {
        return getNightModeArg();
    }

    /** Where ads go: one slot every ten chapters. */
    public int getAdPosIndex() {
        // Example: chapter index 25 gives slot 2, and chapters 0 to 9 share slot 0.
        return getChapterIndex() / 10;
    }

    /** The online book's chapter list ({@link PATH#getChapListPathName_New}) marks it as over ("isOver"). */
    protected boolean isCatalogOver() {
        // The list is the JSON file saved under the store id; a missing file, a failed read or
        // invalid JSON all count as not over.
        File list = new File(PATH.getChapListPathName_New(mBookItem.mBookID));
        if (!list.isFile()) {
            return false;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(list);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the file; the whole file is collected before it is
            // decoded as UTF-8, so multibyte characters are not split between buffers.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new JSONObject(out.toString("UTF-8")).optBoolean("isOver", false);
        } catch (IOException | JSONException e) {
            return false;
        } finally {
            // The stream is closed on every path, and a close failure is ignored because the
            // answer is already decided.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** The piece of HTML added to the current chapter, null when there is none. */
    public JNIChapterPatchItem getPatchInfo() {
        return null;
    }

    // ---- positions

    /** The saved position the book opens at. */
    public String getPosition() {
        return mPosition;
    }

    public void setPosition(String position) {
        mPosition = position;
        // All three copies are updated together; a null position is written as "", which the
        // constructor treats as nothing saved.
        mBookItem.mReadPosition = position;
        SPHelper.getInstance().setString(KEY_POSITION + mPath, position == null ? "" : position);
    }

    /** Where the book is read to now. */
    public String getCurrentPosition() {
        // The live position requires a core that both opened this book and still reports it open;
        // otherwise the saved position is returned, with "" in place of null.
        if (mLayoutCore != null && mOpenSuccess && mLayoutCore.isBookOpened()) {
            return mLayoutCore.getPosition();
        }
        return mPosition == null ? "" : mPosition;
    }

    /** The position "Reset" in the progress bar returns to, null until one is recorded. */
    public String getResetPosition() {
        return mResetPosition;
    }

    public void setResetPosition(String position) {
        mResetPosition = position;
    }

    /**
     * Kept only in memory; calling it again replaces the earlier reset point.
     */
    public void recordPosition(String position) {
        setResetPosition(position);
    }

    public void setPageOffset(float x, float y) {
        mPageOffsetX = x;
        mPageOffsetY = y;
    }

    /**
     * Saves where the book is read to (the core's current page) as the position it opens at next
     * time; ({@code x}, {@code y}) is the page's offset within a turn.
     */
    public void setCurPosition(float x, float y) {
        mCurX = x;
        mCurY = y;
        // Only the position and the read time are updated; when the core is not ready, nothing is
        // saved.
        if (mLayoutCore != null && mOpenSuccess && mLayoutCore.isBookOpened()) {
            setPosition(mLayoutCore.getPosition());
            mBookItem.mReadTime = System.currentTimeMillis();
        }
    }

    /** How far the book and the chapter are read, 0..1. */
    public void setReadProgress(float bookPercent, float chapterPercent) {
        // Stored as given, without clamping.
        mReadPercent = bookPercent;
        mChapterPercent = chapterPercent;
    }

    public float getReadPercent() {
        return mReadPercent;
    }

    // ---- chapters

    public ArrayList<ChapterItem> getChapterList(boolean refresh) {
        // Without a core, a fresh empty list is returned and nothing is cached, so a later call
        // made once a core is set still asks it.
        if (mLayoutCore == null) {
            return new ArrayList<ChapterItem>();
        }
        if (refresh || mChapters == null) {
            mChapters = mLayoutCore.getChapterList();
        }
        return mChapters;
    }

    public String getCatalogTitle() {
        return mBookItem.mName;
    }

    public String getCatalogExtra() {
        return mBookItem.mAuthor == null ? "" : mBookItem.mAuthor;
    }

    public int getChapterCount() {
        return mLayoutCore == null ? 0 : mLayoutCore.getCatalogCount();
    }

    /** The current chapter, 0-based. */
    public int getChapterIndex() {
        // Without a core this is 0, which also makes hasPrevChapter and hasNextChapter false.
        return mLayoutCore == null ? 0 : mLayoutCore.getChapIndexCur();
    }

    public int getChapIndex() {
        return getChapterIndex();
    }

    public int getCurChapterIndex() {
        return getChapterIndex();
    }

    public int getCurrentChapIndex() {
        return getChapterIndex();
    }

    public int getCurrentChapterIndex() {
        return getChapterIndex();
    }

    /** The 0-based index of the chapter with 1-based id {@code chapId}. */
    public int toChapterIndex(int chapId) {
        // Example: id 5 gives index 4, and ids 0 and below give 0.
        return Math.max(0, chapId - 1);
    }

    public boolean hasPrevChapter() {
        return getChapterIndex() > 0;
    }

    public boolean hasNextChapter() {
        // Example: with 10 chapters, index 9 gives 9 < 9, which is false; an empty catalog also
        // gives false.
        return getChapterIndex() < getChapterCount() - 1;
    }

    /** Goes to the start of chapter {@code index} (0-based) unless the core is already in it. */
    public boolean applyPosition(int index) {
        // When the core is already in that chapter, true is returned without moving, so the page
        // within the chapter is kept.
        return mLayoutCore != null && (mLayoutCore.getChapIndexCur() == index || mLayoutCore.onGotoChap(index));
    }

    public boolean jumpToPosition(String position) {
        // An empty position is refused without asking the core.
        return mLayoutCore != null && !TextUtils.isEmpty(position) && mLayoutCore.onGotoPosition(position);
    }

    /** Goes to page {@code page} (0-based) of the current chapter. */
    public boolean jumpToPage(int page) {
        if (mLayoutCore == null || !mOpenSuccess) {
            return false;
        }
        // Pages are counted from the chapter's first page: the core is sent back to the chapter
        // start and then turned forward page times.
        int chap = mLayoutCore.getChapIndexCur();
        if (!mLayoutCore.onGotoChap(chap)) {
            return false;
        }
        for (int i = 0; i < page; i++) {
            // A page past the chapter's end either fails to turn or lands in the next chapter; in
            // the second case the core is sent back to the chapter's position from
            // core.createPosition. True is still returned in both cases.
            if (!mLayoutCore.onNextPage(0, 0) || mLayoutCore.getChapIndexCur() != chap) {
                if (mLayoutCore.getChapIndexCur() != chap) {
                    mLayoutCore.onGotoPosition(core.createPosition(chap, 0, true));
                }
                break;
            }
        }
        return true;
    }

    /** Goes to {@code percent} (0..1) of the book: its chapter, then the page holding that part of it. */
    public boolean jumpToPercent(float percent) {
        int count = getChapterCount();
        if (mLayoutCore == null || !mOpenSuccess || count <= 0) {
            return false;
        }
        // Example: 10 chapters and 0.35 give target 3.5, chapter 3 and 0.5 within it; 1.0 gives
        // target 10, clamped to chapter 9 with 1.0 within it, so the loop runs to that chapter's
        // last page.
        float p = Math.max(0f, Math.min(1f, percent));
        float target = p * count;
        int chap = Math.min(count - 1, (int) target);
        float inChapter = target - chap;
        if (!mLayoutCore.onGotoChap(chap)) {
            return false;
        }
        // Pages turn until the page reaches the wanted part of the chapter, and the loop stops if
        // a turn fails or leaves the chapter; true is returned once the chapter was reached.
        while (mLayoutCore.getPageMaxPercentInChapter() < inChapter) {
            if (!mLayoutCore.onNextPage(0, 0) || mLayoutCore.getChapIndexCur() != chap) {
                break;
            }
        }
        return true;
    }

    public boolean nextChapter() {
        // The move lands at the chapter's start only when the core is in another chapter; see
        // applyPosition.
        return hasNextChapter() && applyPosition(getChapterIndex() + 1);
    }

    public boolean prevChapter() {
        return hasPrevChapter() && applyPosition(getChapterIndex() - 1);
    }

    /** The next chapter, asked for at ({@code x}, {@code y}) on the page. */
    public boolean nextChapter(int x, int y) {
        // x and y are not used; all these overloads make the same chapter move.
        return nextChapter();
    }

    public boolean prevChapter(int x, int y) {
        return prevChapter();
    }

    public boolean jumpNextChapter(int x, int y) {
        return nextChapter();
    }

    public boolean jumpPrevChapter(int x, int y) {
        return prevChapter();
    }

    public boolean openNextChapter() {
        return nextChapter();
    }

    public boolean openPrevChapter() {
        return prevChapter();
    }

    // ---- bookmarks

    public ArrayList<BookMark> getBookMarks() {
        // Loaded once from the database by path; addBookMark and deleteBookMarks then keep this
        // list and the database in step.
        if (mBookMarks == null) {
            mBookMarks = DBAdapter.getInstance().queryBookMarks(mPath);
        }
        return mBookMarks;
    }

    /** A bookmark lies on the current page. */
    public boolean hasBookMark(String summary, int x, int y) {
        if (mLayoutCore == null || !mOpenSuccess) {
            return false;
        }
        // A bookmark counts when the core says its position lies on the current page; summary, x
        // and y play no part.
        for (BookMark mark : getBookMarks()) {
            if (mLayoutCore.isPositionInCurPage(mark.mPositon)) {
                return true;
            }
        }
        return false;
    }

    /** Marks the current page; the summary is the page's start when none is given. */
    public boolean addBookMark(String summary, int x, int y) {
        // A page that already has a bookmark gets no second one.
        if (mLayoutCore == null || !mOpenSuccess || hasBookMark(summary, x, y)) {
            return false;
        }
        BookMark mark = new BookMark();
        mark.mBookID = mBookItem.mBookID;
        mark.mPositon = mLayoutCore.getPosition();
        if (TextUtils.isEmpty(summary)) {
            String content = mLayoutCore.getPageContent().trim();
            // The default summary is the trimmed page text, cut to its first 50 characters.
            summary = content.length() > 50 ? content.substring(0, 50) : content;
        }
        mark.mSummary = summary;
        mark.mDate = System.currentTimeMillis();
        int count = getChapterCount();
        // The percent is the part of the book read at the page start: chapter 2 of 10, with the
        // page starting at 0.4 of it, gives (2 + 0.4) / 10 = 0.24.
        mark.mPercent = count <= 0 ? 0f
                : (getChapterIndex() + mLayoutCore.getPageMinPercentInChapter()) / count;
        // A negative insert result leaves the list unchanged and returns false; mID is not
        // assigned in this method, but deleteBookMarks can still match the mark by identity.
        if (DBAdapter.getInstance().insertBookMark(mPath, mark) < 0) {
            return false;
        }
        getBookMarks().add(mark);
        return true;
    }

    public boolean deleteBookMarks(ArrayList<BookMark> marks) {
        if (marks == null || marks.isEmpty()) {
            return false;
        }
        boolean removed = false;
        for (Iterator<BookMark> it = getBookMarks().iterator(); it.hasNext(); ) {
            BookMark mark = it.next();
            for (BookMark gone : marks) {
                // Marks match by identity or by row id; the inner break deletes each stored mark
                // only once, even if it is listed twice.
                if (gone == mark || gone.mID == mark.mID) {
                    it.remove();
                    DBAdapter.getInstance().deleteBookMark(mark.mID);
                    removed = true;
                    break;
                }
            }
        }
        return removed;
    }

    // ---- highlights

    public ArrayList<BookHighLight> getHighlights() {
        if (mHighlights == null) {
            // Loaded lazily from BookNotes and rewritten whole after each change; open always
            // reloads it.
            mHighlights = BookNotes.loadHighlights(mPath);
        }
        return mHighlights;
    }

    /** Reads the stored highlights again. */
    public void reloadHighlights() {
        mHighlights = BookNotes.loadHighlights(mPath);
    }

    /** Highlights the text picked in the core, with {@code remark} as its note; its id, -1 if nothing is picked. */
    public long addHighlight(String remark, int color) {
        BookHighLight highLight = highlightSelection(remark, color, false);
        // -1 also covers a book that is not open.
        return highLight == null ? -1 : highLight.id;
    }

    /** The highlight of the picked text, stored; null when nothing is picked. */
    BookHighLight highlightSelection(String remark, int color, boolean sync) {
        if (mLayoutCore == null || !mOpenSuccess) {
            return null;
        }
        // Start and end come from the core's current selection; if either one is empty, nothing is
        // picked.
        String start = mLayoutCore.getHighlightPosition(true);
        String end = mLayoutCore.getHighlightPosition(false);
        if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end)) {
            return null;
        }
        // Picking the same range again updates that highlight instead of adding one; an empty
        // remark keeps its old note.
        for (BookHighLight h : getHighlights()) {
            if (start.equals(h.positionS) && end.equals(h.positionE)) {
                h.color = color;
                if (!TextUtils.isEmpty(remark)) {
                    h.remark = remark;
                    h.hasRemark = true;
                }
                saveHighlights(h, sync);
                return h;
            }
        }
        BookHighLight h = new BookHighLight();
        // A new highlight gets a device-wide id from BookNotes and a random UUID as unique; find
        // and the idea lookups also match on these.
        h.id = BookNotes.nextId();
        h.color = color;
        h.positionS = start;
        h.positionE = end;
        h.summary = mLayoutCore.getHighlightContent(0, 0);
        h.remark = remark;
        h.hasRemark = !TextUtils.isEmpty(remark);
        h.unique = UUID.randomUUID().toString();
        getHighlights().add(h);
        saveHighlights(h, sync);
        return h;
    }

    private void saveHighlights(BookHighLight changed, boolean sync) {
        // The whole list is written; the idea manager hears only of highlights that have a note,
        // and syncIdea runs only when sync is asked for.
        BookNotes.saveHighlights(mPath, mHighlights);
        IdeaManager manager = ideaManager();
        if (manager != null && changed.hasRemark) {
            manager.saveIdea(changed);
            if (sync) {
                manager.syncIdea(changed, false);
            }
        }
    }

    public void saveHighlightNote(BookHighLight highLight, String remark) {
        // find matches by identity, id or unique, so a copy of a stored highlight still updates
        // the stored one.
        BookHighLight h = find(highLight);
        if (h == null) {
            return;
        }
        h.remark = remark;
        h.hasRemark = !TextUtils.isEmpty(remark);
        // When a copy is passed in, the copy is brought in line too, so the caller's object shows
        // the new note.
        if (highLight != h) {
            highLight.remark = h.remark;
            highLight.hasRemark = h.hasRemark;
        }
        // A cleared note leaves hasRemark false, so saveHighlights stores the list but does not
        // call the idea manager.
        saveHighlights(h, false);
    }

    public void setHighlightColor(BookHighLight highLight, int color) {
        BookHighLight h = find(highLight);
        if (h == null) {
            return;
        }
        h.color = color;
        if (highLight != h) {
            highLight.color = color;
        }
        // Only the list is stored, and the idea manager is not told of colour changes; the core
        // redraws the highlight from its id, type and new colour.
        BookNotes.saveHighlights(mPath, mHighlights);
        if (mLayoutCore != null) {
            mLayoutCore.editHighlightItem(h.id, h.getType(), color);
        }
    }

    public void removeHighlight(BookHighLight highLight) {
        BookHighLight h = find(highLight);
        if (h == null) {
            return;
        }
        // mHighlights is non-null here because find went through getHighlights.
        mHighlights.remove(h);
        BookNotes.saveHighlights(mPath, mHighlights);
        IdeaManager manager = ideaManager();
        if (manager != null) {
            manager.removeIdea(h);
        }
    }

    /** Drops the highlight the idea belongs to (same unique, or same start and end). */
    public void removeIdea(LocalIdeaBean idea) {
        if (idea == null) {
            return;
        }
        // A copy is walked because removeHighlight removes from the list; every matching highlight
        // is removed, not just the first.
        for (BookHighLight h : new ArrayList<BookHighLight>(getHighlights())) {
            // A match is the same unique, or equal start and equal end positions; null fields on
            // the idea never match.
            boolean same = (idea.unique != null && idea.unique.equals(h.unique))
                    || (idea.positionS != null && idea.positionS.equals(h.positionS)
                    && idea.positionE != null && idea.positionE.equals(h.positionE));
            if (same) {
                removeHighlight(h);
            }
        }
    }

    /** The note of the highlight the idea belongs to becomes {@code remark}. */
    public void updateIdeaRemark(LocalIdeaBean idea, String remark) {
        if (idea == null) {
            return;
        }
        // The idea's remark changes even when no highlight matches, and only the first match gets
        // the note.
        idea.remark = remark;
        for (BookHighLight h : getHighlights()) {
            boolean same = (idea.unique != null && idea.unique.equals(h.unique))
                    || (idea.positionS != null && idea.positionS.equals(h.positionS)
                    && idea.positionE != null && idea.positionE.equals(h.positionE));
            if (same) {
                saveHighlightNote(h, remark);
                return;
            }
        }
    }

    /** Nothing is picked any more. */
    public void clearHighlightSelection() {
        if (mLayoutCore != null) {
            mLayoutCore.exitHighlight();
        }
    }

    private BookHighLight find(BookHighLight highLight) {
        if (highLight == null) {
            return null;
        }
        for (BookHighLight h : getHighlights()) {
            // The first highlight that is the same object, has the same id or has the same
            // non-null unique is returned.
            if (h == highLight || h.id == highLight.id
                    || (highLight.unique != null && highLight.unique.equals(h.unique))) {
                return h;
            }
        }
        return null;
    }
}
