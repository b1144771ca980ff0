/*
 * Drives the downloaded-chapters screen of a book: chapter files are written straight to
 * PATH.getChapPathName, then a DownloadDetailFragment is put on the cover fragment manager with
 * the book's id, type and title. The test walks manage mode, deletes one selected chapter through
 * the confirmation dialog, then selects all and deletes the rest, after which the screen closes
 * itself. titles forces a RecyclerView layout so row views exist to read, idle advances the main
 * looper by 500 ms, and await polls both before asserting the result.
 */
package com.vellelor.iReader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.batch.presenter.DownloadDetailPresenter;
import com.torbedor.iReader.batch.ui.DownloadDetailFragment;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.vellelor.iReader.dj.zhdu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadDetailTest {

    /** Job 36: list the downloaded chapters, manage mode, select and delete, select all, close when empty. */
    @Test
    public void theDownloadDetailListsManagesAndDeletesChapters() throws Exception {
        ActivityBookShelf main = StartTest.startToMainScreen();
        int book = 8801;
        // Written out of order 3, 1, 2, so the sorted titles cannot come from the write order;
        // each holds 2048 zero bytes, which adds up to 3 × 2048 = 6144 bytes, shown as 6.0K in the
        // summary.
        for (int chapter : new int[]{3, 1, 2}) {
            try (FileOutputStream out = new FileOutputStream(PATH.getChapPathName(book, chapter))) {
                out.write(new byte[2048]);
            }
        }
        DownloadDetailFragment detail = new DownloadDetailFragment();
        Bundle args = new Bundle();
        args.putInt(DownloadDetailPresenter.KEY_ID, book);
        args.putInt(DownloadDetailPresenter.KEY_TYPE, 28);
        args.putString(DownloadDetailPresenter.KEY_TITLE, "My Book");
        detail.setArguments(args);
        main.getCoverFragmentManager().startFragment(detail);
        // Lets the fragment attach and create its view before getView is read.
        idle();
        View root = detail.getView();
        RecyclerView list = root.findViewById(R.id.recycler_view_album_detail);
        assertEquals("[第1章, 第2章, 第3章]", titles(list).toString());
        assertTrue(StartTest.texts(root.findViewById(R.id.manage_view_album_detail)).contains("已下载3章，占用6.0K"));

        // Manage mode: check boxes show, a tap selects a row, delete asks first.
        StartTest.find(root.findViewById(R.id.manage_view_album_detail), "管理").performClick();
        idle();
        // Called only for its measure and layout, so rows rebuilt in manage mode, now with check
        // boxes, exist before getChildAt reads them.
        titles(list);
        ThreeStateCheckBox box = list.getChildAt(1).findViewById(R.id.cb_download);
        assertEquals(View.VISIBLE, box.getVisibility());
        // Child 1 is chapter 2 in the sorted list, and it is this file that must be gone after the
        // delete.
        list.getChildAt(1).performClick();
        assertEquals(1, box.getCheckStatus());
        assertTrue(StartTest.texts(root.findViewById(R.id.delete_view)).contains("删除(1)"));
        root.findViewById(R.id.delete_view).performClick();
        idle();
        StartTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除").performClick();
        // Deletion finishes asynchronously, so the wait needs both the chapter 2 file gone and the
        // adapter down to two items.
        await(() -> !new File(PATH.getChapPathName(book, 2)).exists() && list.getAdapter().getItemCount() == 2);
        assertEquals("[第1章, 第3章]", titles(list).toString());

        // Select all, delete: nothing is left, so the screen closes.
        StartTest.find(root.findViewById(R.id.manage_view_album_detail), "全选").performClick();
        idle();
        assertTrue(StartTest.texts(root.findViewById(R.id.delete_view)).contains("删除(2)"));
        root.findViewById(R.id.delete_view).performClick();
        idle();
        StartTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除").performClick();
        // With no chapters left, the fragment closes itself, so the top fragment stops being this
        // one.
        await(() -> main.getCoverFragmentManager().getTopFragment() != detail);
        assertFalse(new File(PATH.getChapPathName(book, 1)).exists());
        assertFalse(new File(PATH.getChapPathName(book, 3)).exists());
        assertNotSame(detail, main.getCoverFragmentManager().getTopFragment());
    }

    /**
     * Robolectric does not lay views out on its own, and RecyclerView creates row views only
     * during layout, hence the explicit 1080 × 1920 measure and layout. The first text found in
     * each row is taken as its title.
     */
    private static List<String> titles(RecyclerView list) {
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(StartTest.texts(list.getChildAt(i)).get(0));
        }
        return out;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Polls up to 200 rounds of 10 ms sleep plus 500 ms of looper time, and unlike the helpers in
     * the other tests it fails with an assertion when the condition never holds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
