/*
 * Runs an in-book search window with a keyword field, a row of recent keywords, a status line and
 * a result list. Results live in the Searcher: the adapter reads them on every call, and the
 * caller reports progress through onSearchStart, onSearchEnd, onSearchOK and onSearchChange so the
 * list and count can refresh. Recent keywords are kept as one newline-joined string under
 * KEY_SEARCH_RECORD in SPHelper. The setters and loaders may be called before build, so each
 * stores its value or returns early while the views are still null.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.read.Search.Searcher;

import java.util.ArrayList;
import java.util.List;

/**
 * 书内搜索窗口：输入框、最近搜索过的词、结果列表。结果分批到来，列表滚到底时搜索下一批。
 * 结果项点击交给 {@link #setOnItemClickListener}，项为 {@link SearchItem}（{@link #mSearchBaseAdapter}）。
 */
@SuppressLint("ViewConstructor")
public class WindowReadSearch extends WindowBase {

    /**
     * The preference key for the stored keyword list. RECORD_SEPARATOR joins the entries and
     * RECORD_MAX caps how many are kept.
     */
    private static final String KEY_SEARCH_RECORD = "read_search_record";
    private static final String RECORD_SEPARATOR = "\n";
    private static final int RECORD_MAX = 10;

    /** 竖屏时打开窗口即弹出输入法，横屏时不弹（全屏输入法会挡住结果） */
    public boolean mIsScreenPortrait = true;
    /** 结果列表的数据，项为 {@link SearchItem} */
    public BaseAdapter mSearchBaseAdapter;

    private final Searcher mSearcher;
    private EditText mInputView;
    private TextView mStatusView;
    private LinearLayout mRecordRow;
    private View mRecordScroll;
    private ListView mListView;
    private AdapterView.OnItemClickListener mItemClickListener;
    private int mContentPadding;

    public WindowReadSearch(FragmentActivity activity, Searcher searcher) {
        super(activity);
        mSearcher = searcher;
        mSearchBaseAdapter = new SearchAdapter();
    }

    /**
     * The listener is stored so that build can attach it if the list does not exist yet.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mItemClickListener = listener;
        if (mListView != null) {
            mListView.setOnItemClickListener(listener);
        }
    }

    /** 内容底部留出的距离（沉浸式时为导航栏高度） */
    public void setContentPadding(int bottom) {
        // The value is stored so that build can apply it later, because mTitleBarLayout only
        // exists once addTitleBar has run.
        mContentPadding = bottom;
        if (mTitleBarLayout != null) {
            mTitleBarLayout.setPadding(0, 0, 0, bottom);
        }
    }

