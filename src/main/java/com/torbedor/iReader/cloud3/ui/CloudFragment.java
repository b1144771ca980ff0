/*
 * Three tabs share one ListView and one adapter. Each tab keeps its own item list, page number and
 * has-next flag in arrays indexed by tab number, and the adapter always reads the list of
 * currentTab. Requests go out through the presenter. Answers come back through the three show
 * methods, which refill a tab's list and redraw only if that tab is shown. Book and album answers
 * carry a request number that is checked against secondRequestId or firstRequestId.
 * CloudUiState.needRefresh is cleared when the view is built and checked again on every resume.
 */
package com.torbedor.iReader.cloud3.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.cloud3.vo.CloudBookItem;
import com.torbedor.iReader.cloud3.vo.CloudReserveBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.CloudPresenter;

import java.util.ArrayList;
import java.util.List;

import cloud.CloudLoader;

/**
 * The cloud shelf: the signed-in user's books (tab 0), audio albums (tab 1) and reserved books
 * (tab 2, the sync tab) kept on the server, a page at a time, searchable; each entry can be put
 * on the shelf. The data comes from {@link CloudPresenter}.
 */
public class CloudFragment extends BaseFragment<CloudPresenter> {

    /** Number of the latest album request; older answers are dropped. */
    public int firstRequestId;
    /** Number of the latest book request; older answers are dropped. */
    public int secondRequestId;

    /** 0: all books. */
    private int bookFilterType;
    /** 0: newest first. */
    private int sortType;

    /**
     * Index 0 to 2 into pages, hasNext and items; the adapter and showTab read it on every call.
     */
    private int currentTab;
    /** Shown page of each tab and whether a next page follows it. */
    private final int[] pages = new int[3];
    private final boolean[] hasNext = new boolean[3];
    @SuppressWarnings("unchecked")
    private final List<CloudBookItem>[] items = new List[] {new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};

    private TextView[] tabViews;
    private TextView stateView;
    private TextView nextView;
    private ListView listView;
    /**
     * One adapter serves every tab. Its count follows currentTab, so a tab switch only shows the
     * new rows after notifyDataSetChanged, which showTab calls.
     */
    private final ItemAdapter adapter = new ItemAdapter();

