package com.torbedor.iReader.bookshelf.ui;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppState;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.manager.BookShelfManager;
import com.torbedor.iReader.bookshelf.manager.ShelfStateHelper;
import com.torbedor.iReader.bookshelf.manager.ShelfUpdater;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailDialog;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideView;
import com.torbedor.iReader.sign.ReadTimeLayout;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindow;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.voice.media.VoiceMediaListener;
import com.torbedor.iReader.voice.media.VoiceMediaManager;
import shelflistener.FolderContainerProvider;
import shelflistener.FolderNotifyListener;
import shelflistener.ShelfListener;
import shelfdialog.BookshelfDialogManager;
import chapterfee.ChapterFeeManager;
import mineactivity.MineActivityManager;
import shelfview.BookShelfView;
import playtrends.PlayTrendsBinder;
import bookholder.BookAdapterHolder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements BookShelfView {

    /**
     * Both paddings are converted from dp once, when the class loads, using the application
     * context.
     */
    private static final int smallPadding = Util.dipToPixel2(APP.getAppContext(), 8);
    private static final int PADDING_LARGE = Util.dipToPixel2(APP.getAppContext(), 10);
    private long animDuration = 250L;
    private long shortAnimDuration = 150L;

    public ShelfMode shelfMode = ShelfMode.Normal;
    protected WindowControl windowControl;
    protected ZYDialog confirmDialog;
    protected ZYDialog alertDialog;
    private BookItem2 selectedItem = null;
    public static boolean sEnabled = true;
    private FolderContainerProvider containerProvider;
    private ShelfListener shelfListener;

    private FolderNotifyListener folderNameListener = new FolderNotifyListener() {
        @Override
        public void onFolderChanged(String name) {
            refreshFolder(name);
        }
    };

    private boolean defaultBack = false;

    private boolean folderDirty = false;

    private boolean pendingRefresh = false;

    private boolean dragActive = false;

    private int pageIndex = 0;

    FolderPagerAdapter folderPagerAdapter;

    private BookAdapterHolder bookAdapterHolder;

    private FrameLayout rootLayout;
    private BottomRelativeLayout bottomBar;
    private LinearLayout contentLayout;
    private LinearLayout editBarLayout;
    private RelativeLayout searchLayout;
    private RelativeLayout folderOnlyTopBar;
    private ZYToolbar toolbar;
    private BookShelfFrameLayout folderLayout;
    private BookShelfFrameLayout bottomShelfFrame;
    private TextView countText;
    private ViewShelfHeadParent headParent;
    private ViewGridBookShelf shelfGrid;
    private ImageView blurImageView;
    private FolderViewPager folderViewPager;
    private OpenBookView openBookView;
    private ProgressDialogHelper progressDialog;
    private TitleBar titleBar;
    private GuideView guideHelper;
    private EditText folderNameEdit;
    private android.view.MenuItem menuItem;
    private PlayTrendsView playTrendsView;
    private TextView folderNameText;
    private TextView editHintText;
    private TextView deleteText;
    private TextView selectedCountText;
    private View folderBgView;
    private View dimView;
    private View cloudSlideBar;
    private BookCityWindow bookCityWindow;
    private View dragView;
    private View bottomView;
    private boolean mHasLoadFloatDta;
    private VoiceMediaListener voiceListener;
    private ReadTimeLayout readTimeLayout;
    private ViewHeadLayout headLayout;
    private View decorationView;
    private ShelfAdapter shelfAdapter;
    private ArrayList<String> folderNames;
    private String currentBookId;
    private int footerOffset;
    private int editBarHeight;

    private BookDetailDialog bookDetailDialog = null;

    private Dialog currentDialog = null;

    private FolderBookAdapter.OnCheckChangedListener checkChangedListener = new FolderBookAdapter.OnCheckChangedListener() {
        @Override
        public void onCheckChanged(int position, boolean checked) {
            onFolderItemChecked(position, checked);
        }
    };

    interface Callback {
        void onBegin();

        void onFinish();
    }

    public enum ShelfMode {
        Normal,
        Edit_Normal,
        Eidt_Drag
    }

    private void initScrollListener() {
        APP.setPauseOnScrollListener(shelfGrid, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // The guide is never shown over an open shelf dialog or before the float data
                    // has loaded.
                    if (BookshelfDialogManager.getInstance().isDialogShowing()) {
                        return;
                    }

                    if (!mHasLoadFloatDta) {
                        return;
                    }
                    // Show the guide once the user has scrolled at least two rows down
                    if (GuideHelper.shouldShow("guide10") && shelfMode == ShelfMode.Normal
                            && shelfGrid.getNumColumns() > 0
                            && view.getFirstVisiblePosition() >= shelfGrid.getNumColumns() * 2) {
                        if (guideHelper == null) {
                            // One GuideView is created lazily and reused for later shows.
                            guideHelper = new GuideView();
                        }
                        guideHelper.show(getActivity(), rootLayout, "guide10");
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int y = 0;
                if (view.getChildAt(0) == null) {
                    y = 0;
                } else {
                    y = view.getChildAt(0).getTop();
                }
                if (decorationView != null) {
                    int scrollHeight = 0;
                    int firstPos = view.getFirstVisiblePosition();
                    // Decoration offset is ITEM_HEIGHT times the first visible position, minus the
                    // first child's top, plus the header offset, floored at 0. For example, with
                    // ITEM_HEIGHT 300, position 2, top -40 and header 0, the offset is 640 and the
                    // decoration moves up 640 px.
                    scrollHeight = BookImageView.ITEM_HEIGHT * firstPos - y;
                    scrollHeight += shelfGrid.getHeaderOffset();
                    if (scrollHeight < 0) scrollHeight = 0;
                    decorationView.setTranslationY(-scrollHeight);
                }
                // The clamp comes after the decoration step, which needs the raw negative top.
                if (y < 0) y = 0;

                if (headParent.getScrollY() >= 0) {
                    if (firstVisibleItem == 0) {
                        float add = shelfGrid.getPaddingTop() - y;
                        // The toolbar slides by the fraction of the top padding that has been
                        // scrolled past, capped at footerOffset / editBarHeight. For example, with
                        // padding 200, y 150, editBarHeight 100 and footerOffset 80: 50/100 = 0.5
                        // < 0.8, so the toolbar moves up 50 px. It only updates while item 0 is
                        // visible.
                        float offset = Math.max(0, Math.min(1f * add / editBarHeight,
                                footerOffset * 1f / editBarHeight));
                        setToolbarTranslation(-offset * editBarHeight);
                    }
                } else {
                    // A negative head scroll puts the toolbar back at rest.
                    setToolbarTranslation(0);
                }
            }
        });
    }

    private void reportCalendarClick() {
        EventMapData mapData = new EventMapData();
        mapData.page_type = "digest";
        mapData.page_name = "日历";
        mapData.page_key = "";
        mapData.cli_res_type = "calendar";
        mapData.cli_res_name = "日历";
        Util.clickEvent(mapData);
    }

    public int loadBanners() {
        View firstChild;
        // Returns the grid's scroll offset in pixels: the row of the first visible item times
        // ROW_HEIGHT, plus how far that row is scrolled off, plus top padding. For example, item 7
        // in 3 columns is row 2, so 2 * ROW_HEIGHT + 30 + padding when its top is -30.
        int position = shelfGrid.getFirstVisiblePosition() / shelfGrid.getNumColumns();
        int top = (firstChild = shelfGrid.getChildAt(0)) == null ? 0 : 0 - firstChild.getTop();
        return position * BookImageView.ROW_HEIGHT + top + shelfGrid.getPaddingTop();
    }

    private void registerThemeViews() {
        applyWindowBackground();
        addThemeView(headParent);
        addThemeView(readTimeLayout);
        addThemeView(shelfGrid, "paddingBottom", R.dimen.bookshelf_content_padding_bottom);
        addThemeView(toolbar, "background", R.drawable.theme_global_view_background);
    }

    @Override
    public void onThemeChanged(final boolean night) {
        super.onThemeChanged(night);
        applyWindowBackground();
        ThemeUtil.setViewBackground(titleBar);

        if (playTrendsView != null) {
            playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        }
        if (cloudSlideBar != null && editBarLayout != null) {
            cloudSlideBar.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cloud_slid_bar_layer));
        }

        editBarLayout = null;
        refreshShelfDecoration();
    }

    @Override
    public void onDestroyView() {
        PlayTrendsBinder.unbind(playTrendsView);
        super.onDestroyView();
    }

    private void applyWindowBackground() {
        final Resources resources = getResources();
        rootLayout.setBackgroundColor(resources.getColor(R.color.theme_window_background_color));
    }

    private void setToolbarTranslation(float translationY) {
        toolbar.setTranslationY(translationY);
    }

    @Override
    public View findViewById(int id) {
        return rootLayout.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialogHelper(getActivity());

        voiceListener = new ListenPlayerListener();
        try {
            // A failure while registering the player listener is only logged, so onCreate still
            // runs to the end.
            VoiceMediaManager.getInstance().addListener(voiceListener);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // This value lasts only until onResume sets pageIndex to 0.
        pageIndex = 1000;

        if (AppState.getState() == 2) {
            // A recovery stamp under a minute old, in either direction (abs also covers a clock
            // set backwards), just returns to state 1. For example, 30000 ms after the stamp the
            // book is not reopened. Older stamps restore the selected item and open the reader 20
            // ms later.
            long recoverTime = SPHelperTemp.getInstance().getLong("state_recover_time", 0L);
            long duration = System.currentTimeMillis() - recoverTime;
            // Recovered within a minute: continue normally; otherwise reopen the recovered book
            if (Math.abs(duration) < 1000 * 60) {
                AppState.setState(1);
            } else {
                selectedItem = AppState.recover((ActivityBase) getActivity());
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        launchReaderActivity(false, false);
                    }
                }, 20L);
            }
        }

        MineActivityManager.init(null);
        ShelfUpdater.getInstance().init();
    }


    @Override
    public void onStart() {
        ViewGridBookShelf shelf = shelfGrid;
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        DBAdapter.getInstance().open();
        LOG.time("changeCursor");
        refreshShelf();
        LOG.time("changeCursor2");

        // A visible folder overlay is reloaded so its contents match the refreshed shelf.
        if (folderLayout != null && folderLayout.getVisibility() == View.VISIBLE) {
            loadFolderItems(currentBookId, true);
        }
        defaultBack = false;
        folderDirty = false;


        resetRefreshing();
        pageIndex = 0;
        if (bookAdapterHolder != null) {
            bookAdapterHolder.resume();
        }

        if (ShelfSelection.getInstance().needsRefresh) {
            ShelfSelection.getInstance().needsRefresh = false;
            // The flag is cleared before anything else. An open detail dialog is dismissed, and
            // edit options reappear only when something is still selected.
            if (bookDetailDialog != null && currentDialog != null) {
                if (currentDialog.isShowing()) {
                    currentDialog.dismiss();
                    if (ShelfSelection.getInstance().getCount() > 0) {
                        showEditOptions();
                    }
                }
            }
        }

        ChapterFeeManager.getInstance().setEnabled(false);
        ShelfStateHelper.refresh(getActivity());

        if (readTimeLayout != null && readTimeLayout.getVisibility() != View.VISIBLE) {
            readTimeLayout.setVisibility(View.VISIBLE);
        }

        ShelfUpdater.getInstance().refresh();
        fetchOperateFloat();
        loadFloatAd();
        exposeFloatView();

        Map<String, String> bEventAttributeMap = new ArrayMap<>();
        bEventAttributeMap.put("page_type", "bookshelf");
        bEventAttributeMap.put("page_name", "书架页");
        bEventAttributeMap.put("cli_res_type", "show");
        // A bookshelf show event is sent on every resume.
        BEvent.showEvent(bEventAttributeMap, true, null);

    }

    public void setHeadVisible(boolean visible) {
        if (headLayout != null) {
            headLayout.setBannerPlaying(visible);
        }
    }

    public void canShowBanner() {
        if (headLayout != null) {
            headLayout.setBannerDatas(mPresenter.getBanners());
        }
    }

    private void notifySelectionChanged(final int x, final boolean checked) {
        if (shelfAdapter != null) {
            // Runs on the UI thread. The holder is paused and dropped, so onResume and onPause
            // skip it until setBookAdapterHolder supplies a new one. The adapter is checked again
            // because the runnable runs later.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bookAdapterHolder != null) {
                        bookAdapterHolder.pause();
                        bookAdapterHolder = null;
                    }
                    BookShelfManager.getInstance().updateSelection(x, checked);
                    if (shelfAdapter != null) {
                        shelfAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

    }

    public void setBookAdapterHolder(BookAdapterHolder adapterHolder) {
        bookAdapterHolder = adapterHolder;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bookAdapterHolder != null) {
            bookAdapterHolder.pause();
        }
        // The drag view is removed only while it is attached. Its pending animation and hide
        // callback are cancelled first, and dragActive is reset so no drag state outlives the
        // pause.
        if (dragView != null && dragView.getParent() != null && toolbar != null) {
            if (bottomView != null) {
                bottomView.clearAnimation();
            }
            if (hideRefreshRunnable != null) {
                getHandler().removeCallbacks(hideRefreshRunnable);
            }
            dragActive = false;
            toolbar.removeView(dragView);
            dragView = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (openBookView != null) {
            // The open-book view is hidden on stop so a half-finished animation is not visible on
            // return.
            openBookView.clearAnimation();
            openBookView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FolderContainerProvider) {
            containerProvider = (FolderContainerProvider) activity;
        }
        // Precondition: the host activity must be an ActivityBase, or this cast throws
        // ClassCastException.
        windowControl = ((ActivityBase) activity).getWindowControl();
    }

    @SuppressLint("InflateParams")
    private void ensureFolderOnlyView() {
        // Inflated once and reused. The null parent means layout params come from addContentView
        // later.
        if (bottomShelfFrame != null) {
            return;
        }
        final LayoutInflater inflater = (LayoutInflater) APP.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bottomShelfFrame = (BookShelfFrameLayout) inflater.inflate(R.layout.bookshelf_folder_only, null, false);
        searchLayout = (RelativeLayout) bottomShelfFrame.findViewById(R.id.bookshelf_folder_only_ll);
        dimView = bottomShelfFrame.findViewById(R.id.move_to_folder_view_bg);
        countText = (TextView) bottomShelfFrame.findViewById(R.id.title_selected_books);
        countText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                editBarHeight));
        if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
            // Under a transparent status bar, the status bar height is added as top padding so the
            // count text starts below it.
            countText.setPadding(countText.getPaddingLeft(),
                    Util.getStatusBarHeight(),
                    countText.getPaddingRight(),
                    countText.getPaddingBottom());
        }
        bottomShelfFrame.setmIClickShadowAreaListener(overlayClickListener);
        folderOnlyTopBar = (RelativeLayout) searchLayout.findViewById(R.id.folder_only_top_bar);
        folderOnlyTopBar.setOnClickListener(toolbarClickListener);
    }

    private void updateFolderOnlyMargin() {
        if (searchLayout != null) {
            FrameLayout.LayoutParams lp = (FrameLayout
                    .LayoutParams) searchLayout.getLayoutParams();
            // The folder-only panel sits 60 dp from the top in multi-window mode and 120 dp
            // otherwise.
            lp.topMargin = Util.dipToPixel(APP.getAppContext(), APP.isInMultiWindowMode ? 60 : 120);
            searchLayout.setLayoutParams(lp);
        }
    }

    public void reportBannerClick() {
        if (bottomBar == null) {
            return;
        }
        int count = ShelfSelection.getInstance().getCount();
        int total = BookShelfManager.getInstance().getTotalCount();
        // The select-all title toggles once every shelf item is selected. With zero selected, the
        // delete label falls back to the plain text and the bottom actions are disabled.
        setSelectAllTitle(count == total);
        boolean allSelected = ShelfSelection.getInstance().isAllSelected();
        updateSelectedCount(count);
        updateFolderSelectedCount(count);
        bottomBar.setDeleteCount(count);
        if (deleteText != null) {
            deleteText.setText(count > 0 ? getResources().getString(R.string.fold_selected_num, count) : getResources().getString(R.string.selected_book));
        }
        bottomBar.setChildViewEnable(bottomBar, count > 0);
        bottomBar.setBooklistEnable(!allSelected);
        bottomBar.setMoreLayoutEnable();
    }

    private void refreshEditMode() {
        resetFolderState();
        renameFolder();
        // Both edit modes show the edit hint.
        if (shelfMode == ShelfMode.Edit_Normal || shelfMode == ShelfMode.Eidt_Drag) {
            editHintText.setVisibility(View.VISIBLE);
        }
        refreshShelf();
    }

    private void unselectItem(BookItem2 item) {
        ShelfSelection.getInstance().unselect(item);
    }

    private void selectItem(BookItem2 item) {
        ShelfSelection.getInstance().select(item);
    }

    private void openFolderView(BookImageView view) {
        if (view == null) {
            return;
        }
        // The folder layout is inflated and initialised on first open, then only shown again on
        // later opens.
        if (folderLayout == null) {
            inflateFolderLayout();
            initFolderViews();
        } else {
            showFolderLayout();
        }
        showFolder(view.getFolderName());
        startFolderOpenAnim();
    }

    private void bindCurrentFolder() {
        // Listeners are rewired on every bind because each pager page has its own grid. Only
        // Edit_Normal puts the folder grid into edit mode; Eidt_Drag does not.
        ViewGridFolder folder = getCurrentFolderGrid();
        if (folder != null) {
            currentBookId = folder.getClassName();
            folder.setiNotifyListener(folderNameListener);
            folder.setIDismissFolderLitener(folderDismissListener);
            folder.setmILongClickListener(folderLongClickListener);
            folder.setOnBookItemClickListener(bookItemClickListener);
            FolderBookAdapter adapter = (FolderBookAdapter) folder.getAdapter();
            adapter.setOnCheckChangedListener(checkChangedListener);
            if (ShelfSelection.getInstance().getMode() == ShelfMode.Edit_Normal) {
                folder.setEditMode(true);
                adapter.notifyDataSetChanged();
            } else {
                folder.setEditMode(false);
            }
        }
        updateEditTitle();
    }

    private void updateSelectedCount(int count) {
        if (selectedCountText != null) {
            // The selected-count label is hidden in Normal mode. At zero it shows the plain label
            // instead of a number.
            if (shelfMode == ShelfMode.Normal) {
                selectedCountText.setVisibility(View.GONE);
            } else {
                selectedCountText.setVisibility(View.VISIBLE);
                selectedCountText.setText(count <= 0 ? getResources().getString(R.string.selected_book)
                        : getResources().getString(R.string.fold_selected_num, count));
            }
        }
        updateEditTitle();
    }

    private void updateFolderSelectedCount(int count) {
        // The count in the move-to-folder header updates only while that frame is visible.
        if (bottomShelfFrame != null && bottomShelfFrame.getVisibility() == View.VISIBLE && countText != null) {
            countText.setText(count <= 0 ? getResources().getString(R.string.selected_book)
                    : getResources().getString(R.string.fold_selected_num, count));
        }
    }

    public void showFolder(String className) {
        folderBgView = folderLayout.findViewById(R.id.view_bg);
        shelfGrid.setIGridFolderDismissListener();
        shelfGrid.dragPosition = -1;
        shelfGrid.resetDrag();
        folderNames = DBAdapter.getInstance().queryShelfItemAllClass();
        int index = 0;
        // A null class name opens the first folder in the list.
        if (className == null) {
            currentBookId = folderNames.get(0);
        } else {
            currentBookId = className;
            index = folderNames.indexOf(currentBookId);
        }
        folderNameText.setText(currentBookId);
        folderViewPager = (FolderViewPager) folderLayout.findViewById(R.id.folder_view_pager);
        folderViewPager.setBookShelfFragment(this);
        if (folderPagerAdapter == null) {
            folderPagerAdapter = new FolderPagerAdapter(getActivity(), folderNames);
        } else {
            folderPagerAdapter.setClassNames(folderNames);
        }
        folderViewPager.setAdapter(folderPagerAdapter);
        // Page 0 is already current after setAdapter, so setCurrentItem(0) selects no new page and
        // the grid is bound here directly.
        if (index == 0) {
            bindCurrentFolder();
        }
        folderViewPager.setCurrentItem(index);
        folderViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                folderNameText.setText(folderNames.get(position));
                bindCurrentFolder();
            }

            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        });
    }

    private void refreshFolderIfTimeSort() {
        if (BookSHUtil.isTimeSort() && folderLayout != null && folderLayout.getVisibility() == View.VISIBLE) {
            showFolder((String) null);
        }
    }

    private void renameFolder() {
        String name = folderNameEdit.getText().toString().trim();
        // The trimmed name is applied only when it is non-empty and different. A duplicate or
        // reserved name shows a toast and leaves everything unchanged.
        if (!TextUtils.isEmpty(name) && !name.equals(currentBookId)) {
            if (checkFolderNameExists(name)) {
                return;
            }
            int index = folderNames.indexOf(currentBookId);
            folderNames.set(index, name);
            folderNameText.setText(name);
            // Both tables are updated while currentBookId still holds the old name. Reassign it
            // only after these calls.
            DBAdapter.getInstance().updateShelfClassByClass(currentBookId, name);
            DBAdapter.getInstance().updateClass(currentBookId, name);
            currentBookId = name;
            getCurrentFolderGrid().setmClassName(name);
            refreshFolder(currentBookId);
        }
    }

    /**
     * Shows a toast and returns true when the name is reserved or already used by a folder.
     */
    private boolean checkFolderNameExists(String name) {
        String withoutCategory = getResources().getString(R.string.bookshelf__general__without_category);
        // Folder-type shelf names and the "without category" label are always rejected. Any other
        // name is rejected only if it matches an existing class.
        if (!DBAdapter.isFolderTypeBookShelf(name) && !name.equals(withoutCategory)) {
            LinkedList<String> list = DBAdapter.getInstance().queryAllClassfy();
            for (int i = 0; i < list.size(); i++) {
                if (name.equals(list.get(i))) {
                    APP.showToast(getResources().getString(R.string.bookshelf__general__file_name_exist));
                    return true;
                }
            }
            return false;
        }
        APP.showToast(getResources().getString(R.string.bookshelf__general__file_name_exist));
        return true;
    }

    private void scrollToTopDelayed(long delay) {
        // The main grid scrolls to the top only under time sort, because only then does its order
        // change. The open folder grid always scrolls.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BookSHUtil.isTimeSort()) {
                    shelfGrid.smoothScrollToPosition(0);
                }
                ViewGridFolder folder = getCurrentFolderGrid();
                if (folder != null) {
                    folder.smoothScrollToPosition(0);
                }
            }
        }, delay);
    }

    private void showMoveToFolder(int count) {
        ensureFolderOnlyView();
        updateFolderOnlyMargin();
        String className = getCurrentClassName();
        // Picks the folders offered as move targets. With no current class, every folder row
        // (shelfItemType 2) is listed. For a folder-type shelf name, the fixed class names in the
        // escaped literals are excluded. Otherwise only the current folder is excluded, and its
        // single quotes are doubled so the name stays inside the SQL literal, e.g. Tom's becomes
        // 'Tom''s'.
        String sql = TextUtils.isEmpty(className) ? "select * from shelfitem where shelfItemType == 2 order by shelfItemOrder"
                : DBAdapter.isFolderTypeBookShelf(className)
                ? "select * from shelfitem where shelfItemType == 2 and shelfItemClass != '\u5168\u90e8\u5206\u7c7b' and shelfItemClass != '\u5168\u90e8\u56fe\u4e66' and shelfItemClass != '\u4e66\u67b6' order by shelfItemOrder"
                : "select * from shelfitem where shelfItemType == 2 and shelfItemClass != '" + className.replace("'", "''")
                + "' order by shelfItemOrder";
        Cursor cursor = DBAdapter.getInstance().execRawQuery(sql);
        // A null cursor leaves the move-to-folder frame unattached and unanimated.
        if (cursor == null) {
            return;
        }
        ViewGridMoveToFolder folder = (ViewGridMoveToFolder) searchLayout.findViewById(R.id.floder_only_grid_view);
        boolean showShelf;
        // The shelf itself is offered as a target unless the current class is a folder-type shelf
        // name.
        if (!TextUtils.isEmpty(className) && DBAdapter.isFolderTypeBookShelf(className)) {
            showShelf = false;
        } else {
            showShelf = true;
        }
        folder.setAdapter(new MoveToFolderAdapter(APP.getAppContext(), folder, cursor, showShelf));
        // The frame is attached to the activity content only once; adding a view that already has
        // a parent throws IllegalStateException.
        if (bottomShelfFrame.getParent() == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
            getActivity().addContentView(bottomShelfFrame, params);
        }
        folder.setOnItemClickListener(folderItemClickListener);
        animateMoveToFolder(showShelf, cursor.getCount());
    }

    private void releaseOpenBookView() {
        defaultBack = false;
        if (openBookView != null) {
            openBookView.clearCache();
        }
        // The cache is cleared at once, but the view is recycled and the reference nulled in a
        // posted task, after the current message finishes.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                BookSHUtil.recycle(openBookView);
                openBookView = null;
            }
        });
    }

}
