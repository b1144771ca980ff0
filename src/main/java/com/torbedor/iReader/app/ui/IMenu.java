/*
 * Builds the MenuItem lists for the message, shelf-sort and reading menus, each a fresh ArrayList
 * with labels from string resources and ids that their handlers switch on. It also keeps the
 * static status and navigation bar heights used to place menus, and file2ShelfHTML turns a count
 * into a styled string for the shelf.
 */
package com.torbedor.iReader.app.ui;
import java.util.ArrayList;
import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.app.APP;

/**
 * Heights of the system bars that menus and pop-up windows leave free. Measured once by the
 * first screen (WelcomeActivity) and 0 until then.
 */
public class IMenu {

    /** Height in pixels of the status bar above a menu. */
    public static int MENU_HEAD_HEI;

    /** Height in pixels of the navigation bar below a menu. */
    public static int MENU_FOOT_HEI;


    /** Menu for a long-pressed message: one "delete" entry, id 3. */
    public static ArrayList<MenuItem> initMessageMenu() {
        // A new list is made on every call, so callers may change it freely.
        ArrayList<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(APP.getString(R.string.menu_item_delete), 3));
        return items;
    }

    /**
     * How far window coordinates lie below the coordinates of a full-screen pop-up window shown at
     * the top: the status bar height above menus (0 until measured).
     */
    public static int getDetaStatusBar() {
        return MENU_HEAD_HEI;
    }


    /**
     * Entries of the shelf's sort dialog, in its order: time, name, folder, local first. The ids
     * are what the shelf's sort handler switches on: 4 time, 1 name, 2 folder, 3 local first.
     */
    public static ArrayList<MenuItem> initBookShelSortfMenu() {
        // List order sets the display order, and the ids need not follow it: time comes first with
        // id 4.
        ArrayList<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(APP.getString(R.string.bookshelf_sort_by_time), 4));
        items.add(new MenuItem(APP.getString(R.string.bookshelf_sort_by_name), 1));
        items.add(new MenuItem(APP.getString(R.string.bookshelf_sort_by_folder), 2));
        items.add(new MenuItem(APP.getString(R.string.bookshelf_sort_by_local), 3));
        return items;
    }

    /** {@code format} with {@code count} put in its "%d" (or "%s"), the number in the accent colour. */
    public static CharSequence file2ShelfHTML(String format, int count) {
        // Example: the format "Added %d books" with count 3 becomes "Added <font
        // color=...>3</font> books" before parsing.
        String number = "<font color=\"#e8554d\">" + count + "</font>";
        // Both placeholders get the same number, and the format itself is parsed as HTML too, so
        // markup characters in it are read as tags or entities.
        return android.text.Html.fromHtml(format.replace("%d", number).replace("%s", number));
    }

    /** The reading menu's bottom entries; their ids are what the reader's IWindowMenu switches on. */
    public static ArrayList<MenuItem> initReadMenu() {
        // Ids run 1, 3, 5, 7, 9 and 14 in display order: progress, brightness, catalogue, font,
        // the read_screen_H entry, then night.
        ArrayList<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(APP.getString(R.string.read_menu_progress), 1));
        items.add(new MenuItem(APP.getString(R.string.read_menu_bright), 3));
        items.add(new MenuItem(APP.getString(R.string.read_menu_catalog), 5));
        items.add(new MenuItem(APP.getString(R.string.read_menu_font), 7));
        items.add(new MenuItem(APP.getString(R.string.dialog_menu_read_screen_H), 9));
        items.add(new MenuItem(APP.getString(R.string.read_menu_night), 14));
        return items;
    }

    /**
     * The entries of the reading menu's "more" panel; their ids are the title bar's, handled by the
     * reader's ListenerMenuBar: 2 search, 3 add a bookmark, 16 delete the page's bookmarks, 21 update
     * notices, 22 report, 8 the book's circle, 12 reward.
     */
    public static ArrayList<MenuItem> initReadMoreMenu(boolean pageMarked) {
        ArrayList<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem(APP.getString(R.string.read_menu_search), 2));
        // Only the second entry depends on pageMarked: a marked page offers removing its bookmarks
        // (16), any other page offers adding one (3), and the list always has six entries.
        items.add(pageMarked ? new MenuItem(APP.getString(R.string.read_menu_mark_delete), 16)
                : new MenuItem(APP.getString(R.string.read_menu_mark_add), 3));
        items.add(new MenuItem(APP.getString(R.string.read_menu_update_notify), 21));
        items.add(new MenuItem(APP.getString(R.string.read_menu_report), 22));
        items.add(new MenuItem(APP.getString(R.string.read_menu_bbs), 8));
        items.add(new MenuItem(APP.getString(R.string.read_menu_reward), 12));
        return items;
    }
}