    /** 显示最近搜索过的词 */
    public void loadSearchRecord() {
        if (mRecordRow == null) {
            return;
        }
        // Rebuilds the row from storage each time, so it always shows the saved order. Tapping a
        // keyword fills the field, puts the cursor at the end and starts a search right away.
        mRecordRow.removeAllViews();
        List<String> records = readRecords();
        for (final String record : records) {
            WindowPanels.addWrap(mRecordRow, WindowPanels.button(getContext(), record, record, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mInputView.setText(record);
                    mInputView.setSelection(record.length());
                    startSearch();
                }
            }));
        }
        // With no records, the scroll container is hidden, so no empty strip takes up space.
        mRecordScroll.setVisibility(records.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** 收起输入法 */
    public void hideInput() {
        if (mInputView == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mInputView.getWindowToken(), 0);
        }
        mInputView.clearFocus();
    }

    /** 开始新的搜索 */
    public void onSearchStart() {
        if (mStatusView == null) {
            return;
        }
        mSearchBaseAdapter.notifyDataSetChanged();
        showStatus("正在搜索…");
    }

    /** 第一批结果到来，isError 为 true 时本书无法搜索 */
    public void onSearchEnd(boolean isError) {
        if (mStatusView == null) {
            return;
        }
        // Notifies the adapter first, so that getCount below reads the fresh result list. The
        // outcome is one of three: error, no results, or a count.
        mSearchBaseAdapter.notifyDataSetChanged();
        if (isError) {
            showStatus("搜索失败");
        } else if (mSearchBaseAdapter.getCount() == 0) {
            showStatus("没有找到相关内容");
        } else {
            showCount();
        }
    }

    /** 之后的一批结果到来 */
    public void onSearchOK() {
        if (mStatusView == null) {
            return;
        }
        mSearchBaseAdapter.notifyDataSetChanged();
        showCount();
    }

    /** 选中的结果改变 */
    public void onSearchChange() {
        mSearchBaseAdapter.notifyDataSetChanged();
    }

    @Override
    public void build(int id) {
        super.build(id);
        Context context = getContext();
        LinearLayout panel = WindowPanels.panel(context);

        LinearLayout inputRow = WindowPanels.row(context);
        mInputView = new EditText(context);
        mInputView.setSingleLine(true);
        mInputView.setHint("搜索书中内容");
        mInputView.setTextColor(getResources().getColor(R.color.reader_menu_text));
        mInputView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Reacts to the IME search action and also to a hardware Enter key, whose event
                // may be null for some editor actions.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    startSearch();
                    return true;
                }
                return false;
            }
        });
        WindowPanels.addWeighted(inputRow, mInputView);
        WindowPanels.addWrap(inputRow, WindowPanels.button(context, "搜索", "SEARCH", new OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        }));
        WindowPanels.addWrap(inputRow, WindowPanels.button(context, "取消", "CANCEL", new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInput();
                close();
            }
        }));
        panel.addView(inputRow);

        mRecordRow = WindowPanels.row(context);
        HorizontalScrollView recordScroll = new HorizontalScrollView(context);
        recordScroll.setHorizontalScrollBarEnabled(false);
        recordScroll.addView(mRecordRow);
        mRecordScroll = recordScroll;
        panel.addView(recordScroll);

        // The status line starts hidden and appears once showStatus sets text.
        mStatusView = WindowPanels.text(context, "");
        mStatusView.setVisibility(View.GONE);
        panel.addView(mStatusView);

        mListView = new ListView(context);
        mListView.setAdapter(mSearchBaseAdapter);
        mListView.setOnItemClickListener(mItemClickListener);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Example: firstVisibleItem 12 and visibleItemCount 8 with totalItemCount 20 gives 20
            // >= 20, so the next batch is requested. The isSearching guard stops the repeated
            // onScroll calls from firing more requests while one batch is in flight, and
            // totalItemCount > 0 skips an empty list.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 滚到最后一项时取下一批结果
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        && mSearcher != null && mSearcher.hasMore() && !mSearcher.isSearching()) {
                    mSearcher.searchMore();
                }
            }
        });
        // The list is three fifths of the screen height. On a 1920-pixel display that is 1152
        // pixels.
        int listHeight = getResources().getDisplayMetrics().heightPixels * 3 / 5;
        panel.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listHeight));

        addTitleBar(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mTitleBarLayout.setClickable(true);
        // Reapplies any bottom padding given before build, now that mTitleBarLayout exists.
        setContentPadding(mContentPadding);
        loadSearchRecord();

        // 再次打开时显示上次的关键词和结果
        if (mSearcher != null && !TextUtils.isEmpty(mSearcher.getSearchKeywords())) {
            mInputView.setText(mSearcher.getSearchKeywords());
            if (mSearchBaseAdapter.getCount() > 0) {
                showCount();
            }
        }
        if (mIsScreenPortrait) {
            mInputView.requestFocus();
            // The keyboard request is posted so that it runs after the current build pass, once
            // the field has taken focus.
            mInputView.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(mInputView, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        }
    }

    private void startSearch() {
        // The text is trimmed, so a blank field gives an empty string. That empty string is still
        // passed to search but never saved as a record.
        String words = mInputView.getText().toString().trim();
        if (mSearcher == null) {
            return;
        }
        hideInput();
        if (words.length() > 0) {
            // The record is saved before the row reloads, so the new keyword appears first at
            // once.
            saveRecord(words);
            loadSearchRecord();
        }
        mSearcher.search(words);
    }

    private void showStatus(String text) {
        mStatusView.setText(text);
        mStatusView.setVisibility(View.VISIBLE);
    }

    private void showCount() {
        // A trailing "+" marks that more batches remain. For example, 25 results with hasMore
        // gives "找到 25+ 处".
        String more = mSearcher != null && mSearcher.hasMore() ? "+" : "";
        showStatus("找到 " + mSearchBaseAdapter.getCount() + more + " 处");
    }

    private static List<String> readRecords() {
        List<String> records = new ArrayList<String>();
        String stored = SPHelper.getInstance().getString(KEY_SEARCH_RECORD, "");
        if (!TextUtils.isEmpty(stored)) {
            // Empty pieces are dropped, so stray separators add no blank buttons.
            for (String record : stored.split(RECORD_SEPARATOR)) {
                if (record.length() > 0) {
                    records.add(record);
                }
            }
        }
        return records;
    }

    /** 最近的词排在最前，最多保留 {@link #RECORD_MAX} 个 */
    private static void saveRecord(String words) {
        // Moves a repeated keyword to the front rather than storing it twice. For example, [a, b,
        // c] plus "b" becomes [b, a, c], and entries past RECORD_MAX are dropped from the end.
        List<String> records = readRecords();
        records.remove(words);
        // Newlines inside a keyword become spaces; otherwise one keyword would split into two when
        // readRecords splits the stored string.
        records.add(0, words.replace(RECORD_SEPARATOR, " "));
        while (records.size() > RECORD_MAX) {
            records.remove(records.size() - 1);
        }
        SPHelper.getInstance().setString(KEY_SEARCH_RECORD, TextUtils.join(RECORD_SEPARATOR, records));
    }

    /** 结果列表：每项显示命中处前后的文字 */
    private class SearchAdapter extends BaseAdapter {

        /**
         * A null Searcher gives an empty list, so the adapter shows nothing and needs no null
         * checks elsewhere.
         */
        private List<SearchItem> results() {
            return mSearcher == null ? new ArrayList<SearchItem>() : mSearcher.getSearchResults();
        }

        @Override
        public int getCount() {
            return results().size();
        }

        @Override
        public Object getItem(int position) {
            List<SearchItem> results = results();
            // A position outside the list gives null, and getView then shows empty text.
            return position >= 0 && position < results.size() ? results.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only when it is a TextView; anything else is replaced by a
            // new text view.
            TextView view = convertView instanceof TextView ? (TextView) convertView
                    : WindowPanels.text(parent.getContext(), "");
            view.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
            // The padding is a quarter of window_menu_head_height on every side.
            int padding = view.getResources().getDimensionPixelSize(R.dimen.window_menu_head_height) / 4;
            view.setPadding(padding, padding, padding, padding);
            SearchItem item = (SearchItem) getItem(position);
            view.setText(item == null ? "" : item.mSearchContent);
            return view;
        }
    }
}
