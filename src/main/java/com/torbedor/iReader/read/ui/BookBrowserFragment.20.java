package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;
import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowGravity;
import com.torbedor.iReader.ui.window.WindowReadQuick;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Book.CatalogBook;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.cloud3.vo.CloudReadProgress;
import com.torbedor.iReader.cloud3.vo.CloudBookmarkCallback;
import com.torbedor.iReader.core.ebk3.ChapterDownloadManager;
import com.torbedor.iReader.idea.ActionPanel;
import com.torbedor.iReader.plugin.dync.DyncPlugin;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.task.BookTaskManager;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowHelper;
import stats.DeviceStatsReporter;
import app.adapter.AdController;
import tracker.BookTracker;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver
                , ReadUiCallback {
    public static boolean isDebugMode;
    public static boolean sNightMode;
    public final static String DICT_DIR = "dict";

    public ReadBook book;
    private String bookId;
    public String bookPath;
    public LayoutCore layoutCore;
    public BookView bookView;
    public boolean isActive;
    private BookTaskManager readTask;
    private DictPlugin pluginHelper;

    private Searcher searcher;
    private boolean bookOpened;

    private Relation relation;
    private JNIDividePageCallback dividePageCallback;
    private int downloadRetryCount;

    private ActionPanel ideaDialog;

    private boolean isPaused;
    private boolean isAutoScroll;
    private Activity_BookBrowser_TXT txtActivity;

    private MenuHandler lifecycleHelper;
    private KeyHandler bookPresenterHelper;
    private ImagePreviewWindow imageViewer;
    private View rootView;
    private long drmStartTime;
    // TTS语音控制器
    private TtsController ttsController;
    // 云书签
    private CloudReadProgress cloudBook;
    private boolean tipShown;
    private boolean cloudProgressHandled;
    private boolean isBatchOrderPending;
    private boolean needRefresh;
    private boolean layoutPending;
    private boolean isFinishedFlag;

    private AdController configListener;

    private HighLighter highLighter;

    private ViewHighLight highLightView;
    private int chapterIndexCache = -1;
    private int smallPadding = Util.dipToPixel2(6);

    class ExtraKeys {
        static final String KEY_CALLBACK = "callback";
        static final String KEY_DATA = "data";
        static final String KEY_BEFORE_CLOSE = "before_close";

        static final String KEY_LOCATION = "location";
    }

    private float brightness ;
    /**
     * Looks up the buttonBrightness field of WindowManager.LayoutParams by reflection and caches
     * it in a static, so every instance shares one lookup.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        static boolean isButtonBrightnessSupported()
        {
            // A cached field means a later call skips reflection. A failed lookup is not cached,
            // so each call after a failure tries again.
            if (null != buttonBrightnessField) return true;

            try
            {
                Class<?> clz = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = clz.getField("buttonBrightness");
                return true;
            }
            catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            return false;
        }

        static void setButtonBrightness(WindowManager.LayoutParams params, float value) {
            // This does nothing unless isButtonBrightnessSupported has already succeeded once, so
            // callers must check support first.
            if (null == buttonBrightnessField) return;

            try
            {
                // Errors from setFloat are printed and swallowed, leaving the params unchanged.
                buttonBrightnessField.setFloat(params, value);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }


    class ChapterDownloadCancelListener implements APP.CancelCallback
    {
        @Override
        public void onCancel(Object key) {
            ChapterDownloadManager.getInstance().cancelDownload((String) key);
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    // 提示下载缺失字体，每天最多提示一次
    private void showMissingFontTip(String[] lostFonts) {
        if (lostFonts == null) {
            return;
        }
        // The tip is skipped while any of these three helpers is set.
        if (imageViewer != null || bookPresenterHelper != null || lifecycleHelper != null) {
            return;
        }

        // The stored value is the last date the tip was shown, defaulting to 0 when never shown.
        int today = SPHelperTemp.getInstance().getInt("showLostFonts", 0);
        if (Util.isToday(today))
            // 如果显示过则不再显示
            return;
        boolean isHaveLoseFont = false;
        // A null array returns earlier. An array holding only empty or null names stores no date
        // and shows nothing.
        for (int i = 0; i < lostFonts.length; i++) {
            if (!TextUtils.isEmpty(lostFonts[i])) {
                isHaveLoseFont = true;
                break;
            }
        }

        if (!isHaveLoseFont || mControl.hasShowWindow())
            return;

        // The date is stored before showing, so dismissing or clicking the tip cannot bring it
        // back the same day. Nothing is stored when another window is already showing.
        SPHelperTemp.getInstance().setInt("showLostFonts", Util.getCurrDate());
        final WindowGravity control = new WindowGravity(getActivity().getApplicationContext());
        View view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.read_fonts_download, null);
        control.setBodyView(view);
        control.setBodyGravity(Gravity.BOTTOM);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses with the same id the tip is shown under below. The two must match.
                mControl.dissmiss(900000004);
                // The font plugin is started 300 ms after the dismiss, not in the same click.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Plugin.startFont(getActivity(), null, 18);
                    }
                }, 300);
            }
        });

        control.setButtomBackground(R.drawable.bg_bar_buttom);
        mControl.show(900000004, control);
    }

    private void showSearchWindow() {
        // Without a searcher no search window is opened.
        if (searcher == null) {
            return;
        }

        final WindowReadSearch searchWindow = new WindowReadSearch(getActivity(), searcher);
        searchWindow.isImmersive = isImmersive2();
        searchWindow.mIsScreenPortrait = (txtActivity != null && APP.isScreenPortrait);
        searchWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onClosed(int id) {
                if (id == searchWindow.getId()) {
                    try {
                        if (searcher != null) {
                            searcher.exit();
                        }
                        searchWindow.hideInput();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                SystemBarUtil.closeNavigationBar(getActivity());

                // The read task resumes on every close, whatever id is reported, and onOpened
                // pauses it the same way.
                readTask.resume();
            }

            @Override
            public void onOpened(int id) {
                readTask.pause();
            }

        });
        mControl.show(800000000, searchWindow);
        // Padding is applied after show, using the navigation bar height only in immersive mode.
        searchWindow.setContentPadding(searchWindow.isImmersive ? DeviceInfor.getNavigationBarHeight(getActivity()) : 0);
        searchWindow.loadSearchRecord();
        searchWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 点击搜索列表时先关闭软键盘
                searchWindow.hideInput();
                SystemBarUtil.closeNavigationBar(getActivity());
                // Searching stops and the window is dismissed before the tapped item is read from
                // the adapter.
                if (searcher != null) {
                    searcher.exit();
                }
                mControl.dissmiss(searchWindow.getId());
                SearchItem item = (SearchItem) searchWindow.mSearchBaseAdapter.getItem(position);
                if (item != null) {
                    searcher.setSelectPosition(position);
                    // Search highlighting is entered before the jump and stays on until the quick
                    // search window closes.
                    layoutCore.enterSearchHighlight(searcher.getSearchKeywords());
                    book.jumpToPosition(item.mSearchPositionS);
                    showQuickSearchWindow();
                }
            }
        });
    }

    private void showQuickSearchWindow() {
        final WindowReadQuick quickWindow = new WindowReadQuick(getActivity().getApplicationContext());
        quickWindow.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onClosed(int id) {
                // Closing the quick window clears search highlighting and refreshes ideas.
                if (quickWindow.getId() == id) {
                    layoutCore.exitSearchHighlight();
                    refreshIdeas();
                }
            }

            @Override
            public void onOpened(int id) {

            }
        });
        quickWindow.setSearchRectListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null view closes the window.
                if (v == null) {
                    quickWindow.close();
                    return;
                }
                final int id = v.getId();
                if (R.id.search_quick == id) {
                    // Closing first runs onClosed, so highlighting is cleared before the full
                    // search window reopens.
                    quickWindow.close();
                    showSearchWindow();
                } else if (R.id.search_next == id && searcher != null) {
                    searcher.gotoNextPage();
                } else if (R.id.search_prev == id && searcher != null) {
                    searcher.gotoPrevPage();
                }
            }
        });

        mControl.show(900000002, quickWindow);

        // Posted rather than called directly, so the navigation bar is closed on a later message
        // after show returns.
        getHandler().post(new Runnable() {
            public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Requires txtActivity to be set. Only one branch runs: outside multi-window, speech is
        // paused and open popups are left as they are.
        if (!txtActivity.isInMultiWindow())
        {
            pauseSpeech();
        }
        else if (bookPresenterHelper != null && bookPresenterHelper.isShowing())
        {
            bookPresenterHelper.dismiss();
        }
        else if (imageViewer != null && imageViewer.isShowing())
        {
            imageViewer.dismiss();
        }
        initTouchListeners();
        // Touch listeners are set up now, a message follows after 100 ms, and another listener
        // setup runs after 500 ms.
        getHandler().sendEmptyMessageDelayed(910038, 100);
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initTouchListener();
            }
        }, 500);
        if (bookPresenterHelper != null)
        {
            bookPresenterHelper.refreshLayout(0);
        }
        if (highLightView != null)
        {
            resetHighlight();
        }
        closeNavigationBarIfNoMenu();
        if (APP.isInMultiWindowMode && configListener != null)
        {
            configListener.onConfigurationChanged(newConfig);
        }
        // super runs last, after the reader has handled the new configuration.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode)
    {
        // Unlike the configuration path, both popups are dismissed here independently.
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (bookPresenterHelper != null && bookPresenterHelper.isShowing())
        {
            bookPresenterHelper.dismiss();
        }
        if (imageViewer != null && imageViewer.isShowing())
        {
            imageViewer.dismiss();
        }

        refreshByMultiWindow();

        if (ideaDialog != null && ideaDialog.isShowing())
        {
            ideaDialog.onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }

    private void refreshByMultiWindow()
    {
        // Windows are reset only while one is showing.
        if (mControl != null && mControl.hasShowWindow())
        {
            mControl.resetByMultiWindow(isImmersive2());
            mControl.onMultiWindowModeChanged(APP.isInMultiWindowMode);
        }
    }

    /**
     * 启动赠送书籍页面
     */
    private void openSendGiftPage() {
        Bundle bundle = new Bundle();
        // Without a book item the bundle goes out empty but the page still opens.
        if (book != null && book.getBookItem() != null && book.getBookItem() != null) {
            bundle.putString("id", String.valueOf(book.getBookItem().mBookID));
            bundle.putInt("chapterId", book.getChapIndex());
            bundle.putInt("fromType", 2);
            bundle.putString("name", book.getBookItem().mName);
            BookTracker.trackGift(String.valueOf(book.getBookItem().mBookID), book.getBookItem().mName);
        }

        // Launching is skipped when the fragment is detached.
        if (getActivity() != null)
            DyncPlugin.startFragment(true, getActivity(), DyncPlugin.getPluginPath("pluginwebdiff_bookstore2") + "/" + "SendGiftFragment", bundle, 0x2109, true);
    }

    private void openReportPage() {

        String bookName = getBookName2();
        String chapterName = getChapterName();
        String content = layoutCore.getPageContent();
        String bookId = getBookId3();
        String chapId = getChapterId() + "";
        String postData = null;
        Map<String, String> postMap = new HashMap<String, String>();
        postMap.put("bid", bookId);
        postMap.put("bname", bookName);
        postMap.put("btype", "1");
        postMap.put("cid", chapId);
        postMap.put("cname", chapterName);
        postMap.put("content", content);
        postData = Util.getSortedParamStr(postMap);
        Bundle bundle = new Bundle();
        bundle.putString("url", URL.appendURLParam(URL.URL_BOOK_REPORT));
        bundle.putString("postData", postData);
        bundle.putBoolean("newActivity", true);
        EventMapData map = new EventMapData();
        map.page_type = "reading";
        map.page_name = getBookName2();
        map.page_key = getBookId3();
        map.cli_res_type = "report";
        map.cli_res_name = "举报";
        map.block_id = "window";
        map.block_pos = "查看更多弹窗";
        Util.clickEvent(map);
        DyncPlugin.startFragment(true, getActivity(), URL.URL_BOOK_REPORT, bundle, -1, true);
    }

    /**
     * 打开读完页面
     */
    private void showReadEndPage(boolean isBFinished)
    {
        // Stats failures are swallowed so the read-end page always opens.
        try {
            ArrayMap<String, String> arrayMap = new ArrayMap<>();
            arrayMap.put("bid", book.getBookItem().mBookID + "");
            arrayMap.put("cid", core.getPositionChapIndex(layoutCore.getPosition()) + "");
            BEvent.event("bkov01", arrayMap);
        } catch (IllegalArgumentException e) {
        } catch (NullPointerException e) {
        } catch (Exception e) {
        }

        // The flag is cleared before the page is launched.
        isFinishedFlag = false;
        Bundle bundle = new Bundle();
        bundle.putString("bookId", getBookId3());
        bundle.putString("bookName", getBookName2());
        bundle.putBoolean("finished", isBFinished);
       //打开web的ReadEndFragment
        DyncPlugin.startFragment(true, getActivity(), "plugin://pluginwebdiff_djbookstore/ReadEndFragment", bundle, -1, true);
    }

    public void showVipBuyDialog(boolean isSuperVip, int num, int fastBuyThreshold) {
        final boolean isSuper = isSuperVip;
        final int buyNum = num;
        final int thres = fastBuyThreshold;

        // Posted to the UI thread, so this may be called from any thread. The arguments are copied
        // to finals for use inside the runnable.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialogController controller = ((ActivityBase) getActivity()).getAlertDialogController();
                ViewGroup contentView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.alert_vip_buy, null);

                Util.applyAlertDialogCenterMargin(contentView);

                final TextView prompt = (TextView) contentView.findViewById(R.id.alert_vip_buy);
                controller.setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int whichButton, Object data) {
                        switch (whichButton) {
                            // Button 11 orders and logs a buy click for either VIP type. Button 12
                            // logs a cancel only for super VIP.
                            case 11:
                                orderChapters(buyNum & thres);
                                if (!isSuper) {
                                    EventMapData map = new EventMapData();
                                    map.page_type = "reading";
                                    map.page_name = mPresenter.getBookName();
                                    map.page_key = mPresenter.getBookId2();
                                    map.cli_res_type = "buy";
                                    map.block_type = "window";
                                    map.block_name = "vip购买书籍弹窗";
                                    Util.clickEvent(map);
                                } else {
                                    EventMapData map = new EventMapData();
                                    map.page_type = "reading";
                                    map.page_name = mPresenter.getBookName();
                                    map.page_key = mPresenter.getBookId2();
                                    map.cli_res_type = "buy";
                                    map.block_type = "window";
                                    map.block_name = "svip购买书籍弹窗";
                                    Util.clickEvent(map);
                                }
                                break;
                            case 12:
                                if (isSuper) {
                                    EventMapData map = new EventMapData();
                                    map.page_type = "reading";
                                    map.page_name = mPresenter.getBookName();
                                    map.page_key = mPresenter.getBookId2();
                                    map.cli_res_type = "cancel";
                                    map.block_type = "window";
                                    map.block_name = "svip购买书籍弹窗";
                                    Util.clickEvent(map);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
                prompt.setText(isSuper ? getString(R.string.super_vip_buy_tip) : getString(R.string.vip_buy_tip));
                controller.showDialog(getActivity(), contentView, isSuper ? getString(R.string.super_vip_buy_title) : getString(R.string.vip_buy_title), getString(R.string.cancel), getString(R.string.vip_buy_yes), true);

                // Exposure is logged once for each time the dialog is shown.
                if (!isSuper) {
                    EventMapData map = new EventMapData();
                    map.page_type = "reading";
                    map.page_name = mPresenter.getBookName();
                    map.page_key = mPresenter.getBookId2();
                    map.cli_res_type = "expose";
                    map.block_type = "window";
                    map.block_name = "vip购买书籍弹窗";
                    Util.showEvent(map);
                } else {
                    EventMapData map = new EventMapData();
                    map.page_type = "reading";
                    map.page_name = mPresenter.getBookName();
                    map.page_key = mPresenter.getBookId2();
                    map.cli_res_type = "expose";
                    map.block_type = "window";
                    map.block_name = "svip购买书籍弹窗";
                    Util.showEvent(map);
                }
            }
        });
    }

    public void orderChapters(int orderMode) {
        openFeePage(orderMode, false);
    }

    /**
     * 打开兑换页面
     *
     * @param orderMode 勾选并购买的方式
     */
    public void openFeePage(int orderMode, boolean isLinkClick) {
        int state = Device.getNetType();
        // A net type of -1 ends the call before the fee page opens and before the buy click is
        // logged.
        if (state == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        Intent linkIntent = new Intent(getActivity(), ActivityFee.class);
        linkIntent.putExtra("start_from", 1);
        linkIntent.putExtra("FullScreen", false);
        int bookID = layoutCore.getBookProperty().getBookId();
        String feeUrl = null;

        if (!isCatalogBook()) {
            // Example: a position in chapter index 3 starts the scan at 4.
            int curChapID = core.getPositionChapIndex(layoutCore.getPosition()) + 1;


            // 检查缓存目录是否存在
            String chapFolderName = PATH.getChapDir();
            File cacheFile = new File(chapFolderName);
            // Without the chapter directory the fee page is not opened. Only the toast is shown.
            if (!cacheFile.exists()) {
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                return;
            }

            // Walks forward from the chapter after the current one. It skips chapters the layout
            // core does not report as missing, and missing chapters whose file already sits in the
            // chapter directory. It stops at the first missing chapter with no cached file, or at
            // the chapter count.
            while (book.getChapterCount() > curChapID) {
                String tmpPath = PATH.getChapPathName(bookID, curChapID);
                LOG.I("LOG", "bookID:" + bookID + " chapID:" + curChapID);
                if (!layoutCore.isMissingChap(curChapID)) {
                    curChapID += 1;
                    continue;
                }
                File tmpFile = new File(tmpPath);
                if (tmpFile.exists()) {
                    curChapID += 1;
                } else {
                    break;
                }
            }

            // The URL's cid is one past where the scan stopped. Example: 4 present, 5 missing but
            // cached, 6 missing and not cached stops at 6 and sends cid=7. If the scan runs off
            // the end, cid is the chapter count plus one.
            feeUrl = URL.URL_PACKORDER + "&bid=" + bookID + "&cid=" + (curChapID + 1) + "&pk=client_bkOrder&pca=ReadMenu&vBuy=" + orderMode;
        } else {
            int nextChapterIndex = book.getChapIndex() + 1;

            if (layoutCore.isHtmlFeePageCur()) {
                nextChapterIndex = book.getChapIndex() + 1;
            }

            int index = nextChapterIndex;

            // Advances until isFeeChapter(index - 1) is true or the chapter count is reached.
            // Example: at chapter index 2, index starts at 3 and first checks isFeeChapter(2).
            // With 10 chapters and no fee chapter ahead, cid becomes 10.
            while (book.getChapterCount() > index) {
                if (((CatalogBook) book).isFeeChapter(index - 1)) {
                    break;
                }
                index++;
            }

            // Set only on the catalog branch, before the fee activity starts.
            isBatchOrderPending = true;

            String vEventPostfix = isLinkClick ? "client_downchapter" : "client_bkOrder";
            feeUrl = URL.URL_PACKORDER + "&bid=" + bookID + "&cid=" + index + "&pk=" + vEventPostfix + "&pca=ReadMenu&vBuy=" + orderMode;
        }

        BookCityWindowHelper.getInstance().setJsCallback(cityJsCallback);

        linkIntent.putExtra("feeUrl", feeUrl);

        // The result comes back under request code 4096. The JS callback is registered just above,
        // before the page opens.
        startActivityForResult(linkIntent, 4096);
        Util.overridePendingTransition(getActivity(),R.anim.slide_in_bottom_500, 0);

        Map<String, String> vEventParams = new ArrayMap<String, String>();
        vEventParams.put("page_type", "reading"); // 页面类型
        vEventParams.put("page_key", bookId); // 页面键
        vEventParams.put("cli_res_type", "buy"); // 资源类型
        BEvent.clickEvent(vEventParams, true, null);
    }

    private void loadCloudBookmark()
    {
        DeviceStatsReporter.getInstance().loadCloudBookmarks(layoutCore,book.getBookItem().mID,new CloudBookmarkCallback(){

            @Override
            public void onLoaded(ArrayList vReadProgress) {
                // The bookmark refresh is posted even when the list is null or empty. It checks
                // the highlighter and book again when it runs.
                getHandler().post(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (highLighter != null && book != null)
                        {
                            highLighter.setBookMarks(book.getBookMarks());
                            layoutCore.onRefreshPage(false);
                        }
                    }
                });
                // A null list counts as empty.
                int vSize = vReadProgress == null ? 0 : vReadProgress.size();
                // Returns after the refresh is posted, so that refresh still runs.
                if(layoutCore == null || book == null)
                    return;
                if(vSize > 0)
                {
                    // Only the first returned progress is used.
                    cloudBook = (CloudReadProgress) vReadProgress.get(0);
                    // Cleared before message 2006 is sent, so the handler sees this progress as
                    // not yet handled.
                    cloudProgressHandled = false;
                    if(getHandler() != null)
                        getHandler().sendEmptyMessage(2006);
                }
            }

            @Override
            public void onError(int error) {
            }
        });
    }
}
