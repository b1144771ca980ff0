/*
 * A Robolectric test of in-book search on a two-chapter book. A centre tap shows the menu, and
 * entry 0 of its more list opens the search window 800000000. The search helper types a query
 * there, presses 搜索, and runs the main looper until the fragment's Searcher stops, then returns
 * the window's result list. The test jumps to a hit and then runs an empty query, which must list
 * nothing and show the no-result text.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.ui.window.WindowControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Search in the book: from the menu's "more" list, a word in both chapters lists both hits; a hit jumps there. */
@RunWith(RobolectricTestRunner.class)
public class ReaderSearchTest {

    @Test
    public void aWordInBothChaptersListsTwoHitsATapJumpsAndAnEmptyQueryFindsNothing() throws Exception {
        Activity_BookBrowser_TXT reader = ReaderTest.openTwoChapterBook("Searched Book");
        Object fragment = reader.getCoverFragmentManager().getTopFragment();
        LayoutCore core = ReflectionHelpers.getField(fragment, "layoutCore");
        WindowControl control = ReflectionHelpers.getField(fragment, "mControl");
        View root = reader.getWindow().getDecorView();
        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        // Entry index 0 of the more list opens the search window.
        ReaderCatalogTest.pickMore(root, 0);

        // Only the two body lines, "The first chapter." and "The second chapter.", contain
        // "chapter", so the result list has two rows.
        ListView list = search(fragment, control, "chapter");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(0, core.getChapIndexCur());
        // Position 1 is the second hit, in chapter index 1, so the core moves from chapter 0 to
        // chapter 1.
        list.performItemClick(null, 1, 1);
        ReaderTest.idle();
        assertEquals(1, core.getChapIndexCur());
        assertTrue(core.getPageContent(), core.getPageContent().contains("The second chapter."));

        assertNotNull(control.getWindow(900000002));
        // The 搜索结果 view in window 900000002 is clicked before the next search, which needs window
        // 800000000 again.
        StartTest.find(control.getWindow(900000002), "搜索结果").performClick();
        ReaderTest.idle();
        list = search(fragment, control, "");
        // An empty query gives an empty result list, and the search window must show the text
        // 没有找到相关内容.
        assertEquals(0, list.getAdapter().getCount());
        assertNotNull(StartTest.texts(control.getWindow(800000000)).toString(),
                StartTest.find(control.getWindow(800000000), "没有找到相关内容"));
    }

    private static ListView search(Object fragment, WindowControl control, String words) throws Exception {
        ViewGroup window = control.getWindow(800000000);
        assertNotNull(window);
        find(window, EditText.class).setText(words);
        // Searching runs off the main thread, so the Searcher is polled below instead of being
        // waited on once.
        StartTest.find(window, "搜索").performClick();
        Searcher searcher = ReflectionHelpers.getField(fragment, "searcher");
        // At most 1000 rounds of 10 ms, about 10 s. Each round idles the main looper so results
        // posted back from the search run.
        for (int i = 0; i < 1000 && searcher.isSearching(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A further 2 s of looper time lets the result list update after the Searcher stops.
        ReaderTest.idle();
        return find(window, ListView.class);
    }

    /**
     * Same depth-first lookup as ReaderIdeaTest.find: the view itself first, then its children in
     * order, and null if nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
