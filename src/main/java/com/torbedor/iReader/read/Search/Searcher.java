/*
 * All search state lives on the main thread: the results, the selected hit and where the next
 * batch resumes. Only the scanning runs on a worker thread, which gets its own copies of the
 * query, path and resume point. Each batch opens its own LayoutCore on the path from CoreCache,
 * joins chapters into plain text, finds case-insensitive matches and posts them back. A generation
 * counter lets exit() or a newer search discard a batch that is still running. Navigation compares
 * each hit's position with the reader core's page bounds through core.comparePosition and moves
 * that core with onGotoPosition.
 */
package com.torbedor.iReader.read.Search;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Core.Class.CoreCache;

import java.util.ArrayList;

/**
 * Searches the open book for words, chapter by chapter, away from the main thread: a second
 * layout core reads the same file, so the hits' positions are those of the reader's core. The
 * hits come in batches ({@link #search} the first, {@link #searchMore} the next ones); the reader
 * then moves between them with {@link #gotoNextPage()} / {@link #gotoPrevPage()}.
 */
public class Searcher {

    /** What the search window hears (on the main thread). */
    public interface OnSearchListener {
        void onSearchStart();

        /** A batch is done: the first one of a search ({@code isFirstSearched}) or a later one; {@code isError}: the book could not be searched. */
        void onSearchComplete(boolean isFirstSearched, boolean isError);

        /** The selected hit changed. */
        void onSearchChange();
    }

    /** Hits per batch. */
    static final int BATCH = 100;
    /** Characters of context around a hit. */
    static final int CONTEXT = 20;
    /** The page size the search lays chapters out at. */
    static final int SCAN_WIDTH = 4096;
    /**
     * 1 << 24 is 16,777,216 px, so a chapter usually fits on very few pages.
     */
    static final int SCAN_HEIGHT = 1 << 24;

    private final LayoutCore layoutCore;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<SearchItem> results = new ArrayList<SearchItem>();
    private OnSearchListener listener;
    private String keywords;
    /**
     * -1 means no hit is selected, and navigation then starts from the ends of the list.
     */
    private int selected = -1;
    /** Where the next batch starts: chapter and offset in it; chapter -1 when the book is done. */
    private int nextChapter;
    private int nextOffset;
    /**
     * True from the start of a batch until its result is applied or the search is stopped;
     * searchMore() won't start a second batch in the meantime.
     */
    private volatile boolean searching;
    /**
     * Volatile because the worker reads it between chapters while the main thread changes it.
     */
    private volatile int generation;

    public Searcher(LayoutCore layoutCore) {
        this.layoutCore = layoutCore;
    }

    public void setListener(OnSearchListener listener) {
        this.listener = listener;
    }

    public String getSearchKeywords() {
        return keywords;
    }

    /** The hits found so far. */
    public ArrayList<SearchItem> getSearchResults() {
        // Returns the live list, not a copy; it grows each time a batch is applied on the main
        // thread.
        return results;
    }

    public boolean isSearching() {
        return searching;
    }

    /** There are chapters left to search. */
    public boolean hasMore() {
        return nextChapter >= 0;
    }

    /** Starts a new search for {@code words} from the book's start. */
    public void search(String words) {
        // Stopping first makes any running batch stale, so it can't add old hits to the cleared
        // list.
        exit();
        results.clear();
        selected = -1;
        keywords = words;
        nextChapter = 0;
        nextOffset = 0;
        if (listener != null) {
            listener.onSearchStart();
        }
        runBatch(true);
    }

    /** Searches on for the next batch of hits. */
    public void searchMore() {
        if (searching || !hasMore() || TextUtils.isEmpty(keywords)) {
            return;
        }
        runBatch(false);
    }

