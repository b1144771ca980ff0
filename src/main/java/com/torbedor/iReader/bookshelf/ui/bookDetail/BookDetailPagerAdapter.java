/*
 * Builds one vertical page per book in code: a centred name, then the file path, the file size if
 * the file exists, and the book's className, skipping empty lines. The views themselves are the
 * pager's keys: instantiateItem adds and returns the page, and destroyItem removes it. A tap
 * anywhere on a page goes to the listener, which does nothing until setListener is called.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.bookshelf.item.BookItem2;

import java.io.File;
import java.util.List;

/**
 * One page per book with its details (name, file, size, folder); a tap on a page asks the
 * listener to close.
 */
public class BookDetailPagerAdapter extends PagerAdapter {

    /** Told when a page asks the dialog to close. */
    public interface Listener {
        void onDismiss();
    }

    private final Context context;
    private final List<BookItem2> books;
    private Listener listener;

    public BookDetailPagerAdapter(Context context, List<BookItem2> books) {
        this.context = context;
        this.books = books;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Works because instantiateItem returns the page view itself as its key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BookItem2 book = books.get(position);
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        // 20 dp of padding, converted to pixels with the display density.
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        page.setPadding(pad, pad, pad, pad);
        TextView name = new TextView(context);
        name.setTextSize(18);
        name.setGravity(Gravity.CENTER_HORIZONTAL);
        name.setText(book.bookName);
        page.addView(name);
        addLine(page, book.filePath);
        // A null path skips the size line, and so does a path to a missing file.
        File file = book.filePath == null ? null : new File(book.filePath);
        if (file != null && file.exists()) {
            addLine(page, formatSize(file.length()));
        }
        addLine(page, book.className);
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        // The page has to be added to the container here; the pager does not add it.
        container.addView(page);
        return page;
    }

    private void addLine(LinearLayout page, String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        TextView line = new TextView(context);
        line.setTextSize(14);
        line.setText(text);
        page.addView(line);
    }

    static String formatSize(long bytes) {
        // Below 1024 bytes the raw count is shown: 512 gives "512 B", 1536 gives "1.5 KB" and
        // 3145728 gives "3.0 MB". Locale.ROOT keeps a dot as the decimal mark on every device.
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format(java.util.Locale.ROOT, "%.1f KB", bytes / 1024f);
        }
        return String.format(java.util.Locale.ROOT, "%.1f MB", bytes / (1024f * 1024f));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
