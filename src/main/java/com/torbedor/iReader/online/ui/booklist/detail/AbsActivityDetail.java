/*
 * Template for a book-list detail screen. onCreate runs fixed steps in order: the subclass's
 * setContentLayout, a DetailWindows over the detail_window_container view, initView, initListener,
 * initToolbar, a new BookListRequest, then the subclass's loadData. The subclass fills the shared
 * state (bookListId, beanDetail, currentPage, totalBookCount, adapter), which paging, add-book and
 * share then read. Clicks on wired views pass through clickListener to onViewClick.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.Platform.Share.DefaultShareCallback;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.toolbar.ToolbarAttacher;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpCallback;
import com.vellelor.iReader.dj.zhdu.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A screen of one book list (extra "bookListId"): the subclass sets the content
 * ({@link #setContentLayout}), finds and wires its views ({@link #initView}, {@link #initListener})
 * and loads the list ({@link #loadData}); this class finds the shared views, pages through the
 * books, opens the add-book screen and shows pop-up panels ({@link #mControl}).
 */
public abstract class AbsActivityDetail extends ActivityBase implements IToolbar {

    /** The panels shown over the screen (added to its content), by id. */
    protected static class DetailWindows {
        /**
         * Keyed by an id the caller chooses, with at most one panel per id.
         */
        private final SparseArray<View> windows = new SparseArray<>();
        private final ViewGroup parent;

        DetailWindows(ViewGroup parent) {
            this.parent = parent;
        }

        /**
         * Removes any panel with the same id first, so showing twice replaces the panel instead of
         * stacking it; the panel spans the parent's width and wraps its height.
         */
        public void show(int id, View window) {
            dissmiss(id);
            windows.put(id, window);
            parent.addView(window, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * An unknown id is ignored.
         */
        public void dissmiss(int id) {
            View window = windows.get(id);
            if (window != null) {
                windows.remove(id);
                parent.removeView(window);
            }
        }

        public boolean isShowing(int id) {
            return windows.get(id) != null;
        }

        public View getWindow(int id) {
            return windows.get(id);
        }
    }

    /**
     * Kept as text; startAddBookActivity parses it to an int and sends 0 when it is not a number.
     */
    protected String bookListId;
    /**
     * Null until the subclass's load fills it; add-book and share do nothing while it is null.
     */
    protected BeanDetail beanDetail;
    protected ViewLoadMore listView;
    protected View headerView;
    protected TextView nameView, introduceView, tagView, userNameView, userLevelView, askView, timeView;
    protected View replenishView;
    protected TextView replenishSwitchView;
    protected View errorView;
    protected BookListDetailAdapter adapter;
    /** Pages of books loaded; the detail's books are page 1. */
    protected int currentPage;
    /**
     * Upper bound for paging: loading more stops once the adapter holds this many books.
     */
    protected int totalBookCount;
    protected BookListRequest bookListRequest;
    protected ZYToolbar mToolbar;
    protected DetailWindows mControl;
    private TextView bookCountView;
    /**
     * Handed to the base class's gesture check through isEnableGuesture.
     */
    private boolean gestureEnabled = true;
    /**
     * Keeps page requests from overlapping; any reply clears it.
     */
    private boolean loadingMore;

    /**
     * One shared listener, so every wired view's click reaches the subclass's onViewClick.
     */
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onViewClick(v);
        }
    };

