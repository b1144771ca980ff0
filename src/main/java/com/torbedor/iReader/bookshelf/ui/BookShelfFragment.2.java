package com.torbedor.iReader.bookshelf.ui;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.item.ShelfAnimTarget;
import com.torbedor.iReader.bookshelf.manager.BookShelfManager;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.Download;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.softUpdate.SoftUpdateHelper;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.chap.BookUpdateChecker;
import com.torbedor.iReader.sign.ReadTimeHelper;
import com.torbedor.iReader.sign.ReadTimeLayout;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import java.util.HashSet;
import java.util.Map;

import playtrend.PlayTrendsBinder;
import shelfgrid.NotifyListener;
import shelfview.BookShelfView;

 public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements BookShelfView {

    public enum ShelfMode {
        Normal, Edit_Normal, Eidt_Drag
    }

    // UI 资源
    private Point dragPoint;
    private ZYToolbar toolbar;
    private android.view.MenuItem menuItem;
    protected ZYDialog alertDialog;
    protected ZYDialog confirmDialog;
    private ReadTimeLayout readTimeLayout;
    private ViewHeadLayout headLayout;
    protected WindowControl windowControl;
    private ShelfAdapter shelfAdapter;
    /**
     * GridBookShelf
     */
    private ViewGridBookShelf shelfGrid;
    private ImageView blurImageView;
    private OpenBookView openBookView;
    private BookShelfFrameLayout folderLayout;
    private BookShelfFrameLayout bottomShelfFrame;
    private LinearLayout editLayout;
    private RelativeLayout searchLayout;
    private RelativeLayout folderOnlyTopBar;
    private TextView countText;
    /**
     * 整体容器
     */
    private FrameLayout rootLayout;
    private ViewShelfHeadParent headParent;
    private ProgressDialogHelper progressDialog;
    private PlayTrendsView playTrendsView;

    private long animDuration = 250;
    private long shortAnimDuration = 150;

    /**
     * Computed once when the class loads, so the application context must already be available
     * then.
     */
    private static final int smallPadding = Util.dipToPixel2(APP.getAppContext(), 8);
    private static final int PADDING_LARGE = Util.dipToPixel2(APP.getAppContext(), 10);
    private View dragView;
    private View bottomView;
    private TextView titleText;
    private int footerOffset;
    // 编辑栏 height
    private int editBarHeight;
    private int headerOffset;
    private int headerHeight;

    public static boolean sEnabled = true;
    public ShelfMode shelfMode = ShelfMode.Normal;
    private BookItem2 selectedItem = null;
    private ShelfAnimTarget folderItem;
    private String currentBookId;
    private boolean busy = false;
    private boolean adLoaded;
    private boolean isBusy;
    private boolean folderDirty = false;
    private boolean dragActive = false;

    public BookShelfFragment(){
        setPresenter(new BookShelfPresenter(this));
    }

    private static HashSet<PluginRely.IPluginShelfLongClickListener> longClickListeners = new HashSet<>();


    /**
     * Null listeners are ignored. The set is static, so listeners are shared across fragment
     * instances and added only once each.
     */
    public static void addLongClickListener(PluginRely.IPluginShelfLongClickListener l) {
        if (l != null) {
            longClickListeners.add(l);
        }
    }

    /**
     * A one-shot listener: it unregisters itself after the first draw completes.
     */
    private ViewGridBookShelf.IDrawCompleteListener drawCompleteListener = new ViewGridBookShelf.IDrawCompleteListener() {
        @Override
        public void onDrawComplete() {
            shelfGrid.setIdrawCompleteListener(null);
        }
    };

    interface ShelfCallback {
        void onCancel2();
        void onCancel3();
    }

    // 移除刷新结果视图，淡入阅读时长布局后刷新书架
    private Runnable hideRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Only acts while the refresh view is still in the toolbar. dragActive is cleared only
            // after the read-time fade-in ends and the reload has run, so onTopRefresh ignores new
            // pull requests until then.
            if (dragView != null && dragView.getParent() != null) {
                toolbar.removeView(dragView);
                dragView = null;
                if (readTimeLayout != null) {
                    readTimeLayout.setVisibility(View.VISIBLE);
                    Animation animation = new AlphaAnimation(0, 1);
                    animation.setDuration(300);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Handler handler = getHandler();
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        reloadShelf();
                                        dragActive = false;
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    readTimeLayout.startAnimation(animation);
                }
            }
        }
    };

    private ShelfBookListView.ItemSelectListener adapterCallback = new ShelfBookListView.ItemSelectListener() {
        @Override
        public void onSelect(int position, boolean selected) {
            setCoverState(position, selected);
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        boolean isMsgHandled = false;
        switch (msg.what) {
            case 25: {
                scrollToTopRefresh();
                isMsgHandled = true;
                break;
            }
            case 116:
                showUpdateResult(msg);
                isMsgHandled = true;
                break;
            case 121:
            // Each pair of codes gets identical handling. Keep both values when changing a case.
            case 920021: {
                refreshBookState(((DOWNLOAD_INFO) msg.getData().getSerializable("downloadInfo")).filePathName , false);
                isMsgHandled = true;
                break;
            }
            case 122:
            case 920022: {
                onCloudDownloadDone(msg);
                isMsgHandled = true;
                break;
            }
            case 123:
            case 920026: {
                APP.showToast(
                        FILE.getNameNoPostfix((String) msg.obj)
                                + getResources().getString(R.string.download_complete));
                isMsgHandled = true;
                break;
            }
            case 124:
            case 920024: {
                BookShelfManager.getInstance().sortBooks();
                reloadShelf();
                isMsgHandled = true;
                break;
            }
            case 201: {
                showProgress(APP.getString(R.string.tip_bookshelf_removeAll_book), null);
                isMsgHandled = true;
                break;
            }
            case 202: {
                switchShelfMode(ShelfMode.Normal , null, null);
                // Assumes progressDialog was already created by showProgress before this message
                // arrives.
                progressDialog.dismissDialog();
                isMsgHandled = true;
                break;
            }
            case 203: {
                openEditMode();
                isMsgHandled = true;
                break;
            }
            case 204:
            case 3003:
            case 910030: {
                isMsgHandled = true;
                break;
            }
            case 207: {
                refreshShelf();
                progressDialog.dismissDialog();
                isMsgHandled = true;
                break;
            }
            case 208: {
                showProgress((String) msg.obj, null);
                isMsgHandled = true;
                break;
            }
            case 3002: {
                refreshShelf();
                isMsgHandled = true;
                break;
            }
            case 3004: {
                refreshShelf();
                isMsgHandled = true;
                break;
            }
            case 8005: {
                // The folder panel is reloaded only while it is shown. The shelf refresh always
                // follows.
                if (folderLayout != null && folderLayout.isShown()) {
                    loadFolderItems(currentBookId, true);
                }
                refreshShelf();
                isMsgHandled = true;
                break;
            }
            case 10010: {
                if (folderLayout != null && folderLayout.isShown()) {
                    loadFolderItems(currentBookId, true);
                }
                refreshShelf();
                isMsgHandled = true;
                break;
            }
            // Shows the toast and then falls through to the shared refresh below.
            case 920006: {
                APP.showToast(getString(R.string.add_bookshelf_succ));
            }
            // falls through
            case 10110:
            case 10111:
            case 10112:
            {
                refreshShelf();
                isMsgHandled = true;
                break;
            }
            case 70100: {
                recoverHeadScroll();
                isMsgHandled = true;
                break;
            }
            case 920045: {
                closeFolderPanel(true , false);
                isMsgHandled = true;
                break;
            }
            case 1111113:
                SoftUpdateHelper.handleUpdateInfo(this);
                isMsgHandled = true;
                break;
            case 1111115:
                locateNewBook(msg);
                isMsgHandled = true;
                break;
        }
        // The base class only gets messages that no case above handled.
        isMsgHandled = isMsgHandled || super.handleMessage(msg);
        return isMsgHandled;
    }

    private void refreshReadTime() {

        if (readTimeLayout != null) {
            if (PluginRely.isLoginSuccess()) {
                int time = ReadTimeHelper.getInstance().getReadTime();
                // -1 from ReadTimeHelper means the read time is unavailable and is shown as an
                // error. Logged-out users get the login prompt instead.
                if (time == -1) {
                    readTimeLayout.showError();
                    LOG.D("readTimeHelper", "shelf read time: showError");
                } else {
                    readTimeLayout.setReadTimeText(time);
                    LOG.D("readTimeHelper", "shelf read time: " + time + "分钟");
                }
            } else {
                readTimeLayout.showUnLoginError();
                LOG.D("readTimeHelper", "shelf read time: showUnLoginError");
            }
        } else {
            LOG.D("readTimeHelper", "mReadTimeLayout is null  ");
        }
    }

    private void scrollToTopRefresh() {
        refreshShelf();
        hideFolderPanel(true , null);
        // The scroll to the top is delayed 300 ms, after the refresh and the folder panel hide
        // have been started.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                shelfGrid.smoothScrollToPosition(0);
            }
        }, 300);
    }

    private void recoverHeadScroll() {
        int y = headParent.getScrollY();
        // Only a negative scroll (header pulled down) is recovered. Each pass scrolls back by
        // smallPadding and re-posts itself every 10 ms. For example, scrollY -20 with smallPadding
        // 16 px goes to -4, then snaps to 0.
        if (y < 0) {
            if (y >= -smallPadding) {
                headParent.scrollTo(0, 0);
                busy = false;
                headParent.setGuideMode(false);
                // Reaching 0 ends guide mode and records the guide as shown in SPHelper.
                SPHelper.getInstance().setBoolean("guideHeadRecommend", true);
            } else {
                headParent.scrollBy(0, smallPadding);
                // 继续回滚，直到头部复位
                getHandler().sendEmptyMessageDelayed(70100, (long) (10));
            }
        }
    }

    private void openEditMode() {
        // 如果是pdf书籍，且未安装插件
        if (selectedItem.type == 12) {
            if (!PluginManager.isInstall("pluginwebdiff_pdf")) {
                BookShelfLauncher.showPdfPluginTip();
                return;
            }
        }
        // 如果office文档，且插件未安装
        if (selectedItem != null && FileItem.isOffice(selectedItem.type)) {
            if (!PluginFactory.createPlugin("plugin_office").isInstall(0.0, false)) {
                BookShelfLauncher.showOfficePluginTip();
                return;
            }
        }
        launchReader(true);
    }

    private void onCloudDownloadDone(Message msg) {
        if (msg.getData() != null) {
            String bookPath = msg.getData().getString("cloudBookPathTmp");
            if (bookPath != null) {
                Download download = DownloadManager.getInstance().getDownload(bookPath);
                if (download != null) {
                    download.finish();
                }
            }
        }

        // The pending download is finished even when msg.obj is empty. The shelf reload and folder
        // refresh need a non-empty path.
        if (StringUtils.isEmpty((String) msg.obj)) {
            return;
        }
        reloadShelf();
        if (getBanners()) {
            loadFolderItems(currentBookId, true);
        }
    }

    private void showUpdateResult(Message msg) {
        int count = 0;
        // The count stays 0 unless msg.obj is an Integer. Any other payload is treated as "no
        // updates".
        if (msg.obj instanceof Integer) {
            count = (int) msg.obj;
        }
        if (dragView != null && dragView.getParent() != null) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            final int finalCount = count;
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because the refresh view may have been detached while
                            // the fade-out ran. Posted work must then leave the title text alone.
                            if (dragView != null && dragView.getParent() != null) {
                                bottomView.clearAnimation();
                                bottomView.setVisibility(View.GONE);
                                titleText.setVisibility(View.VISIBLE);
                                AnimationSet set = new AnimationSet(false);
                                set.addAnimation(new TranslateAnimation(Util.dipToPixel(getContext(), 60), 0, 0, 0));
                                set.addAnimation(new AlphaAnimation(0, 1));
                                set.setDuration(300);
                                titleText.startAnimation(set);
                                // A positive count is prefixed to the update text, so 3 gives "3"
                                // followed by R.string.count_book_update. Zero or less shows the
                                // no-update text instead.
                                if (finalCount > 0) {
                                    titleText.setText(finalCount + APP.getString(R.string.count_book_update));
                                } else {
                                    titleText.setText(APP.getString(R.string.book_no_update));
                                }
                            }
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            alphaAnimation.setDuration(300);
            bottomView.startAnimation(alphaAnimation);
            // The result text stays up for roughly 1.7 s: the fade-out takes 300 ms, and
            // hideRefreshRunnable runs 2000 ms after it starts.
            getHandler().postDelayed(hideRefreshRunnable, 2000);
        } else {
            if (count > 0) {
                reloadShelf();
            }
        }
    }

    private void locateNewBook(Message msg) {
        folderItem = ((ShelfAnimTarget) msg.obj);
        ensureOpenBookView();
        // Positioning happens only when the shelf is not time-sorted and locateType is 1.
        // Otherwise the open-book view keeps its default start point.
        if (!BookSHUtil.isTimeSort() && folderItem.locateType == 1) {
            if (folderItem.inShelf && shelfGrid != null && shelfGrid.getChildCount() > 0) {
                boolean isSameFolder = false;
                dragPoint = new Point();
                // Every visible child is cast to BookImageView and compared by the bookId of its
                // first item. The loop does not stop early, so the last match sets the start
                // point.
                for (int i = 0; i < shelfGrid.getChildCount(); i++) {
                    BookImageView v = (BookImageView) shelfGrid.getChildAt(i);
                    if (v.bookItems != null && v.bookItems.get(0) != null && folderItem.bookId != null) {
                        if (folderItem.bookId.equals(v.bookItems.get(0).bookId)) {
                            int[] location = getViewLocation(v);
                            dragPoint.x = location[0];
                            dragPoint.y = location[1];
                            openBookView.setFirstPoint(dragPoint);
                            isSameFolder = true;
                        }
                    }
                }
                // 不在可见位置时，从屏幕外的上方或下方开始
                if (!isSameFolder) {
                    // When the book is not visible, the start point comes from its order relative
                    // to the first visible child. If the database returns the new book's id, it
                    // starts below the screen, otherwise above it. An empty result leaves the
                    // start point unset.
                    String bookIDLarge = DBAdapter.getInstance().compareOrderByBookId(folderItem.bookId,
                            ((BookImageView) shelfGrid.getChildAt(0)).bookItems.get(0).bookId);
                    if (!TextUtils.isEmpty(bookIDLarge)) {
                        if (bookIDLarge.equals(folderItem.bookId)) {
                            dragPoint.y = DeviceInfor.DisplayHeight() + BookImageView.COVER_HEIGHT;
                        } else {
                            dragPoint.y = -BookImageView.COVER_HEIGHT;
                        }
                        // x centres the cover horizontally. A 1080 px display with a 200 px cover
                        // gives 440.
                        dragPoint.x = (DeviceInfor.DisplayWidth() - BookImageView.COVER_WIDTH) / 2;
                        openBookView.setFirstPoint(dragPoint);
                    }
                }
            }
        }
    }

    private void onTopRefresh() {
        Map<String, String> data = new ArrayMap<>();
        data.put("page_type", "tab_bar");
        data.put("cli_res_type", "fn_tab");
        data.put("cli_res_id", "0");
        // A refresh starts only when the grid is at the top and no refresh is running. Otherwise
        // the tap just scrolls to the top.
        if (shelfGrid.isOnTop() && !dragActive) {
            // A net type of -1 shows the failure toast and returns before dragActive is set. No
            // click event is logged in that case.
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.reminder_update_fail);
                return;
            }
            dragActive = true;
            // The refresh view is inflated once and reused. It is added to the toolbar only if it
            // is not already attached, and the read-time layout is hidden while it shows.
            if (dragView == null) {
                dragView = View.inflate(getActivity(), R.layout.bookshelf_refresh_layout, null);
                bottomView = dragView.findViewById(R.id.bookshelf_refresh_load_container);
                titleText = (TextView) dragView.findViewById(R.id.bookshelf_refresh_result_text);
            }
            if (dragView.getParent() == null) {
                bottomView.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.GONE);
                readTimeLayout.setVisibility(View.GONE);
                toolbar.addView(dragView);
            }
            // The manual flag is set before checkUpdate so the check runs as a manual one. Its
            // result comes back through showUpdateResult.
            BookUpdateChecker.getInstance().setManual(true);

            BookUpdateChecker.getInstance().checkUpdate();
            data.put("act_type", "refresh");
        } else {
            shelfGrid.smoothScrollToPosition(0);
            data.put("act_type", "top");
        }
        BEvent.clickEvent(data, true, null);
    }

    private int[] getViewLocation(BookImageView v) {

        // A null view yields {0, 0}.
        int[] location = new int[2];
        if (v == null) {
            return location;
        }
        v.getLocationInWindow(location);
        // 状态栏高度
        int statusBarHeight = ((ActivityBase) getActivity()).isTransparentStatusBarAble() ? 0 : Util
                .getStatusBarHeight();
        // Window coordinates are shifted to the cover's top-left corner. The status bar height is
        // subtracted only when the status bar is not transparent, since then the content starts
        // below it.
        location[1] = location[1] + BookImageView.COVER_TOP_OFFSET + BookImageView.COVER_TOP_PADDING - statusBarHeight;
        location[0] = location[0] + BookImageView.COVER_LEFT_PADDING;
        return location;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.time("Fragmetn onCreateView");
        // Selection state is cleared and forced to Normal each time the view is created.
        ShelfSelection.getInstance().clear();
        ShelfSelection.getInstance().setMode(ShelfMode.Normal);
        rootLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams fill = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(fill);

        //容纳banner和书架
        headParent = new ViewShelfHeadParent(getActivity());
        FrameLayout.LayoutParams hpLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        headParent.setLayoutParams(hpLayout);
        headParent.setHeadChangedListener(headScrollListener);
        headParent.init(getActivity());
        rootLayout.addView(headParent, hpLayout);
        initGridView();

        footerOffset = ViewShelfHeadParent.TITLE_BAR_HEIGHT;
        editBarHeight = getResources().getDimensionPixelSize(
                R.dimen.bookshelf_editbar_height);
        headerOffset = getResources().getDimensionPixelSize(R.dimen.sign_layout_height);

        boolean isTransparentStatusBar = getIsImmersive();
        int top = isTransparentStatusBar ? Util.getStatusBarHeight() : 0;

        headLayout = new ViewHeadLayout(getActivity());
        // The head height is HEAD_TOP_HEIGHT + title bar + HEAD_BOTTOM_HEIGHT, plus the status bar
        // only in immersive mode. footerOffset has not yet been increased here.
        FrameLayout.LayoutParams headLayout2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                ViewShelfHeadParent.HEAD_TOP_HEIGHT + footerOffset + ViewShelfHeadParent.HEAD_BOTTOM_HEIGHT + top);
        headLayout.setLayoutParams(headLayout2);
        headLayout.setBannerItemClickListener(mPresenter);
        headLayout.setGetWelfListener(mPresenter);
        canShowBanner();
        headParent.addView(headLayout, headLayout2);
        headParent.setViewHeadLayout(headLayout);
        headParent.setmGridBookShelf(shelfGrid);


        // --------------初始化toolbar----------------

        toolbar = new ZYToolbar(getActivity());

        toolbar.setBackgroundColor(Color.TRANSPARENT);
        toolbar.setNavigationIcon(null);
        toolbar.inflateMenu(R.menu.menu_bookshelf_normal);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                return handleMenuItem(item);
            }
        });

        menuItem = toolbar.getMenu().findItem(R.id.actionbar_bookshelf_search);

        int size  = getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long);
        int spac = getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad);
        int with = getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf);
        playTrendsView = new PlayTrendsView(getActivity());
        playTrendsView.setViewCustom(size, spac, with);
        playTrendsView.setApplyTheme(false);
        playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        playTrendsView.setPadding(PADDING_LARGE,PADDING_LARGE,PADDING_LARGE,PADDING_LARGE);
        toolbar.addActionView(playTrendsView);

        PlayTrendsBinder.bind(playTrendsView);


        // Increasing footerOffset after the head is sized makes the toolbar title bar plus status
        // bar tall. The top padding grows by the same amount, and the right padding is reset to
        // 20dp.
        if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
            // 沉浸式状态改变Toolbar位置
            footerOffset += Util.getStatusBarHeight();
            toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop()
                    + Util.getStatusBarHeight(), Util.dipToPixel2(20), toolbar.getPaddingBottom());
        }

        readTimeLayout = new ReadTimeLayout(getActivity());
        Toolbar.LayoutParams toolbarParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.WRAP_CONTENT);
        toolbarParams.leftMargin = Util.dipToPixel2(20);
        toolbar.addTitleView(readTimeLayout, toolbarParams);

        // Needs readTimeLayout to exist, so it must follow its creation.
        refreshReadTime();

        FrameLayout.LayoutParams toolbarLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                footerOffset);

        rootLayout.addView(toolbar, toolbarLayout);
        refreshShelfDecoration();
        registerForContextMenu(shelfGrid);
        refreshFolderIfDirty();
        ShelfStatus.setActive(true);

        // Normal mode scrolls to the first book and starts the header guide. Any other mode just
        // resets the header scroll.
        if (shelfMode == ShelfMode.Normal) {
            shelfGrid.smoothScrollToPosition(0);
            headParent.setGuideMode(true);
            headParent.startGuide();
        } else {
            headParent.scrollTo(0, 0);
        }
        adLoaded = GuideHelper.hasShown("guide10");

        initScrollListener();

        registerThemeViews();

        ensureAdProxy();
        LOG.time("Fragmetn onCreateView End");
        return rootLayout;
    }

    private void initGridView() {
        FrameLayout.LayoutParams fill = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        shelfGrid = new ViewGridBookShelf(getActivity());
        shelfGrid.setLayoutParams(fill);
        shelfGrid.setCacheColorHint(0);
        shelfGrid.setClipChildren(false);
        shelfGrid.setClipToPadding(false);
        shelfGrid.setColumnWidth(IreaderApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_item_with));
        shelfGrid.setFadingEdgeLength(0);
        shelfGrid.setHorizontalSpacing(IreaderApplication.getInstance().getResources()
                .getDimensionPixelOffset(R.dimen.bookshelf_gridview_item_horizontalSpacing));
        shelfGrid.setSelector(R.color.transparent);
        // With AUTO_FIT and STRETCH_COLUMN_WIDTH, the number of columns follows the grid width
        // divided by the item width. Extra space widens the columns.
        shelfGrid.setNumColumns(GridView.AUTO_FIT);
        shelfGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        shelfGrid.setFastScrollEnabled(false);
        shelfGrid.setOverScrollMode(View.OVER_SCROLL_NEVER);
        shelfGrid.setBookShelfFragment(this);
        shelfGrid.setIdrawCompleteListener(drawCompleteListener);
        shelfGrid.setOnBookItemClickListener(itemClickListener);
        shelfGrid.setmILongClickListener(longPressListener);
        shelfGrid.setScrollingCacheEnabled(false);
        shelfGrid.setVerticalScrollBarEnabled(false);
        shelfGrid.setHorizontalScrollBarEnabled(false);
        shelfGrid.setHeadParent(headParent);
        shelfAdapter = new ShelfAdapter(getActivity());
        shelfGrid.setAdapter(shelfAdapter);
        // Grid notifications trigger an adapter refresh with true.
        shelfGrid.setiNotifyListener(new NotifyListener() {
            @Override
            public void onNotify() {
                refreshAdapter(true);
            }
        });
        // The grid is added to headParent before the head layout, so the head layout is drawn on
        // top of it.
        headParent.addView(shelfGrid, fill);
    }
}
