/*
 * Long-presses the top-left text of ReaderTest's two-chapter book to open the highlight window,
 * then clicks its buttons. Copy puts the pressed line on the clipboard and saves no highlight, a
 * colour button saves one highlight whose summary is that line, and delete removes it. The
 * dictionary button shows the plugin's answer and starts a web lookup. After each change the
 * highlights are reloaded from the book before they are checked.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.ui.window.WindowControl;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** Select text: a long press on a line opens the highlight window; copy, a colour and delete act on that line. */
@RunWith(RobolectricTestRunner.class)
public class ReaderHighlightTest {

    @Test
    public void aLongPressedLineIsCopiedHighlightedInAColourKeptAndDeleted() throws Exception {
        Activity_BookBrowser_TXT reader = ReaderTest.openTwoChapterBook("Highlighted Book");
        Object fragment = reader.getCoverFragmentManager().getTopFragment();
        WindowControl control = ReflectionHelpers.getField(fragment, "mControl");
        ReadBook book = ReflectionHelpers.getField(fragment, "book");
        View root = reader.getWindow().getDecorView();
        // Two taps at the upper middle, the spot tapFeePage uses to close the reading guide and
        // the menu, come before the long press.
        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 5f);
        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 5f);

        press(reader, control, R.id.tex_read_highlight_copy);
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        String line = String.valueOf(clipboard.getText());
        // The press lands on either the chapter heading or the first text line, so either one is
        // accepted.
        assertTrue(line, "第1章 Start".equals(line) || "The first chapter.".equals(line));
        assertTrue(book.getHighlights().isEmpty());

        press(reader, control, R.id.tex_read_highlight_green);
        book.reloadHighlights();
        List<BookHighLight> kept = book.getHighlights();
        assertEquals(1, kept.size());
        // The saved highlight's summary is the same line the copy put on the clipboard.
        assertEquals(line, kept.get(0).summary);
        assertEquals(-11093194, kept.get(0).color);

        press(reader, control, R.id.tex_read_highlight_line_clear);
        book.reloadHighlights();
        assertTrue(book.getHighlights().isEmpty());
    }

    /** The dictionary plugin answers for the selected line in the highlight window; its link looks the line up online. */
    @Test
    public void aSelectedLineIsLookedUpInTheDictionaryPlugin() throws Exception {
        Activity_BookBrowser_TXT reader = ReaderTest.openTwoChapterBook("Dictionary Book");
        WindowControl control = ReflectionHelpers.getField(reader.getCoverFragmentManager().getTopFragment(), "mControl");
        View root = reader.getWindow().getDecorView();
        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 5f);
        ReaderTest.tap(reader, root.getWidth() / 2f, root.getHeight() / 5f);

        press(reader, control, R.id.dict_baidu);
        List<String> texts = StartTest.texts(control.getWindow(900000003));
        // The plugin's reply quotes the selected line in lower case, for whichever of the two
        // lines was pressed.
        assertTrue(texts.toString(), texts.contains("词典中没有“第1章 start”的释义") || texts.contains("词典中没有“the first chapter.”的释义"));
        assertTrue(texts.toString(), texts.contains(reader.getString(R.string.yd_more_translate)));
        Intent lookup = shadowOf(reader).getNextStartedActivity();
        assertEquals(ActivityWeb.class.getName(), lookup.getComponent().getClassName());
        // Its link starts the web activity with a lookup URL.
        assertTrue(lookup.getStringExtra("url"), lookup.getStringExtra("url").startsWith("https://m.youdao.com/dict?le=eng&q="));
    }

    /** Long-presses the page's top-left text and clicks {@code button} in the highlight window it opens. */
    private static void press(Activity_BookBrowser_TXT reader, WindowControl control, int button) {
        long t = SystemClock.uptimeMillis();
        // The press point is a quarter of the width across and a twentieth of the height down,
        // which is the page's first text line.
        float x = reader.getWindow().getDecorView().getWidth() / 4f;
        float y = reader.getWindow().getDecorView().getHeight() / 20f;
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling 1500 ms between down and up makes the gesture count as a long press; the up event
        // keeps the same down time t.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        reader.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ReaderTest.idle();
        // The highlight window must exist before its button is looked up and clicked.
        assertNotNull(control.getWindow(900000003));
        control.getWindow(900000003).findViewById(button).performClick();
        ReaderTest.idle();
    }
}
