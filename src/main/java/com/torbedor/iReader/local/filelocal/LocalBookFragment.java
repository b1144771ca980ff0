/*
 * Builds its page in code: a path line, a list of the current folder's entries and an import
 * button. open refills the shared entries list for a folder and refreshes the path, the button and
 * the list. Taps go to onEntryClick, which opens folders or toggles a path in checked, and
 * importChecked hands every checked path to ShelfDataManager.addToShelf. The checked set lives
 * across folder changes, so files from several folders are imported together; only the import
 * empties it.
 */
package com.torbedor.iReader.local.filelocal;

import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.manager.ShelfDataManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Import of book files from this device, opened from the bookshelf's "+" menu: the folders and
 * book files (the types the shelf opens) of the device storage. A tap on a folder opens it, ".."
 * goes back up; a tap on a book file checks or unchecks it. "导入书架" adds the checked files to the
 * shelf the way the shelf's own import does and closes the page. Files already on the shelf are
 * marked and cannot be checked.
 */
public class LocalBookFragment extends BaseFragment {

    private static final String PARENT = "..";

    /**
     * The storage directory the browser starts at; open compares each folder with it to decide
     * whether a ".." entry is shown.
     */
    private File root;
    /** The entry that goes back up, or null at the storage root. */
    private File parent;
    private final List<File> entries = new ArrayList<>();
    /**
     * Absolute paths of checked files; each path is held once, and imports run in the order the
     * files were checked.
     */
    private final Set<String> checked = new LinkedHashSet<>();
    private TextView pathView;
    private Button importButton;
    private BaseAdapter adapter;

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle("本机导入");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout page = new LinearLayout(inflater.getContext());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xFFFFFFFF);
        int pad = Util.dipToPixel2(inflater.getContext(), 12);

        pathView = new TextView(inflater.getContext());
        pathView.setPadding(pad, pad, pad, pad);
        pathView.setTextColor(0xFF999999);
        page.addView(pathView);

        ListView list = new ListView(inflater.getContext());
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return entries.size();
            }

            @Override
            public Object getItem(int position) {
                return entries.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = convertView instanceof TextView ? (TextView) convertView
                        : new TextView(parent.getContext());
                int p = Util.dipToPixel2(parent.getContext(), 14);
                row.setPadding(p, p, p, p);
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                row.setTextColor(0xFF222222);
                row.setText(label(entries.get(position)));
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onEntryClick(entries.get(position));
            }
        });
        page.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        importButton = new Button(inflater.getContext());
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importChecked();
            }
        });
        page.addView(importButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // root is set before open because open compares the folder with it; open also updates
        // pathView, importButton and adapter, so it runs only after all three exist.
        root = Environment.getExternalStorageDirectory();
        open(root);
        return page;
    }

    private String label(File file) {
        // Identity check: the ".." entry is the very File object that open stored in parent, so no
        // other entry matches it, even one with the same path.
        if (file == parent) {
            return PARENT;
        }
        if (file.isDirectory()) {
            return file.getName() + "/";
        }
        // Shelf membership is looked up by absolute path each time a row is bound, so a book that
        // joins the shelf shows as such the next time the list redraws.
        if (DBAdapter.getInstance().queryBook(file.getAbsolutePath()) != null) {
            return "✓ " + file.getName() + "（已在书架）";
        }
        return (checked.contains(file.getAbsolutePath()) ? "☑ " : "☐ ") + file.getName();
    }

    private void onEntryClick(File file) {
        if (file.isDirectory()) {
            open(file);
            return;
        }
        String path = file.getAbsolutePath();
        // Files already on the shelf ignore taps and are never put in checked.
        if (DBAdapter.getInstance().queryBook(path) != null) {
            return;
        }
        // remove returns false when the path was not checked, so one tap checks a file and the
        // next unchecks it.
        if (!checked.remove(path)) {
            checked.add(path);
        }
        updateButton();
        adapter.notifyDataSetChanged();
    }

    /** Lists {@code dir}: its parent (when below the storage root), its folders, then its book files. */
    private void open(File dir) {
        entries.clear();
        // Below root, the folder above becomes the first entry, e.g. root/Books/Novels lists
        // root/Books as "..".
        parent = dir.equals(root) ? null : dir.getParentFile();
        if (parent != null) {
            entries.add(parent);
        }
        // listFiles gives null for a folder that cannot be read; the list then holds only the ".."
        // entry, or nothing at root.
        File[] files = dir.listFiles();
        List<File> dirs = new ArrayList<>();
        List<File> books = new ArrayList<>();
        if (files != null) {
            // Names are ordered ignoring case, so "b.txt" follows "A.epub"; folders and books each
            // keep this order in their own group.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : files) {
                if (file.getName().startsWith(".")) {
                    continue;
                }
                if (file.isDirectory()) {
                    dirs.add(file);
                } else if (ShelfDataManager.typeOf(file.getName()) != 0 && file.length() > 0) {
                    books.add(file);
                }
            }
        }
        entries.addAll(dirs);
        entries.addAll(books);
        pathView.setText(dir.getAbsolutePath());
        updateButton();
        adapter.notifyDataSetChanged();
    }

    private void updateButton() {
        importButton.setText("导入书架(" + checked.size() + ")");
        // The button is disabled while nothing is checked, so importChecked runs only with at
        // least one path.
        importButton.setEnabled(!checked.isEmpty());
    }

    private void importChecked() {
        int count = 0;
        for (String path : checked) {
            // Only results of 0 or more count as imported, e.g. three checked files with one
            // negative result give a toast of 2.
            if (ShelfDataManager.addToShelf(new File(path)) >= 0) {
                count++;
            }
        }
        checked.clear();
        APP.showToast("已导入" + count + "本书");
        finish();
    }
}
