/*
 * Opens ReaderTest's two-chapter book, turns forward twice with the volume-down key, and checks
 * that the top fragment's texts name the plugin page and ReadEndFragment, which shows the read-end
 * page opening as a fragment inside the same reader.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Turning past the book's last page opens the read-end page (a plugin page here). */
@RunWith(RobolectricTestRunner.class)
public class ReaderEndTest {

    @Test
    public void aTurnPastTheLastPageOpensTheReadEndPage() throws Exception {
        Activity_BookBrowser_TXT reader = ReaderTest.openTwoChapterBook("Ending Book");
        ReaderTest.key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        ReaderTest.key(reader, KeyEvent.KEYCODE_VOLUME_DOWN);
        List<String> page = StartTest.texts(reader.getCoverFragmentManager().getTopFragment().getView());
        assertTrue(page.toString(), page.toString().contains("pluginwebdiff_djbookstore") && page.toString().contains("ReadEndFragment"));
    }
}
