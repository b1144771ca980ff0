/*
 * Static table of the main screen's four bottom tabs, built once in a static block and handed out
 * read-only, plus public static state for the tab now shown. createFragment maps a tab position to
 * its page, so the list order and the switch cases must stay aligned: the tab at index i has type
 * i and gets page i. currentPosition is public and set from outside this class;
 * shouldHideMineRedPoint only reads it.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The bottom tabs of the main screen: 0 bookshelf, 1 book store, 2 discover, 3 mine. Also holds
 * the position of the tab now shown.
 */
public class MainTabConfig {

    /** One bottom tab: its kind (0-3, as above), icons and name (string resource). */
    public static class BookStoreBottomTab {
        public int type;
        public int tabIconNormal;
        public int tabIconSelected;
        public int tabName;

        BookStoreBottomTab(int type, int icon, int tabName) {
            this.type = type;
            // One icon per tab; MainTabItemView tints it for the normal and selected states.
            this.tabIconNormal = icon;
            this.tabIconSelected = icon;
            this.tabName = tabName;
        }
    }

    /**
     * Wrapped unmodifiable so callers of getTabs cannot add, remove or reorder tabs, which would
     * break the position-to-page mapping in createFragment.
     */
    private static final List<BookStoreBottomTab> TABS;

    static {
        List<BookStoreBottomTab> tabs = new ArrayList<>();
        tabs.add(new BookStoreBottomTab(0, R.drawable.book_shelf_main_tab_bookshelf_icon, R.string.main_tab_bookshelf));
        tabs.add(new BookStoreBottomTab(1, R.drawable.book_shelf_main_tab_online_icon, R.string.main_tab_book_store));
        tabs.add(new BookStoreBottomTab(2, R.drawable.book_shelf_main_tab_discover_icon, R.string.main_tab_discover));
        tabs.add(new BookStoreBottomTab(3, R.drawable.book_shelf_main_tab_mine_icon, R.string.main_tab_mine));
        TABS = Collections.unmodifiableList(tabs);
    }

    /**
     * Must stay below the static block: static initializers run in source order, and above it TABS
     * would still be null. With four tabs it reads 4.
     */
    public static int tabCount = TABS.size();

    /** Position (0-based) of the tab now shown; -1 before any tab is shown. */
    public static int currentPosition = -1;

    /** When set, the second tab uses the bookshelf's status bar background. */
    public static boolean secondTabShelfStyle = false;

    public static List<BookStoreBottomTab> getTabs() {
        return TABS;
    }

    /**
     * Builds the fragment of the tab at {@code position}: the shelf, the store, discover and mine.
     * Any other position gets an empty page.
     */
    public static BaseFragment createFragment(int position) {
        // Positions match the tab types in TABS; every call builds a new fragment, so a caller
        // that wants to keep a page must hold on to it.
        switch (position) {
            case 0:
                return new BookShelfFragment();
            case 1:
                return new BookLibraryFragment();
            case 2:
                return new com.torbedor.iReader.ui.fragment.DiscoverFragment();
            case 3:
                return new com.torbedor.iReader.ui.fragment.MineFragment();
            default:
                // For example -1 (currentPosition before any tab is shown) or 4 lands here instead
                // of throwing.
                return new EmptyTabFragment();
        }
    }

    /** The page of a position that is none of the four tabs: an empty view. */
    public static class EmptyTabFragment extends BaseFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A bare FrameLayout with no children; container is not used and nothing is attached
            // to it here.
            return new FrameLayout(inflater.getContext());
        }
    }

    /**
     * The mine tab's red point is hidden while the mine tab itself is shown.
     */
    public static boolean shouldHideMineRedPoint() {
        // 3 is the mine tab's position; while currentPosition is still -1 the red point stays
        // visible.
        return currentPosition == 3;
    }

    /**
     * Whether the main screen uses the bottom tabs; it always does.
     */
    public static boolean isEnabled() {
        return true;
    }
}