    private void runBatch(final boolean first) {
        // Copied into finals before the thread starts, so a later search() or reset() can't change
        // what this batch scans.
        final String words = keywords;
        final String path = CoreCache.getInstance().getPath();
        if (TextUtils.isEmpty(words) || TextUtils.isEmpty(path)) {
            // an empty query finds nothing; a book without a file cannot be searched
            nextChapter = -1;
            if (listener != null) {
                listener.onSearchComplete(first, !TextUtils.isEmpty(words));
            }
            return;
        }
        searching = true;
        // The captured generation is what both the worker and the posted result compare against.
        final int gen = ++generation;
        final int fromChapter = nextChapter;
        final int fromOffset = nextOffset;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<SearchItem> found = new ArrayList<SearchItem>();
                // next[0] stays -1 unless scan() stops at the batch limit, so a failed open also
                // ends the search.
                final int[] next = {-1, 0};
                boolean error = false;
                // A separate core, so the scan's chapter and page moves happen on it and not on
                // the reader's core.
                LayoutCore scanner = new LayoutCore(null);
                // one tall page per chapter: the search reads whole chapters, not screens
                scanner.onSurfaceChange(SCAN_WIDTH, SCAN_HEIGHT);
                try {
                    if (!scanner.openBook(path, null)) {
                        error = true;
                    } else {
                        scan(scanner, words, fromChapter, fromOffset, found, next, gen);
                    }
                } finally {
                    scanner.close();
                }
                final boolean failed = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A batch from an older generation is dropped whole, even if it finished.
                        if (gen != generation) {
                            return;
                        }
                        searching = false;
                        // Results and the resume point change only here, on the main thread.
                        results.addAll(found);
                        nextChapter = next[0];
                        nextOffset = next[1];
                        if (listener != null) {
                            listener.onSearchComplete(first, failed);
                        }
                    }
                });
            }
        }, "book-search").start();
    }

    /** Finds up to {@link #BATCH} hits from chapter {@code chap}, offset {@code from}; {@code next} gets where to go on. */
    private void scan(LayoutCore scanner, String words, int chap, int from, ArrayList<SearchItem> found,
                      int[] next, int gen) {
        int count = scanner.getCatalogCount();
        for (int c = chap; c < count; c++) {
            // Checked once per chapter, so after exit() the scan stops at the next chapter and its
            // partial hits are dropped by the generation check.
            if (gen != generation) {
                return;
            }
            String text = chapterText(scanner, c);
            // Only the first chapter resumes partway through its text; later chapters start at 0.
            int at = indexOfIgnoreCase(text, words, c == chap ? from : 0);
            while (at >= 0) {
                // The limit is checked before adding, so the 101st hit isn't stored but becomes
                // the resume point, and the next batch finds it again at the same offset.
                if (found.size() >= BATCH) {
                    next[0] = c;
                    next[1] = at;
                    return;
                }
                SearchItem item = new SearchItem();
                // Positions are built from the chapter index and the character offset in the
                // joined chapter text, which chapterText() lines up with the core's own offsets.
                item.mSearchPositionS = core.createPosition(c, at, false);
                item.mSearchPositionE = core.createPosition(c, at + words.length(), false);
                // The excerpt takes up to CONTEXT characters on each side, cut at the chapter's
                // ends; for example, a 4-letter hit at 10 in a 100-character chapter takes
                // characters 0 to 34.
                int s = Math.max(0, at - CONTEXT);
                int e = Math.min(text.length(), at + words.length() + CONTEXT);
                item.mSearchContent = text.substring(s, e).replace('\n', ' ');
                found.add(item);
                // The next look starts past the whole hit, so matches never overlap, and max(1,
                // ...) keeps the offset moving.
                at = indexOfIgnoreCase(text, words, at + Math.max(1, words.length()));
            }
        }
        // Every chapter has been read, so the book is done.
        next[0] = -1;
    }

    /** Where {@code words} next occurs in {@code text} from {@code from}, case ignored; -1 if nowhere. */
    private static int indexOfIgnoreCase(String text, String words, int from) {
        // Brute force: tries every start where the words still fit, and regionMatches with
        // ignoreCase compares character by character.
        for (int i = Math.max(0, from); i + words.length() <= text.length(); i++) {
            if (text.regionMatches(true, i, words, 0, words.length())) {
                return i;
            }
        }
        return -1;
    }

    /** The whole text of chapter {@code chap}, put together from its pages. */
    private static String chapterText(LayoutCore scanner, int chap) {
        StringBuilder sb = new StringBuilder();
        // A chapter the core can't go to gives no text and therefore no hits.
        if (!scanner.onGotoChap(chap)) {
            return "";
        }
        do {
            // Each page is placed at its start offset in the chapter, taken from its min position;
            // gaps are padded with spaces and overlaps are cut. For example, with 100 characters
            // so far, a page starting at 120 gets 20 spaces first, and one starting at 90 cuts the
            // text back to 90.
            int[] p = core.parsePosition(scanner.getPageMinPosition());
            // If the position can't be parsed, the page goes right after the previous one.
            int start = p == null ? sb.length() : p[1];
            while (sb.length() < start) {
                sb.append(' ');
            }
            String page = scanner.getPageContent();
            if (start < sb.length()) {
                sb.setLength(start);
            }
            sb.append(page);
        } while (scanner.onNextPage(0, 0) && scanner.getChapIndexCur() == chap);
        return sb.toString();
    }

    /** The hit the user picked from the list. */
    public void setSelectPosition(int position) {
        // An out-of-range position clears the selection.
        selected = position >= 0 && position < results.size() ? position : -1;
    }

    /** Goes to the first hit after the current page. */
    public boolean gotoNextPage() {
        String pageEnd = layoutCore == null ? null : layoutCore.getPageMaxPosition();
        // Looks past the selected hit for the first one at or beyond the current page's end; with
        // no core or no page end, the next hit in the list is taken.
        for (int i = Math.max(0, selected + 1); i < results.size(); i++) {
            SearchItem item = results.get(i);
            if (pageEnd == null || core.comparePosition(item.mSearchPositionS, pageEnd) >= 0) {
                return select(i);
            }
        }
        // With no later hit in memory it fetches the next batch; the call still returns false, and
        // the listener hears when the batch arrives.
        if (hasMore() && !searching) {
            searchMore();
        }
        return false;
    }

    /** Goes to the last hit before the current page. */
    public boolean gotoPrevPage() {
        String pageStart = layoutCore == null ? null : layoutCore.getPageMinPosition();
        // Starts just before the selected hit, or at the end of the list when none is selected,
        // and walks back to the first hit that begins before the page.
        for (int i = Math.min(results.size(), selected < 0 ? results.size() : selected) - 1; i >= 0; i--) {
            SearchItem item = results.get(i);
            if (pageStart == null || core.comparePosition(item.mSearchPositionS, pageStart) < 0) {
                return select(i);
            }
        }
        return false;
    }

    private boolean select(int index) {
        selected = index;
        if (layoutCore != null) {
            // Moves the reader's core to the hit's start.
            layoutCore.onGotoPosition(results.get(index).mSearchPositionS);
        }
        if (listener != null) {
            listener.onSearchChange();
        }
        return true;
    }

    /** Stops a search under way; what was found stays. */
    public void exit() {
        if (searching) {
            // Bumping the generation makes a running worker stop at its next chapter and have its
            // posted result ignored; the resume point stays where it was.
            generation++;
            searching = false;
        }
    }

    /** Forgets the search (the text changed, e.g. another language or layout). */
    public void reset() {
        exit();
        results.clear();
        keywords = null;
        selected = -1;
        // Back to the book's start, so hasMore() is true again; with keywords null, searchMore()
        // does nothing until the next search().
        nextChapter = 0;
        nextOffset = 0;
    }
}