    /** Asks for the page after {@link #currentPage}; an empty page ends the list. */
    protected ViewLoadMore.OnLoadMoreListener loadMoreListener = new ViewLoadMore.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Returns early while a request is out, before the adapter exists, or once all books
            // are shown; for example with 40 of 40 shown it stops here, and with totalBookCount
            // still 0 nothing is ever requested.
            if (loadingMore || adapter == null || adapter.getCount() >= totalBookCount) {
                return;
            }
            loadingMore = true;
            // With the detail's page 1 loaded, currentPage + 1 asks for page 2.
            bookListRequest.requestBooks(bookListId, currentPage + 1, getEditFlag(), new HttpCallback() {
                @Override
                public void onHttpEvent(int msgType, Object msgObj) {
                    loadingMore = false;
                    JSONArray books = null;
                    try {
                        // getJSONArray throws when body is missing, which falls into the catch and
                        // counts as a network failure.
                        books = msgType == 5 ? new JSONObject((String) msgObj).getJSONArray("body") : null;
                    } catch (Exception e) {
                        books = null;
                    }
                    if (books == null) {
                        // A failed request or a bad reply puts the list into its no-network state.
                        listView.setNoNet();
                    } else if (books.length() == 0) {
                        listView.showLoadEnd();
                    } else {
                        // The counter advances only when books came back, so a failed page is
                        // requested again on the next load-more.
                        currentPage++;
                        adapter.addBooks(BeanDetailParser.parseBooks(books));
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run first, because every later step looks up views in the layout it sets.
        setContentLayout();
        // Requires detail_window_container in the subclass's layout; panels are added to that
        // view.
        mControl = new DetailWindows((ViewGroup) findViewById(R.id.detail_window_container));
        initView();
        initListener();
        initToolbar();
        // Created before loadData, so the subclass's load can send its request through it.
        bookListRequest = new BookListRequest();
        loadData();
    }

    protected abstract void setContentLayout();

    protected abstract void loadData();

    protected abstract void onViewClick(View v);

    /** "true" when the screen is the owner's edit screen (sent with the requests). */
    protected String getEditFlag() {
        return "false";
    }

    protected void initView() {
        // Subclass layouts must contain these ids; initListener and setBookCount call methods on
        // the views they find.
        listView = (ViewLoadMore) findViewById(R.id.listView_lv);
        errorView = findViewById(R.id.booklist_channel_no_net);
        replenishView = findViewById(R.id.detail_replenish_ll);
        replenishSwitchView = (TextView) findViewById(R.id.detail_replenish_switch_tv);
        bookCountView = (TextView) findViewById(R.id.detail_book_count_tv);
    }

    protected void initListener() {
        errorView.setOnClickListener(clickListener);
        replenishView.setOnClickListener(clickListener);
    }

    /** Wires the screen's toolbar once; {@link #assembleToolbar} fills it. */
    protected void initToolbar() {
        // The check keeps a second call from attaching the toolbar again.
        if (mToolbar == null) {
            mToolbar = (ZYToolbar) findViewById(R.id.detail_toolbar);
            new ToolbarAttacher().attach(this, mToolbar);
        }
    }

    /** Loads the list again from its first page. */
    protected void reloadData() {
        // currentPage goes back to 0 before loadData, so paging does not continue from the old
        // page count.
        currentPage = 0;
        loadData();
    }

    /** Shows how many books the list holds. */
    protected void setBookCount(int count) {
        // For example a count of 12 shows as "12本".
        bookCountView.setText(count + "本");
    }

    /** Opens the add-book screen for this list ({@code from}: the screen it comes from). */
    protected void startAddBookActivity(int from, int requestCode) {
        // Nothing happens before the detail has loaded, or on a rapid second tap.
        if (beanDetail == null || BookListDetailHelper.isFastClick()) {
            return;
        }
        // At or above BookListDetailFragment.MAX_BOOK_COUNT the screen does not open, and a toast
        // explains the limit.
        if (beanDetail.mBeanUpdate.getTotalBookCount() >= BookListDetailFragment.MAX_BOOK_COUNT) {
            APP.showToast(R.string.booklist_most_add_book_numbers);
            return;
        }
        Intent intent = new Intent(this, ActivityBookListAddBook.class);
        int id = 0;
        // A non-numeric id is sent as 0.
        try {
            id = Integer.parseInt(bookListId);
        } catch (NumberFormatException e) {
        }
        intent.putExtra("BOOK_LIST_ID", id);
        intent.putExtra("FROM_SOURCE", from);
        intent.putExtra("BOOK_LIST_NAME", beanDetail.mBeanUpdate.mName);
        intent.putExtra("BOOK_LIST_BOOK_COUNT", beanDetail.mBeanUpdate.getTotalBookCount());
        // ActivityBookListAddBook answers this requestCode with RESULT_OK and a bookId extra once
        // the server has the book.
        startActivityForResult(intent, requestCode);
        Util.overridePendingTransition(this, R.anim.push_left_in, R.anim.push_left_out);
    }

    /** The toolbar's menu: shares the list when it has books. */
    protected void handleMenuClick() {
        // Sharing needs at least one book, because the share card uses the first book's cover.
        if (beanDetail == null || beanDetail.mDetailBookList == null || beanDetail.mDetailBookList.isEmpty()) {
            APP.showToast(R.string.booklist_detail_can_not_share);
            return;
        }
        // The first entry is cast to BeanDetailBook for its cover URL.
        ArrayList<AbsBeanDetail> books = beanDetail.mDetailBookList;
        // For example list 57 gives URL_BOOKLIST_SHARE + "57&id=57&act=share", and the common
        // parameters are appended before sharing.
        String url = URL.URL_BOOKLIST_SHARE + bookListId + "&id=" + bookListId + "&act=share";
        Share.getInstance().shareWeb(this, BookListDetailHelper.buildShareJson(beanDetail.mBeanUpdate.mName,
                beanDetail.mBeanUpdate.mDescription, URL.appendURLParam(url), ((BeanDetailBook) books.get(0)).mBookCoverUrl),
                new DefaultShareCallback());
    }

    /** While a panel is open, the swipe-back gesture is off. */
    protected void setGuestureEnable(boolean enable) {
        // Subclasses call this when a panel opens or closes; isEnableGuesture passes the value on
        // to the base class.
        gestureEnabled = enable;
    }

    @Override
    protected boolean isEnableGuesture() {
        return gestureEnabled;
    }

    /**
     * Empty, so by default nothing is added to the toolbar.
     */
    @Override
    public void assembleToolbar() {
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // Reports every menu item as handled without acting on it.
        return true;
    }

    @Override
    public void onNavigationClick(View view) {
        finish();
    }
}
