/*
 * Tests the shelf toolbar's search item, which opens the search plugin's page and, when the
 * plugin's folder is gone, first asks to install it. search finds the toolbar that carries the
 * item, taps it, and returns the texts of the page on top of the cover fragment stack. The first
 * of those texts is the plugin name and the second describes the screen.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.dync.DyncPlugin;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    /** The shelf toolbar's search opens the search plugin's page, told it came from the shelf. */
    @Test
    public void shelfSearchOpensTheSearchPluginPage() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        List<String> page = search(main);
        assertEquals(PluginFactory.SEARCH_PLUGIN, page.get(0));
        // "from = 1" in the screen text marks the shelf as where the search came from.
        assertTrue(page.toString(), page.get(1).startsWith(PluginFactory.SEARCH_SCREEN) && page.get(1).contains("from = 1"));
    }

    /** A plugin removed from its folder is offered for install; accepting installs and opens it. */
    @Test
    public void aPluginNotInstalledIsOfferedForInstall() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        // Installed at the start, so the dialog below follows from the deletion.
        assertTrue(PluginManager.isInstall(PluginFactory.SEARCH_PLUGIN));
        File dir = new File(DyncPlugin.getPluginPath(PluginFactory.SEARCH_PLUGIN));
        // Files are removed first because File.delete only removes an empty directory.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        assertTrue(dir.delete());
        // The dialog is matched by the install question formatted with the plugin name; on failure
        // the message shows the page texts.
        assertTrue(search(main).toString(), StartTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                main.getString(R.string.plugin_install_ask, PluginFactory.SEARCH_PLUGIN)) != null);
        StartTest.click(ShadowDialog.getLatestDialog(), R.string.btn_ok, R.string.btn_ok);
        // After accepting, the page on top must name the plugin, showing it was installed and
        // opened.
        assertEquals(PluginFactory.SEARCH_PLUGIN, StartTest.texts(main.getCoverFragmentManager().getTopFragment().getView()).get(0));
    }

    private static List<String> search(ActivityBookShelf main) {
        assertTrue(toolbar(main.getWindow().getDecorView()).getMenu().performIdentifierAction(R.id.actionbar_bookshelf_search, 0));
        // Advances the clock 300 ms so the page has opened before its texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return StartTest.texts(main.getCoverFragmentManager().getTopFragment().getView());
    }

    private static Toolbar toolbar(View view) {
        // Depth-first walk for the Toolbar whose menu has the search item; null when no such
        // toolbar is in the tree.
        if (view instanceof Toolbar && ((Toolbar) view).getMenu().findItem(R.id.actionbar_bookshelf_search) != null) {
            return (Toolbar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
