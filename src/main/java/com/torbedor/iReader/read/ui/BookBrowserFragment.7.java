package com.torbedor.iReader.read.ui;
import app.adapter.AdController;
import android.content.BroadcastReceiver;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.EntranceRouter;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorHelper;
import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.adThird.GDTActionHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideView;
import com.torbedor.iReader.idea.ActionPanel;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.PluginItem;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.EpubBook;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.thirdplatform.push.PushHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.iReader.voice.entity.BookBrowserAudioBean;
import com.torbedor.iReader.voice.entity.Relation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import privilege.PrivilegeManager;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIEventCallback, JNITokenLoader,
        GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

    public boolean isAutoScroll;
    public static boolean sNightMode;
    public String bookPath;
    public ReadBook book;
    public BookView bookView;
    public ConfigChanger configChanger;
    public LayoutCore layoutCore;
    private AbsWindow brightnessWindow;
    private GestureDetector gestureDetector;
    private Rect visibleRect;
    private HighLighter highLighter;
    private ViewHighLight highLightView;
    private ReadMenu_Bar readMenuBar;
    private String bookId;
    private String bookFileName;
    private DictPlugin pluginHelper;
    private Activity_BookBrowser_TXT txtActivity;
    private long mStartTime;
    private int downloadRetryCount;
    private boolean bookOpened;
    private IdeaManager ideaManager;
    /**
     * -1 means no current idea. Ideas are then loaded from index 0.
     */
    private int currentIdeaId = -1;
    private boolean isPaused;
    private ActionPanel ideaDialog;
    private boolean isFullscreen;
    private boolean pushTipEnabled = true;
    private boolean menuOpenPending = false;
    private boolean isReadyToShow;
    private boolean speechReleased;
    private boolean audioExposed;
    private boolean addedToShelf;
    public static boolean isDebugMode;
    private KeyHandler bookPresenterHelper;
    private BookBrowserHelper browserHelper;
    private boolean isNightTheme, pushTipIgnored;
    private GuideView guideHelper;
    private Relation relation;
    private NightShadowBookBrowserFrameLayout nightShadowLayout;
    private SystemBarTintManager tintManager;
    private BookBrowserAudioBean audioBean;
    public static final String DICT_FILE_NAME = "dict.utf8.xdb";
    private AdController configListener;
    private IdeaListRefresher ideaCallback;
    private IAdView adView2;
    private BroadcastReceiver receiver;
    private InsertPageAdContainerFrameLayout insertAdContainer;
    private LayoutInflater layoutInflater;
    private int[] insetPadding = {0, 0, 0, 0};
    boolean isFirstPage = false;

    /**
     * The fragment is held weakly, so the idea manager's listener does not keep a closed reader
     * alive. Each callback checks the reference and layoutCore before using them.
     */
    private static class IdeaListRefresher implements IdeaManager.IdeaChangeListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaListRefresher(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onIdeaListChanged(boolean bIsAdd, ArrayList<Integer> indexList) {
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null) {
                return;
            }

            // Only a change list that contains the current idea id triggers work. The config
            // change is applied to layoutCore first, then the ideas are refreshed.
            if (indexList.contains(fragmentRef.get().currentIdeaId)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().refreshIdeas();
            }
        }
    }

    class ExtraKeys {
        static final String KEY_CALLBACK = "callback";
        static final String KEY_DATA = "data";
        static final String KEY_BEFORE_CLOSE = "before_close";
        static final String KEY_LOCATION = "location";
    }

    /**
     * Returns at once when no book is open or a guide is showing. Otherwise this acts as a toggle:
     * an open menu is only closed, and a closed one is rebuilt as a new ReadMenu_Bar after a short
     * delay.
     */
    public void openMenu() {
        if (layoutCore == null || !layoutCore.isBookOpened()) {
            return;
        }
        if (guideHelper != null && guideHelper.isShowing()) {
            return;
        }

        //延迟引导
        nightShadowLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (book == null || book.getBookItem() == null || book.getBookItem().mBookID == 0) {
                    return;
                }
                if (!layoutCore.isCurtPageSupportWriteIdea()) {
                    return;
                }
                if (!GuideHelper.needShow("guide_idea_menu_bottom", 1001)) {
                    return;
                }
                if (guideHelper == null) {
                    guideHelper = new GuideView();
                }
                guideHelper.show(getActivity(), nightShadowLayout, "guide_idea_menu_bottom");
            }
        }, 200);


        releaseSpeech();
        if (mControl.canCloseMenu()) {
            mControl.dissmiss(900000000);
            return;
        }
        // When the menu cannot open, the only way on is when window 900000004 is showing. That
        // window is dismissed and the menu opens in its place.
        if (!mControl.canOpenMenu()) {
            if (!mControl.isShowing(900000004)) {
                return;
            }

            mControl.dissmiss(900000004);
        }

        SystemBarUtil.openNavigationBar(getActivity());
        // Immersive mode is read before the post, so the delayed runnable uses the value from the
        // moment of the tap. The delay is 100 ms when immersive and 0 otherwise.
        final boolean immersive = isImmersive2();
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The same close and open checks run again inside the runnable, because the menu
                // state can change during the delay.
                if (mControl.canCloseMenu()) {
                    mControl.dissmiss(900000000);
                    return;
                }
                if (!mControl.canOpenMenu()) {

                    if (!mControl.isShowing(900000004)) {
                        return;
                    }
                    mControl.dissmiss(900000004);
                }

                int maxPage, minPage, currPage;
                maxPage = 0;
                minPage = 0;
                currPage = 0;
                boolean isPackOrder = false;

                if (book instanceof EpubBook) {
                    isPackOrder = ((EpubBook) book).isPackOrder();
                }

                // The old bar's max, min and current progress carry over to the new bar. With no
                // old bar, all three stay 0.
                if (readMenuBar != null) {
                    maxPage = readMenuBar.mMaxValue;
                    minPage = readMenuBar.mMinValue;
                    currPage = readMenuBar.mCurProgress;
                }

                // A new bar is built on every open. book and its book item must be non-null at
                // this point, because this code reads mBookID directly.
                readMenuBar = new ReadMenu_Bar(getActivity(), book.getBookItem().mBookID, layoutCore.isCurtPageSupportWriteIdea(), isPackOrder);
                readMenuBar.setBookVip(getBookName());
                readMenuBar.setProgress(maxPage, minPage, currPage);
                readMenuBar.isImmersive = immersive;
                readMenuBar.setAddBkVisible(!addedToShelf && canAddToShelf());
                readMenuBar.setRelationTingVisible(isAudioBarReady());
                // Night mode is taken from the theme name, so any theme whose name starts with
                // "theme_bg_yejian" counts as night.
                isNightTheme = ConfigMgr.getInstance().getReadConfig().mUseTheme
                        .startsWith("theme_bg_yejian");
                readMenuBar.setNightCheck(isNightTheme);
                readMenuBar.setListenerBright(new ListenerBright() {
                    @Override
                    public void onChangeBright(float bright) {
                    }

                    @Override
                    public void onSwitchNight(boolean isNight) {
                        configChanger.enableNightMode(isNight, book.isEpub());
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("tg", isNight ? "1" : "0");
                        BEvent.event("bkmu0701", map);
                    }

                    @Override
                    public void onSwitchSys(boolean isSys) {
                        configChanger.enableAutoBrightness(isSys);
                        // The branch follows the stored auto-brightness flag, not the isSys
                        // argument, and sends the same event with "1" or "0".
                        if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness) {
                            txtActivity.setBrightnessToSystem();
                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("tg", "1");
                            BEvent.event("bkmu0703", map);
                        } else {
                            txtActivity.setBrightnessToConfig();
                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("tg", "0");
                            BEvent.event("bkmu0703", map);
                        }
                    }

                });
                readMenuBar.setMenuOpenCloseListener(new ReadMenu_Bar.MenuOpenCloseListener() {
                    @Override
                    public void menuOpen(int id) {
                        // The pending flag is cleared on the first open callback, whatever the
                        // window id.
                        if (menuOpenPending) {
                            menuOpenPending = false;
                        }
                    }

                    @Override
                    public void menuClose(int id) {
                    }
                });
                setupMenuWindow(readMenuBar);
                LOG.I("LOG", "----- mEnableShowSysBar:" + ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar);
                // When the reader hides the system bars, they are shown while the menu is open and
                // hidden again in onClosed. The bar padding is the fixed menu head height, or the
                // status bar height in multi-window mode.
                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    SystemBarUtil.setSystemBarEnabled(tintManager, true);
                    txtActivity.showSystemStatusBar();
                    // 以下是多窗口模式
                    if (!APP.isInMultiWindowMode) {
                        readMenuBar.setBarPadding(IMenu.MENU_HEAD_HEI);
                    } else {
                        readMenuBar.setBarPadding(getStatusBarHeight(getActivity()));
                    }
                }
                readMenuBar.setMenus(IMenu.initReadMenu());
                // The page text is captured when the menu opens. The idea panel uses this copy,
                // not the page that is current when the button is clicked.
                final String pageContent = layoutCore.getPageContent();
                readMenuBar.setIdeaOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (layoutCore.isHtmlFeePageCur()) {
                            APP.showToast(R.string.book_pre_read_idea);
                            return;
                        }
                        // The bundle marks the idea as tied to a book only when the book id is
                        // positive.
                        final Bundle b =
                                ActionPanel.createBundle(pageContent, "", ConfigMgr.getInstance()
                                        .getReadConfig().mEnableSendIdeaOnlyForself, book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0);
                        saveIdeaBundle(b);
                        ideaDialog = new ActionPanel(getActivity(), new ActionPanel.IdeaEditListener() {

                            @Override
                            public void onIdeaEdit(String ideaContent, String embededIdeaContent, boolean isPrivate) {
                                // The panel window is dismissed and the content stored before the
                                // empty check. An empty edit therefore still updates the stored
                                // content, but it adds no idea.
                                BookBrowserFragment.this.mControl.dissmiss(900000002);
                                setIdeaContent(ideaContent, embededIdeaContent, isPrivate);
                                if (TextUtils.isEmpty(ideaContent)) {
                                    return;
                                }
                                addIdea(ideaContent, embededIdeaContent, isPrivate);
                            }

                        }, b);
                        ideaDialog.show();
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("way", "0");
                        BEvent.event("bkmu_idea", map);
                        if (mControl.canCloseMenu()) {
                            mControl.dissmiss(900000000);
                        }
                    }
                });

                readMenuBar.setListenerWindowStatus(new ListenerWindowStatus() {
                    @Override
                    public void onClosed(int id) {
                        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                            SystemBarUtil.setSystemBarEnabled(tintManager, false);
                            txtActivity.hideSystemStatusBar();
                        }
                        // The navigation bar is left alone if window 900000001 is showing, or if
                        // the activity is gone or finishing.
                        if (mControl.isShowing(900000001) || getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        SystemBarUtil.closeNavigationBar(getActivity());
                    }

                    @Override
                    public void onOpened(int id) {
                    }
                });

                readMenuBar.setListenerMenuBar(new ListenerMenuBar() {
                    @Override
                    public void onMenuBar(int resId, int id, int index, int listId) {
                        switch (id) {
                            case 6:
                                mControl.dissmiss(resId);
                                mPresenter.showBookDetail();
                                break;
                            case 18: {
                                addedToShelf = true;
                                GDTActionHelper.onAddBookshelf();
                                APP.showToast(APP.getString(R.string.toast_add_bookshelf_success));
                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("page_type", "reading");
                                map.put("page_key", String.valueOf(book.getBookItem().mBookID));
                                map.put("cli_res_type", "fn_join_bookshelf");
                                PluginRely.clickEvent(map, true, null);
                            }
                            break;
                            case 1:
                                BEvent.event("bkmu01");
                                mControl.dissmiss(resId);
                                // The menu is dismissed first, and the fragment finishes 100 ms
                                // later.
                                getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        BookBrowserFragment.this.finish();
                                    }
                                }, 100);
                                break;
                            case 2:
                                BEvent.event("bkmu02");
                                showSearchWindow();
                                break;
                            case 3:
                                if (layoutCore.isHtmlFeePageCur()) {
                                    APP.showToast(R.string.book_pre_read_book_mark);
                                    return;
                                }
                                BEvent.event("bkmu03");
                                TaskMgr.getInstance().addFeatureTask(7);
                                // A bookmark at the current position is added only if none exists
                                // there. An existing mark and a failed add show the same failure
                                // toast.
                                if (book.hasBookMark(null, 0, 0)) {
                                    APP.showToast(getResources().getString(
                                            R.string.toast_read_add_mark_fail));
                                } else if (book.addBookMark(null, 0, 0)) {
                                    if (highLighter != null) {
                                        highLighter.setBookMarks(book.getBookMarks());
                                    }
                                    // The page is redrawn unless the effect mode is 3 in
                                    // single-page layout.
                                    if (layoutCore.getcurrentEffectMode() != 3 || layoutCore.isTwoPage()) {
                                        layoutCore.onRefreshPage(false);
                                    }
                                } else {
                                    APP.showToast(getResources().getString(
                                            R.string.toast_read_add_mark_fail));
                                }
                                SystemBarUtil.closeNavigationBar(getActivity());
                                break;
                            case 4:
                                break;
                            case 8:
                                if (book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0) {
                                    // Opening the circle page resets that book's recent count,
                                    // stored under "circle_recent_count" plus the book id. This is
                                    // done only for a positive id.
                                    SPHelper.getInstance().setInt("circle_recent_count" + book.getBookItem().mBookID, 0);
                                }
                                openBbsPage();
                                break;
                            case 9:
                                // The menu closes before the TTS check, so a toast for a book
                                // without TTS appears with the menu already gone.
                                if (isOverlayShowing(false)) {
                                    mControl.dissmiss(resId);
                                } else {
                                    readMenuBar.closeWithoutAnimation();
                                }
                                if (book == null || !book.canTts()) {
                                    APP.showToast(R.string.book_forbiden_tts);
                                    return;
                                }
                                // TTS starts, or the read type dialog shows, only when
                                // isOrientationLockable is true. The statistics call runs in every
                                // case, and any Throwable it raises is ignored.
                                boolean isOrientation = isOrientationLockable();
                                if (isOrientation) {
                                    if (isFeatureDisabled()) {
                                        showReadTypeDialog();
                                    } else {
                                        startTts();
                                    }
                                }
                                try {
                                    BehaviorHelper.onTtsClick(book.getBookItem().mName, bookId, isOrientation);
                                } catch (Throwable e) {
                                    // statistics only; failures are ignored
                                }
                                break;
                            case 10:
                                BEvent.event("check_issues");
                                dismissWindow(resId);
                                break;
                            case 11:
                                SystemBarUtil.closeNavigationBar(getActivity());
                                break;
                            case 12:
                                ArrayMap<String, String> params = new ArrayMap<>();
                                params.put("pos", String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
                                params.put("bid", String.valueOf(book.getBookItem().mBookID));
                                // The chapter index is sent 1-based: chapter index 0 is sent as
                                // "1".
                                params.put("cid", String.valueOf((layoutCore.getChapIndexCur() + 1)));
                                params.put("type", "book");
                                BEvent.event("bkReward", params);
                                String url = URL.URL_BOOK_REWARD + book.getBookItem().mBookID + "&pk=client_reReward&type=book";
                                EntranceRouter.openUrl(getActivity(), url, false, false);
                                break;
                            case 14: {
                                SPHelper.getInstance().setIdeaSwitch(false);
                                refreshIdeas();

                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("tg", "0");
                                BEvent.event("bkmu_hide", map);
                            }
                            break;
                            case 15: {
                                SPHelper.getInstance().setIdeaSwitch(true);
                                // Ideas are loaded starting at currentIdeaId + 1. With the initial
                                // id of -1, that is 0.
                                ideaManager.loadIdeas(currentIdeaId + 1, ideaCallback);
                                refreshIdeas();

                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("tg", "1");
                                BEvent.event("bkmu_hide", map);
                            }
                            break;
                            case 16:
                                BEvent.event("bkmu03");
                                TaskMgr.getInstance().addFeatureTask(7);

                                ArrayList<BookMark> removeList = new ArrayList<BookMark>();
                                // Bookmarks on the current page are collected first and deleted
                                // after the loop, so the highlighter's list is not changed while
                                // it is being iterated.
                                for (BookMark bookmark : highLighter.getBookMarks()) {
                                    // 当前页包含书签
                                    if (layoutCore.isPositionInCurPage(bookmark.mPositon)) {
                                        removeList.add(bookmark);
                                    }
                                }

                                if (removeList.size() > 0) {
                                    // On a successful delete, the highlighter list is trimmed in
                                    // place and the removed marks are cached. On failure, the list
                                    // is reloaded from the book so both sides match again.
                                    if (book.deleteBookMarks(removeList)) {
                                        highLighter.getBookMarks().removeAll(removeList);
                                        saveBookmarkCache(removeList);
                                    } else {
                                        highLighter.setBookMarks(book.getBookMarks());
                                    }
                                    if (layoutCore.getcurrentEffectMode() != 3 || layoutCore.isTwoPage()) {
                                        layoutCore.onRefreshPage(false);
                                    }

                                }
                                SystemBarUtil.closeNavigationBar(getActivity());
                                break;
                            case 21:
                                // Toggling update notices needs a login first. Then push must be
                                // enabled, unless the push tip was ignored before.
                                if (!PluginRely.isLoginSuccess()) {
                                    PluginRely.login(getActivity());
                                    return;
                                }
                                if (!PushHelper.isPushEnabled() && !pushTipIgnored) {
                                    showPushPermissionDialog();
                                    return;
                                }
                                toggleUpdateNotify();
                                break;
                            case 22:
                                openReportPage();
                                break;
                            case 23:
                                mControl.dissmiss(resId);
                                mPresenter.shareApp();
                                break;
                            case 24:
                                mControl.dissmiss(resId);
                                // With no overlay showing, the privilege page opens. Otherwise
                                // chapters are downloaded.
                                if (!isOverlayShowing(false)) {
                                    PrivilegeManager.getInstance().openPrivilegePage(0, false);
                                } else {
                                    downloadChapters();
                                }
                                break;
                            case 38:
                                mControl.dissmiss(resId);
                                openSendGiftPage();
                                break;
                            case 39:
                                mControl.dissmiss(resId);
                                if (audioBean != null) {
                                    openAudioClubPage(audioBean);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                });

                readMenuBar.setIWindowMenu(new IWindowMenu() {
                    @Override
                    public void onClickItem(MenuItem menu, View v) {
                        if (menu == null) {
                            return;
                        }

                        switch (menu.mId) {
                            case 1:
                                BEvent.event("bkmu12");
                                showProgressWindow();
                                break;
                            case 3: {
                                if (book != null && book.getBookItem() != null) {
                                    BehaviorHelper.onButtonClick("reading", book.getBookItem().mName, bookId,
                                            "light", "亮度", "button_bar", "底部按钮栏", null);
                                }
                                showBrightnessWindow();
                            }
                            break;
                            case 5:
                                SystemBarUtil.closeNavigationBar(getActivity());
                                getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        BEvent.event("bkmu_catalog");
                                        showCatalogWindow(false);
                                    }
                                }, 200);
                                break;
                            case 6:
                                openReaderSetting();
                                break;
                            case 7:
                                showFontWindow();
                                break;
                            case 9:
                                switchScreenDirection();
                                break;
                            case 14:
                                toggleNightMode();
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onLongClickItem(MenuItem item, View v) {

                    }
                });
                readMenuBar.setIRedPointListener(new WindowMenu_Bar.IRedPointListener() {
                    @Override
                    public void onViewShow(int menuId, View redDot) {
                        switch (menuId) {
                            // 红点：在线听
                            case 9: {
                                String downloadPath = FileDownloadConfig.getDownloadFullPath("plugin_tts");
                                FileDownload task = FileDownloadManager.getInstance().getTask(downloadPath);
                                float local = SPHelperTemp.getInstance().getFloat("tts_plug_version", 0);
                                PluginItem torbedorPlugin = new PluginItem("plugin_tts");
                                double newest = PluginUtil.getPluginNewestVersion("plugin_tts");
                                // The TTS red dot needs all three: a download task for the plugin,
                                // a stored version below the newest, and the plugin item reporting
                                // an update to that newest version.
                                if (task != null && local < newest && torbedorPlugin.hasUpdate(newest)) {
                                    redDot.setVisibility(View.VISIBLE);
                                } else {
                                    redDot.setVisibility(View.GONE);
                                }
                            }
                            break;
                            // 红点：摘记
                            case 4:
                                // The notes red dot shows only while this book's counter is above
                                // zero.
                                if (RedPointCounter.getCount(getBookIdNumber()) > 0) {
                                    redDot.setVisibility(View.VISIBLE);
                                } else {
                                    redDot.setVisibility(View.GONE);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

                readMenuBar.setAudioShowClickListener(new PlayTrendsView.AudioShowListener() {
                    @Override
                    public void onShow() {
                        // The audio exposure event is sent at most once per fragment instance.
                        // Clicks are logged every time.
                        if (!audioExposed) {
                            ArrayMap<String, String> params = new ArrayMap<>();
                            params.put("page_type", "reading");
                            params.put("page_key", getBookId3());
                            params.put("cli_res_type", "expose");
                            params.put("block_type", "fn_play");
                            BEvent.showEvent(params, true, null);
                            audioExposed = true;
                        }
                    }

                    @Override
                    public void onClick() {
                        ArrayMap<String, String> params = new ArrayMap<>();
                        params.put("page_type", "reading");
                        params.put("page_key", getBookId3());
                        params.put("cli_res_type", "fn_play");
                        BEvent.clickEvent(params, true, null);
                    }
                });

                // The menu is shown under id 900000000, the same id that is dismissed wherever the
                // menu is closed.
                mControl.show(900000000, readMenuBar);
                readMenuBar.isMagazine(book.getBookItem().mResourceType == 1);

                // The pack order entry is shown for book types 10 and 24.
                if (book.getBookItem().mType == 10 ||
                        book.getBookItem().mType == 24) {
                    readMenuBar.VISIBLEPackOrder();
                }

                // The cache entry is hidden when getBookId2 returns false.
                if (!getBookId2()) {
                    readMenuBar.setCacheGone();
                }
                //延迟引导
                nightShadowLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (book == null || book.getBookItem() == null || book.getBookItem().mBookID == 0) {
                            return;
                        }
                        // The gift guide is skipped if its flag is already set, if the book is not
                        // pack order, or if a bar exists but its gift is not shown.
                        if (SPHelperTemp.getInstance().getBoolean("guide_send_gift", false)) {
                            return;
                        }
                        boolean isPackOrder = false;
                        if (book instanceof EpubBook) {
                            isPackOrder = ((EpubBook) book).isPackOrder();
                        }
                        if (!isPackOrder) {
                            return;
                        }
                        if (readMenuBar != null && !readMenuBar.isGiftShown()) {
                            return;
                        }
                        if (guideHelper == null) {
                            guideHelper = new GuideView();
                        }
                        guideHelper.show(getActivity(), nightShadowLayout, "guide_send_gift");
                    }
                }, 200);
            }
        }, immersive ? 100 : 0);

    }

    /**
     * ButtonBrightnessHelper finds WindowManager.LayoutParams.buttonBrightness by reflection and
     * caches the Field. Only a successful lookup is cached, so after a failure every later call
     * tries the lookup again.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField != null) {
                return true;
            }

            try {
                Class<?> attribute_class = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = attribute_class.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Does nothing until isButtonBrightnessSupported has found the field. Reflection errors
         * are printed and the LayoutParams are left as they were.
         */
        static void setButtonBrightness(WindowManager.LayoutParams lp, float brightness) {
            if (buttonBrightnessField == null) {
                return;
            }

            try {
                buttonBrightnessField.setFloat(lp, brightness);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    class CancelFinishListener implements APP.CancelCallback {
        @Override
        public void onCancel(Object obj) {
            // On cancel, the book is closed with result 2 before the activity finishes.
            closeBookWithResult(2);
            getActivity().finish();
        }
    }

    class ReadKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // While any window is showing, volume keys return false and are left to the system.
            // All other keys go to layoutCore.
            if (mControl.hasShowWindow()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                    default:
                        break;
                }
            }

            // The Android key code and action are converted to layoutCore's codes before dispatch.
            int key = Util.getJNIKeyEventCode(event);
            int action = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(key, action);
        }
    }

}
