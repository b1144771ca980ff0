/*
 * Signs a user in by writing the account preferences, points the app at a local AppServer that
 * holds cloud items for that user and for another, and opens the cloud screen from the shelf
 * toolbar's menu item. The first test checks that only the signed-in user's books are listed and
 * that one row's add button puts that book, and no other, into the shelf database. The second test
 * calls the cloud presenter's player method and checks the arguments the player activity hands to
 * the store plugin's screen.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.AppServer;

/** The shelf toolbar's cloud entry: the signed-in user's books on the server, each addable to the shelf; its player for albums. */
@RunWith(RobolectricTestRunner.class)
public class CloudShelfTest {

    private AppServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Logging out and nulling prefs make Account read its preferences afresh in the next test.
        Account.getInstance().logout();
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
    }

    @Test
    public void theCloudEntryListsTheUsersServerBooksAndAddsOneToTheShelf() throws Exception {
        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
        // Books 101 and 102 belong to reader7; 103 belongs to another user and must not be listed.
        server.addCloudItem("reader7", "book", 101, "云中书", "甲", 1);
        server.addCloudItem("reader7", "book", 102, "天上书", "乙", 1);
        server.addCloudItem("other", "book", 103, "别人的书", "丙", 1);
        // Account keeps its preferences in prefs, and nulling that field makes the login written
        // next the one Account reads.
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
        RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putString("user_name", "reader7").putString("session_id", "s1").putBoolean("logged_in", true).commit();

        ActivityBookShelf main = StartTest.startToMainScreen();
        // The main tab fragment keeps its pages in fragmentSlots. Slot 0 holds the shelf fragment,
        // whose toolbar carries the cloud menu item.
        Object[] slots = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "mainTabFragment"), "fragmentSlots");
        Object shelf = ReflectionHelpers.getField(slots[0], "fragment");
        Toolbar toolbar = ReflectionHelpers.getField(shelf, "toolbar");
        toolbar.getMenu().performIdentifierAction(R.id.cloud_bookshelf, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getCoverFragmentManager().getTopFragment() instanceof CloudFragment);
        View page = main.getCoverFragmentManager().getTopFragment().getView();
        // Polls for up to about 5 s until the server's books arrive and are shown.
        for (int i = 0; i < 500 && StartTest.find(page, "天上书") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(StartTest.texts(page).toString(), StartTest.texts(page).containsAll(java.util.Arrays.asList("天上书", "云中书")));
        assertFalse(StartTest.texts(page).contains("别人的书"));

        assertNull(DBAdapter.getInstance().queryBookByBookId(101));
        // The add button sits in the same row as the title, two parents up from the title's text
        // view.
        View row = (View) StartTest.find(page, "云中书").getParent().getParent();
        StartTest.find(row, main.getString(R.string.add_to_bookshelf)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BookItem added = DBAdapter.getInstance().queryBookByBookId(101);
        assertNotNull(added);
        assertEquals("云中书", added.mName);
        // After the click, the row shows the added-to-shelf text.
        assertNotNull(StartTest.find(row, main.getString(R.string.add_bookshelf_succ)));
        // Only the clicked book is added, and its neighbour 102 stays off the shelf.
        assertNull(DBAdapter.getInstance().queryBookByBookId(102));
    }

    @Test
    public void theCloudShelfsPlayerHandsTheAlbumOnToTheStorePluginsPlayerScreen() throws Exception {
        server = AppServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.torbedor.iReader.dg.SP", Context.MODE_PRIVATE)
                .edit().putString("com.torbedor.iReader.custom_host", "127.0.0.1:" + server.getPort()).commit();
        DebugConfig.reload();
        ReflectionHelpers.setField(Account.getInstance(), "prefs", null);
        RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
                .putString("user_name", "reader7").putString("session_id", "s1").putBoolean("logged_in", true).commit();
        ActivityBookShelf main = StartTest.startToMainScreen();
        Object[] slots = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "mainTabFragment"), "fragmentSlots");
        Toolbar toolbar = ReflectionHelpers.getField(ReflectionHelpers.getField(slots[0], "fragment"), "toolbar");
        toolbar.getMenu().performIdentifierAction(R.id.cloud_bookshelf, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the activities started so far, so the next started activity read below is the one
        // the presenter starts.
        shadowOf(main).clearNextStartedActivities();
        CloudPresenter presenter = ReflectionHelpers.getField(main.getCoverFragmentManager().getTopFragment(), "mPresenter");
        // openClubPlayer(26, 201) becomes reqType 26 and albumId 201 in the player screen's
        // arguments.
        presenter.openClubPlayer(26, 201);

        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(ClubPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player activity is built from that intent, and its top fragment's arguments are what
        // it passes on to the plugin.
        ClubPlayerActivity page = Robolectric.buildActivity(ClubPlayerActivity.class, player).setup().get();
        Bundle args = page.getCoverFragmentManager().getTopFragment().getArguments();
        assertEquals("pluginwebdiff_djbookstore", args.getString(PluginManager.KEY_PLUGIN));
        assertEquals("ClubPlayerFragment", args.getString(PluginManager.KEY_SCREEN));
        assertEquals(26, args.getInt("reqType"));
        assertEquals(201, args.getInt("albumId"));
        // The default is true, so this assertion fails unless isPlay is present and set to false.
        assertFalse(args.getBoolean("isPlay", true));
    }
}