    public CloudFragment() {
        // Set in the constructor, so mPresenter exists before any lifecycle callback uses it.
        setPresenter(new CloudPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_cloud, container, false);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.cloud_shelf_title);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // the presenter loads the lists now, so a pending refresh is done
        CloudUiState.needRefresh = false;
        // The array order defines the tab numbers: book 0, album 1, sync 2.
        tabViews = new TextView[] {(TextView) view.findViewById(R.id.cloud_tab_book),
                (TextView) view.findViewById(R.id.cloud_tab_album), (TextView) view.findViewById(R.id.cloud_tab_sync)};
        for (int i = 0; i < tabViews.length; i++) {
            final int tab = i;
            tabViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tab is selected first, so its cached rows show at once. Its page is then
                    // reset to 0 and the first page is requested.
                    selectTab(tab);
                    pages[tab] = 0;
                    mPresenter.loadTabPage(tab, 0);
                }
            });
        }
        stateView = (TextView) view.findViewById(R.id.cloud_state);
        nextView = (TextView) view.findViewById(R.id.cloud_next_page);
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pre-increment: from page 0 this asks for page 1, and pages keeps the advanced
                // number even if the request fails.
                mPresenter.loadTabPage(currentTab, ++pages[currentTab]);
            }
        });
        listView = (ListView) view.findViewById(R.id.cloud_list);
        listView.setAdapter(adapter);
        final EditText search = (EditText) view.findViewById(R.id.cloud_search);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled; other actions return false so the editor's
                // default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // A search restarts the book and album tabs at page 0; the sync tab keeps its
                    // page.
                    pages[0] = 0;
                    pages[1] = 0;
                    mPresenter.startSearch(search.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        // listView is already set here, so showTab draws; showLoading then replaces the empty text
        // with the loading text until the first answer arrives.
        selectTab(0);
        showLoading(0);
        // The base onViewCreated runs only after every view and listener above exists.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (CloudUiState.needRefresh && mPresenter != null) {
            // Cleared before reloading so the reload runs once per request; the sync tab is not
            // reloaded here.
            CloudUiState.needRefresh = false;
            mPresenter.loadBooks();
            mPresenter.loadAlbums(false);
        }
    }

    private void selectTab(int tab) {
        currentTab = tab;
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(i == tab);
            tabViews[i].setTextColor(i == tab ? 0xFFE8554D : 0xFF333333);
        }
        showTab(tab);
    }

    private void showTab(int tab) {
        // Skips hidden tabs and calls made before the view exists; the data stays in items and
        // shows when the tab is selected.
        if (tab != currentTab || listView == null) {
            return;
        }
        adapter.notifyDataSetChanged();
        nextView.setVisibility(hasNext[tab] ? View.VISIBLE : View.GONE);
        // The state line shows only for an empty list and always starts with the empty text;
        // showLoading or showResult may overwrite it afterwards.
        stateView.setVisibility(items[tab].isEmpty() ? View.VISIBLE : View.GONE);
        stateView.setText(R.string.cloud_shelf_empty);
    }

    public int getBookFilterType() {
        return bookFilterType;
    }

    public int getSortType() {
        return sortType;
    }

    /**
     * Only scrolls when the given tab is the one shown.
     */
    public void scrollToTop(int tabType) {
        if (tabType == currentTab && listView != null) {
            listView.setSelection(0);
        }
    }

    public void showLoading(int tabType) {
        if (tabType == currentTab && stateView != null) {
            stateView.setVisibility(View.VISIBLE);
            stateView.setText(R.string.cloud_shelf_loading);
        }
    }

    /**
     * A page of books (tab 0) for request {@code requestId}: the entries of {@code list} that are
     * books, or nothing when {@code ok} is false.
     */
    public void showFirstPageData(Cursor cursor, List list, boolean ok, int requestId) {
        // The cursor is closed first, even for a stale answer, because nothing here reads it.
        if (cursor != null) {
            cursor.close();
        }
        // An answer whose number is not the latest book request is dropped, so a slow old page
        // cannot replace a newer one.
        if (requestId != secondRequestId) {
            return;
        }
        // Each answer replaces the tab's rows rather than appending to them.
        items[0].clear();
        if (list != null) {
            for (Object o : list) {
                // Entries that are not CloudBookItem are skipped.
                if (o instanceof CloudBookItem) {
                    items[0].add((CloudBookItem) o);
                }
            }
        }
        // A next page is assumed only when the count equals CloudLoader.PAGE_SIZE. A shorter page,
        // including one shortened by skipped entries, hides the button, and a failed answer always
        // hides it.
        hasNext[0] = ok && items[0].size() == CloudLoader.PAGE_SIZE;
        showResult(0, ok);
    }

    /** A page of albums (tab 1) for request {@code requestId}. */
    public void showSecondPageData(List<CloudBookItem> list, boolean ok, boolean next, int requestId) {
        if (requestId != firstRequestId) {
            return;
        }
        items[1].clear();
        if (list != null) {
            items[1].addAll(list);
        }
        // The album answer supplies its own next-page flag instead of comparing against a page
        // size.
        hasNext[1] = next;
        showResult(1, ok);
    }

    /** A page of reserved books (tab 2); {@code canLoad} is false while they are still loading. */
    public void showSyncPage(CloudReserveBean page, boolean canLoad) {
        // No request number is checked here; page and page.mList must be non-null, since addAll
        // throws on null.
        items[2].clear();
        items[2].addAll(page.mList);
        hasNext[2] = page.mHasNext;
        showTab(2);
        // The rows are drawn first and the loading text is then shown over them.
        if (!canLoad) {
            showLoading(2);
        }
    }

    private void showResult(int tab, boolean ok) {
        showTab(tab);
        // The network error text appears only on the shown tab; a failure on a hidden tab leaves
        // that tab's list empty.
        if (!ok && tab == currentTab) {
            stateView.setVisibility(View.VISIBLE);
            stateView.setText(R.string.online_net_error_tip);
        }
    }

    private void add(CloudBookItem item) {
        // Reserve items go to addReserveItem; every other item, whatever tab it is on, goes to
        // addAlbum.
        if (item instanceof CloudReserveBean.ReserveItem) {
            mPresenter.addReserveItem((CloudReserveBean.ReserveItem) item);
        } else {
            mPresenter.addAlbum(item);
        }
        // The rows are rebound so that each add button re-reads its shelf state.
        adapter.notifyDataSetChanged();
    }

    /** The rows of the shown tab: name, author, and the add button (or "on the shelf"). */
    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items[currentTab].size();
        }

        @Override
        public CloudBookItem getItem(int position) {
            return items[currentTab].get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the book id.
            return getItem(position).mBookId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, since every row uses the same layout.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.cloud_book_item, parent, false);
            final CloudBookItem item = getItem(position);
            ((TextView) row.findViewById(R.id.cloud_item_name)).setText(item.mBookName);
            ((TextView) row.findViewById(R.id.cloud_item_author)).setText(item.mAuthor);
            TextView addView = (TextView) row.findViewById(R.id.cloud_item_add);
            // The shelf state is queried on every bind, so a redraw picks up books added
            // meanwhile.
            boolean onShelf = PluginRely.isExistInBookshelf(item.mBookId);
            addView.setText(onShelf ? R.string.add_bookshelf_succ : R.string.add_to_bookshelf);
            // Disabled once the book is on the shelf, so the button cannot add it twice.
            addView.setEnabled(!onShelf);
            // A new listener on each bind captures the current item, so a recycled row acts on the
            // book it now shows.
            addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    add(item);
                }
            });
            return row;
        }
    }
}
