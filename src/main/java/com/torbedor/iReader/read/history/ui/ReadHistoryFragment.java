/*
 * Shows the reading history list with a live keyword search and a multi-select delete mode, with a
 * ReadHistoryPresenter created in the constructor receiving the user's actions. Text in the search
 * field is trimmed and sent to the presenter's loadHistory on every change, and showResults takes
 * a list with its keyword and switches between the list and an empty view. Edit mode adds a top
 * bar, a bottom bar and a shadow layer to the root layout at runtime and removes them when it
 * ends; isEditMode reports whether any of them is still held. Back and navigation presses close
 * edit mode first, then search, and only then fall through to the base fragment.
 */
package com.torbedor.iReader.read.history.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.widget.MgrBottomReadHistoryView;
import com.torbedor.iReader.widget.MgrTopReadHistoryView;
import com.torbedor.iReader.widget.SmoothProgressArc;

import app.readhistory.ReadHistoryPresenter;
import animation.AnimationHelper;
import model.readhistory.ReadHistoryItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ReadHistoryFragment extends BaseFragment<ReadHistoryPresenter> {

    /**
     * Length in milliseconds of the edit-mode bar animations; the search animations use their own
     * fixed 300 ms instead.
     */
    public static final long ANIMATION_DURATION = 200L;

    private ViewGroup rootLayout;
    private View searchLayout;
    private EditText searchEdit;
    private View searchClearButton;
    private View searchButton;

    /**
     * Stays null until showKeyboard first runs, so hideKeyboard does nothing before the search
     * field has been opened once.
     */
    private InputMethodManager inputMethodManager;

    /**
     * These three views exist only while edit mode is shown or still animating out; each is set
     * back to null when its hide animation ends.
     */
    private MgrTopReadHistoryView topBar;
    private MgrBottomReadHistoryView bottomBar;
    private View bottomLayer;

    private ReadHistoryAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Wraps the ring progress shown while the first results load; showResults hides it.
     */
    private View progressWrapper;
    private SmoothProgressArc progressView;
    private View emptyView;

    public ReadHistoryFragment() {
        // The presenter gets this fragment so it can call back into showResults, toggleSelectAll
        // and the other public methods here.
        setPresenter(new ReadHistoryPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Reports a page-show event carrying the page type, name and resource type before the
        // layout is inflated.
        Map<String, String> exts = new HashMap<>();
        exts.put("page_type", "Reading_Log");
        exts.put("page_name", "阅读记录");
        exts.put("cli_res_type", "show");
        BEvent.showEvent(exts, false, null);

        // Inflated without a parent, so layout parameters on the root of the layout file are not
        // applied against the container.
        View view = inflater.inflate(R.layout.fragment_read_history, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews();
    }

    @Override
    public void assembleToolbar() {
        super.assembleToolbar();

        mToolbar.inflateMenu(R.menu.menu_read_histoary);
        mToolbar.setTitle(R.string.read_history);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // A rapid repeat tap is reported as handled but does nothing, so search or edit mode
        // cannot be opened twice in a row.
        if (Util.inQuickClick()) return true;

        switch (item.getItemId()) {
            case R.id.menu_search_id:
                showSearch();
                break;

            case R.id.menu_del_id:
                showEditMode();
                break;
        }

        return super.onToolMenuItemClick(item);
    }

    @Override
    public void onNavigationClick(View v) {
        // Edit mode is closed before search, so with both open one press leaves search showing and
        // a second press closes it.
        if (isEditMode()) {
            hideEditMode();
            return;
        }

        if (isSearchVisible()) {
            hideSearch();
            return;
        }

        super.onNavigationClick(v);
    }

    @Override
    public boolean onBackPress() {
        if (isEditMode()) {
            hideEditMode();
            return true;
        }

        if (isSearchVisible()) {
            hideSearch();
            return true;
        }

        return super.onBackPress();
    }

    @Override
    public void onDestroy() {
        // Hides the keyboard before teardown so it does not stay on screen after the fragment is
        // gone.
        hideKeyboard();
        super.onDestroy();
    }

    private void initViews() {
        rootLayout = (ViewGroup) findViewById(R.id.rl_root);

        initSearchViews();
        initListViews();
    }

    private void initSearchViews() {
        searchLayout = findViewById(R.id.search_layout);

        searchEdit = (EditText) findViewById(R.id.search_edit_id);
        searchClearButton = findViewById(R.id.search_clear_btn);
        searchButton = findViewById(R.id.search_tv);

        // Uses the themed title-bar background unless the theme draws a gradient window
        // background, in which case the bar stays transparent so the gradient shows through.
        if (!ThemeManager.getInstance().getBoolean(R.bool.theme_window_background_gradient)) {
            searchLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        } else {
            searchLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        // The empty listener makes the search bar clickable, so taps on it are consumed instead of
        // reaching the toolbar or list beneath it.
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Any failure while tinting the cursor is swallowed and the cursor keeps its default
        // color.
        try {
            Util.setCursorColor(searchEdit,
                    ThemeManager.getInstance().getColor(R.color.theme_red_font_color));
        } catch (Throwable e) {
        }

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Search runs on every text change, so the keyboard's search key only needs to
                // close the keyboard.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    return true;
                }

                return false;
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Spaces around the input are dropped, so "  abc " is searched as "abc" and text
                // made only of spaces counts as empty.
                String keyword = editable == null ? null : editable.toString().trim();
                if (keyword == null || keyword.length() == 0) {
                    // INVISIBLE rather than GONE keeps the button's space, so the text field does
                    // not resize as the first letter is typed or erased.
                    searchClearButton.setVisibility(View.INVISIBLE);
                } else {
                    searchClearButton.setVisibility(View.VISIBLE);
                }

                ((ReadHistoryPresenter) mPresenter).loadHistory(keyword);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }
        });

        // Starts GONE; after the first edit the watcher only toggles it between INVISIBLE and
        // VISIBLE.
        searchClearButton.setVisibility(View.GONE);
        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the watcher above, which hides this button and reloads
                // history with an empty keyword.
                searchEdit.setText("");
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
    }

    private void initListViews() {
        adapter = new ReadHistoryAdapter();
        // The presenter must implement both adapter listener interfaces, or these casts throw
        // ClassCastException when the list is set up.
        adapter.setItemListener((ReadHistoryAdapter.ItemActionListener) mPresenter);
        adapter.setSelectionListener((ReadHistoryAdapter.SelectionListener) mPresenter);

        emptyView = findViewById(R.id.llNotResult);

        progressWrapper = findViewById(R.id.ll_progress_wrapper);
        progressView = (SmoothProgressArc) findViewById(R.id.progress_view);

        recyclerView = (RecyclerView) findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // The ring starts almost full, somewhere from 0.95 to 0.99, rather than empty.
        progressView.setProgress(randomProgress());
    }

    /**
     * Each position passed is marked selected when the mode opens; with no arguments
     * checkedPositions is an empty array and nothing starts selected.
     */
    public void showEditMode(int... checkedPositions) {
        hideKeyboard();

        adapter.setSelectionMode(true);
        adapter.selectPositions(checkedPositions);
        adapter.notifyDataSetChanged();

        // This local shadows the field until the end of the method, where the new bar is stored.
        final MgrTopReadHistoryView topBar = new MgrTopReadHistoryView(getContext());
        topBar.setOnClickListener(null);
        topBar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        topBar.setCancelClickListener(mPresenter);
        // The top bar takes the toolbar's height; in immersive mode its top padding equals the
        // status bar height so its contents sit below the status bar.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, mToolbar.getHeight());
        int topBarTop = 0;
        if (getIsImmersive()) {
            topBarTop = Util.getStatusBarHeight();
        }
        topBar.setPadding(0, topBarTop, 0, 0);
        rootLayout.addView(topBar, layoutParams);
        // The starting offset is minus the toolbar height, so the bar enters from above the
        // toolbar.
        AnimationHelper.animate(topBar, 0, 1, -mToolbar.getHeight(), 0, ANIMATION_DURATION, null);

        final int navBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height);
        final MgrBottomReadHistoryView bottomBar = new MgrBottomReadHistoryView(getContext());
        bottomBar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        bottomBar.setOnClickListener(null);
        bottomBar.setSelectAllClickListener(mPresenter);
        bottomBar.setDelSelectClickListener(mPresenter);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, navBarHeight);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(bottomBar, layoutParams);
        // The shadow layer is added only once this animation ends, with its bottom margin equal to
        // the bar height so it sits just above the bar.
        AnimationHelper.animate(bottomBar, 0, 1, navBarHeight, 0, ANIMATION_DURATION, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height));
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.bottomMargin = navBarHeight;
                // This reads the field, which is assigned further down before the animation can
                // end; the parent check keeps the layer from being added twice.
                if (bottomLayer != null && bottomLayer.getParent() == null)
                    rootLayout.addView(bottomLayer, params);
            }
        });

        final View bottomLayer = new View(getActivity());
        bottomLayer.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.local_book_bottom_layer));

        // Bottom padding equal to the bar height keeps the last rows from being hidden under the
        // bottom bar.
        recyclerView.setPadding(0, 0, 0, navBarHeight);

        this.topBar = topBar;
        this.bottomBar = bottomBar;
        this.bottomLayer = bottomLayer;

        // The bar counts the positions passed in, e.g. 3 positions in a list of 10 gives a count
        // of 3 and clears the all-selected state.
        updateBottomBar(checkedPositions.length);
    }

    /**
     * Reverses showEditMode: selection is turned off at once while the three overlays fade and
     * slide away, and each is detached and its field nulled only when its own animation ends.
     */
    public void hideEditMode() {
        adapter.setSelectionMode(false);
        adapter.notifyDataSetChanged();

        // The list padding is dropped right away, ahead of the bars finishing their exit.
        recyclerView.setPadding(0, 0, 0, 0);

        AnimationHelper.animate(topBar,
                1, 0, 0, -topBar.getHeight(), ANIMATION_DURATION,
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        BookSHUtil.removeFromParent(topBar);
                        topBar = null;
                    }
                });

        AnimationHelper.animate(bottomBar,
                1, 0, 0, bottomBar.getHeight(), ANIMATION_DURATION,
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        BookSHUtil.removeFromParent(bottomBar);
                        bottomBar = null;
                    }
                });
        // The layer travels the bar's height plus its own; both heights are read now, while
        // bottomBar is still set, because its listener nulls it later.
        AnimationHelper.animate(bottomLayer,
                1, 0, 0, bottomBar.getHeight() + bottomLayer.getHeight(), ANIMATION_DURATION,
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        BookSHUtil.removeFromParent(bottomLayer);
                        bottomLayer = null;
                    }
                });
    }

    public void showSearch() {
        // Opening is skipped if the search bar is already on screen.
        if (isSearchVisible()) return;

        searchLayout.setVisibility(View.VISIBLE);

        // Before the field is first laid out its width is 0, so the width is estimated as the
        // screen width minus 106 dp; on a 1080 px screen at density 3 that gives 1080 - 318 = 762.
        int startWidth = searchEdit.getWidth();
        if (startWidth <= 0) {
            startWidth = DeviceInfor.DisplayWidth() - Util.dipToPixel(getContext(), 106);
        }

        ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(searchEdit, "scaleX", 0, 1);
        // Pivoting at the right edge makes the field grow out leftward from the right side of the
        // bar.
        searchEdit.setPivotX(startWidth);
        searchEdit.setPivotY(0);
        objectAnimator1.setDuration(300);
        objectAnimator1.setInterpolator(new DecelerateInterpolator());
        objectAnimator1.start();

        ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(searchLayout, "alpha",
                0, 1);
        objectAnimator3.setDuration(300);
        objectAnimator3.start();

        // Toolbar menu items are hidden 200 ms in, while the search bar is still fading in over
        // them.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setMenuItemsVisible(false);
            }
        }, 200);

        // The keyboard is requested only after the 300 ms animations have finished and the field
        // is at full size.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard();
            }
        }, 300);
    }

    public void hideSearch() {
        if (!isSearchVisible()) return;

        ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(searchEdit, "scaleX", 1, 0);
        searchEdit.setPivotX(searchEdit.getWidth());
        searchEdit.setPivotY(0);
        objectAnimator1.setDuration(300);
        objectAnimator1.setInterpolator(new DecelerateInterpolator());
        objectAnimator1.start();

        ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(searchLayout, "alpha",
                1, 0);
        objectAnimator3.setDuration(300);
        objectAnimator3.start();

        // Menu items come back at once so they fade in behind the search bar as it fades out.
        setMenuItemsVisible(true);

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The text is cleared only if present, since clearing fires the watcher and
                // reloads the whole history; the layout is hidden after the 300 ms animations have
                // finished.
                if (!TextUtils.isEmpty(searchEdit.getText())) {
                    searchEdit.setText("");
                }
                searchLayout.setVisibility(View.GONE);
                hideKeyboard();
            }
        }, 300);
    }

    public boolean isEditMode() {
        // Any one overlay still held counts as edit mode, so it stays true until the last hide
        // animation has ended.
        return topBar != null || bottomBar != null || bottomLayer != null;
    }

    public boolean isSearchVisible() {
        // isShown is false if the layout or any ancestor is hidden or the view is detached, not
        // only when the layout is GONE.
        return searchLayout.isShown();
    }

    public void showResults(List<ReadHistoryItem> books, String searchKeyword) {
        // The keyword is given to the adapter together with the list, before the data change is
        // announced.
        adapter.setSearchKeyword(searchKeyword);
        adapter.setBooks(books);
        adapter.notifyDataSetChanged();

        // 隐藏环形进度条
        progressWrapper.setVisibility(View.GONE);

        // A null list is treated like an empty one and shows the empty view.
        if (books != null && !books.isEmpty()) {
            showList();
        } else {
            showEmptyView();
        }
    }

    public void toggleSelectAll() {
        // The choice follows the bottom bar's flag, which updateBottomBar keeps in step with the
        // selected count.
        if (bottomBar.isAllSelected()) {
            // The cast passes a null array and, together with the count of 0 set next, clears the
            // selection.
            adapter.selectPositions((int[]) null);
            bottomBar.setAllSelected(false);
            updateBottomBar(0);
        } else {
            adapter.selectAll();
            bottomBar.setAllSelected(true);
            updateBottomBar(adapter.getItemCount());
        }

        adapter.notifyDataSetChanged();
    }

    public Set<ReadHistoryItem> getSelectedItems() {
        return adapter.getSelectedBooks();
    }

    /**
     * Every item whose id equals bookId is unselected and its row redrawn; items with no id are
     * skipped, and the bottom bar count is left as it was.
     */
    public void deselectItem(String bookId) {
        List<ReadHistoryItem> books = adapter.getBooks();
        // The loop is bounded by the adapter's item count and indexes the list from getBooks with
        // it.
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            ReadHistoryItem b = books.get(i);
            if (b != null && !TextUtils.isEmpty(b.bookId)) {
                if (b.bookId.equals(bookId)) {
                    b.selected = false;
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    public void updateSelectCount() {
        updateBottomBar(getSelectedItems().size());
    }

    public void showDeleteConfirm() {
        // Deletion goes ahead only when the dialog reports event type 11; any other event leaves
        // the selection untouched.
        APP.showDialog(APP.getString(R.string.remove_book),
                APP.getString(R.string.file_delete),
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int eventType, Object msg) {
                        if (eventType == 11) {
                            // A progress dialog is shown before the presenter is asked to delete
                            // the items selected at that moment.
                            PluginRely.showProgressDialog(getActivity(), "正在删除中...");
                            ((ReadHistoryPresenter) mPresenter).deleteHistory(getSelectedItems());
                        }
                    }
                }, null);
    }

    /**
     * The all-selected flag is on exactly when the count equals the item count, e.g. 5 of 5 is on
     * and 4 of 5 is off; an empty list with 0 selected also turns it on.
     */
    private void updateBottomBar(int selectedCount) {
        bottomBar.setSelectCount(selectedCount);
        bottomBar.setAllSelected(selectedCount == adapter.getItemCount());
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        // The search variant appears only when the field is visible and holds non-blank text;
        // otherwise the plain empty state is used.
        if (searchEdit.getVisibility() == View.VISIBLE
                && searchEdit.getText() != null
                && searchEdit.getText().toString().trim().length() > 0) {
            emptyView.findViewById(R.id.llNotResult_init).setVisibility(View.GONE);
            emptyView.findViewById(R.id.llNotResult_search).setVisibility(View.VISIBLE);
            final String keyword = searchEdit.getText().toString().trim();
            final String text = String.format(APP.getString(R.string.search_no_data), keyword);
            ((TextView) emptyView.findViewById(R.id.tv_prompt)).setText(text);

            // The button passes the search text as it stands at click time, trimmed, not the
            // keyword that produced this empty result.
            View toBookCity = emptyView.findViewById(R.id.bt_search_to_bookcity);
            toBookCity.setVisibility(View.VISIBLE);
            toBookCity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ReadHistoryPresenter) mPresenter).openSearch(searchEdit.getText().toString().trim());
                }
            });
        } else {
            emptyView.findViewById(R.id.llNotResult_init).setVisibility(View.VISIBLE);
            emptyView.findViewById(R.id.llNotResult_search).setVisibility(View.GONE);
        }
    }

    private void showList() {
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void hideKeyboard() {
        if (inputMethodManager != null && searchEdit != null) {
            inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(),
                    0);
            // Focus is cleared only from a visible, focused field, so the cursor stops blinking
            // once the keyboard is gone.
            if (searchEdit.getVisibility() == View.VISIBLE && searchEdit.isFocused()) {
                searchEdit.clearFocus();
            }
        }
    }

    private void showKeyboard() {
        // The field has to take focus first, because showSoftInput opens the keyboard only for a
        // view that holds focus.
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();

        // Stores the manager in the field that hideKeyboard checks for null.
        inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(searchEdit, 0);
    }

    private void setMenuItemsVisible(boolean isVisible) {
        Menu menu = mToolbar.getMenu();
        // Every toolbar menu item is switched, so the search and delete actions appear or
        // disappear together.
        for (int i = 0, length = menu.size(); i < length; i++) {
            menu.getItem(i).setVisible(isVisible);
        }
    }

    private float randomProgress() {
        // 生成5以内的随机数
        Random random = new Random();
        // nextInt(5) returns 0 to 4, so the result is (95 + p) / 100, e.g. p = 3 gives 0.98.
        int p = random.nextInt(5);
        float progress = (95 + p) / 100f;
        return progress;
    }
}
