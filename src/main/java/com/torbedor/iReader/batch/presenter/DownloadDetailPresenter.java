/*
 * Drives the download-detail screen of one book. onCreate reads the id, type and title from the
 * fragment arguments, and onActivityCreated then runs loadData, which scans the book's chapter
 * folder and gives the fragment the sorted list, the count and the formatted total size. Deletes
 * go the other way: deleteItems switches on the progress state and posts the chosen items to the
 * fragment's handler, and when the fragment reports back, onDeleteComplete rescans the folder so
 * the list matches what is on disk. Every entry point first checks that the view is still
 * attached.
 */
package com.torbedor.iReader.batch.presenter;

import android.os.Bundle;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.DownloadDetailFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Presenter of the download-detail screen of one book: lists the chapters downloaded under
 * PATH's chapter folder of the book (files "N.chp"), reloads them after a delete, and asks the
 * fragment (message 201 with the items) to delete them.
 * Arguments: {@link #KEY_ID} book id, {@link #KEY_TYPE} book type, {@link #KEY_TITLE} title.
 */
public class DownloadDetailPresenter extends FragmentPresenter<DownloadDetailFragment> {
    public static final String KEY_ID = "id";
    public static final String KEY_TYPE = "type";
    public static final String KEY_TITLE = "title";

    /**
     * Stays 0 when the fragment has no arguments, and loadData then scans the folder PATH gives
     * for id 0.
     */
    private int id;
    private int type;
    private String title = "";
    private boolean animating;

    public DownloadDetailPresenter(DownloadDetailFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getView().getArguments();
        if (args != null) {
            id = args.getInt(KEY_ID);
            type = args.getInt(KEY_TYPE);
            title = args.getString(KEY_TITLE, "");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    /** Lists the downloaded chapters, in chapter order; none left closes the screen. */
    public void loadData() {
        if (!isViewAttached()) return;
        // Chapter 0's path is asked for only to find its parent, the folder that holds every
        // chapter file of this book.
        File dir = new File(PATH.getChapPathName(id, 0)).getParentFile();
        List<DownloadData> list = new ArrayList<>();
        long total = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                // Skips folders and any file not named by digits plus ".chp", so those are neither
                // listed nor counted in the total; e.g. "12.chp" passes and "12.chp.tmp" does not.
                if (!f.isFile() || !name.matches("\\d+\\.chp")) continue;
                // Strips the four-character ".chp" suffix, so "12.chp" gives chapter 12.
                int chapter = Integer.parseInt(name.substring(0, name.length() - 4));
                list.add(new DownloadData(chapter, "第" + chapter + "章", f.getAbsolutePath(), f.length()));
                total += f.length();
            }
        }
        // listFiles gives no fixed order, and sorting by the parsed number puts chapter 9 before
        // 10, which sorting by name would not.
        Collections.sort(list, new Comparator<DownloadData>() {
            @Override
            public int compare(DownloadData a, DownloadData b) {
                return Integer.compare(a.chapterId, b.chapterId);
            }
        });
        // When no chapter file is found, showEmpty is called and setManageState and updateData are
        // skipped.
        if (list.isEmpty()) {
            getView().showEmpty();
            return;
        }
        getView().setManageState(true);
        getView().updateData(list, list.size(), formatSize(total));
    }

    /** The adapter's selection changed: the delete button shows the count. */
    public void onSelectChanged(int selectedCount) {
        if (isViewAttached()) {
            getView().setDeleteCount(selectedCount);
        }
    }

    public void deleteItem(DownloadData data) {
        deleteItems(Collections.singletonList(data));
    }

    /** Shows the delete progress and hands the items to the fragment's delete task (message 201). */
    public void deleteItems(List<DownloadData> items) {
        if (!isViewAttached() || items.isEmpty()) return;
        getView().setDeleteProgress(true);
        // The items are copied, so the delete task gets its own mutable list rather than the
        // caller's, which may be the immutable singleton list from deleteItem.
        getView().getHandler().obtainMessage(201, new ArrayList<>(items)).sendToTarget();
    }

    public void onDeleteComplete() {
        loadData();
    }

    /** A byte count as "12B", "3.4K" or "5.6M". */
    public static String formatSize(long bytes) {
        // Binary units: 1536 bytes gives 1536 / 1024 = 1.5, shown as "1.5K", and 2,621,440 bytes
        // gives "2.5M". Locale.US keeps the decimal point a dot whatever the device language.
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1fK", bytes / 1024f);
        return String.format(Locale.US, "%.1fM", bytes / (1024f * 1024f));
    }
}
