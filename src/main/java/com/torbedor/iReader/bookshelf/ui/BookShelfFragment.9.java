package com.torbedor.iReader.bookshelf.ui;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SettingsDb;
import com.torbedor.iReader.Entrance.CloudEntrance;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.ACTION;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.manager.BookShelfManager;
import com.torbedor.iReader.bookshelf.search.SearchIndex;
import com.torbedor.iReader.bookshelf.ui.view.OperateFloatView;
import com.torbedor.iReader.cartoon.CartoonBookCleaner;
import com.torbedor.iReader.cartoon.CartoonTool;
import com.torbedor.iReader.chapadv.ChapterAdCache;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.ebk3.Ebk3Downloader;
import com.torbedor.iReader.guide.GuideView;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.DyncPlugin;
import com.torbedor.iReader.sign.ReadTimeHelper;
import com.torbedor.iReader.sign.SignHelper;
import com.torbedor.iReader.task.BookTaskManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.fetcher.FloatAd;
import com.torbedor.iReader.ui.fetcher.FloatAdFetcher;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindow;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.PlayerListener;
import com.torbedor.iReader.voice.media.VoicePlayerManager;
import com.torbedor.iReader.widget.ImageBlur;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import bookcache.BookCacheCleaner;
import dj.ShelfHelper;
import shelfsign.BookShelfView;
import shelfsign.WelfareResult;

/**
 * Bookshelf screen. It owns the edit/drag/folder overlays, the blur backdrop, the floating
 * operation or ad view and the listen-state badges, and handles the sign and read-time broadcasts.
 */
public class BookShelfFragment extends BaseFragment<BookShelfPresenter>implements BookShelfView {
    private static final Object lock = new Object();

    /**
     * These paddings are computed once, when the class loads, from the application context, so
     * they follow the density at that time.
     */
    private static final int smallPadding = Util.dipToPixel2(APP.getAppContext(), 8);
    private static final int PADDING_LARGE = Util.dipToPixel2(APP.getAppContext(), 10);
    private static final int paddingTiny = Util.dipToPixel2(APP.getAppContext(), 5);

    public static boolean sEnabled = true;
    public ShelfMode shelfMode = ShelfMode.Normal;
    private boolean defaultBack = false;
    private int barHeight;
    private ArrayList<MenuItem> menuItems = null;
    private ViewGridBookShelf shelfGrid;
    private LinearLayout editLayout;
    private LinearLayout dragLayout;
    protected WindowControl windowControl;
    private boolean dragActive = false;
    private int pageIndex = 0;
    private BookShelfFrameLayout folderLayout;
    private LinearLayout editBarLayout;
    private BookShelfFrameLayout bottomShelfFrame;
    private BottomRelativeLayout bottomBar;
    private TextView cancelButton;
    private TextView deleteButton;
    private RelativeLayout searchArea;
    private boolean busy = false;
    private ViewShelfHeadParent headParent;
    private ViewHeadLayout headLayout;
    private boolean inDrag;
    private String mCurrentBook;
    private boolean draging;
    private ImageView blurView;
    private Bitmap blurBitmap;
    private TitleBar titleBar;
    private GuideView guideHelper;
    private FrameLayout rootLayout;
    private IAdView adView;
    private FrameLayout adContainer;
    private AdProxy adProxy;
    protected ZYDialog confirmDialog;
    private boolean onCreateFlag;
    private String pendingBookId;
    private int selectedCount = 0;
    private BookCityWindow bookCityWindow;
    private boolean adLoaded2; // 加载 悬浮窗
    protected ZYDialog alertDialog;
    private ProgressDialogHelper progressDialogHelper;
    private ShelfHelper shelfHelper;

    /**
     * The right button reads "delete and redownload" only when the book has an online id above
     * zero.
     */
    private void showDeleteBookDialog(final String bookPath, String title, final int onlineId) {
        String rightBtn = APP.getString(onlineId > 0 ? R.string.dialog_bookshelf_del_redownload : R.string.btn_ok);
        ShelfDialogHelper.showClearDialog(getActivity(), APP.getString(R.string.clear_book_byBookshelf), APP
                .getString(R.string.clear_other_book), APP.getString(R.string.btn_cancel), rightBtn,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int eventCode, Object obj) {
                        // Event code 1 and a null payload do nothing. Only code 11 deletes. The
                        // payload must be a Boolean holding the checkbox state, since it is cast
                        // directly.
                        if (eventCode != 1 && obj != null) {
                            boolean clearOtherBook = eventCode == 11 ? true : false;
                            boolean checkbox = (Boolean) obj;
                            if (clearOtherBook) {
                                // For an online book the detail page is opened before the local
                                // copy is removed, so it can be fetched again.
                                if (onlineId > 0) {
                                    String url = URL.URL_BOOK_ONLINE_DETAIL + onlineId;
                                    DyncPlugin
                                            .openUrl(getActivity(), url, null);
                                }
                                // A checked box sweeps every book whose file is gone. Unchecked,
                                // only this book is removed.
                                if (checkbox) {
                                    removeInvalidBooks();
                                } else {
                                    // The folder is read before the row is deleted, so an emptied
                                    // folder can still be found and dropped afterwards.
                                    String folder = DBAdapter.getInstance()
                                            .queryBookListClassById(bookPath);
                                    DBAdapter.getInstance().deleteBook(bookPath);
                                    SearchIndex.getInstance().removeBook(bookPath);
                                    if (!TextUtils.isEmpty(folder)) {
                                        DBAdapter.getInstance()
                                                .deleteFolderIfIsEmpty(folder);
                                    }
                                    switchShelfMode(ShelfMode.Normal, null, null);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Removes shelf rows whose file no longer exists, together with their cover, chapter list and
     * per-book caches. Any throwable stops the sweep. Books already removed stay removed, and the
     * shelf is not switched back to normal mode.
     */
    private void removeInvalidBooks() {
        try {
            Cursor c = new ShelfBookQuery().queryBooks();
            while (c != null && c.moveToNext()) {
                int downTotalSize = c.getInt(c.getColumnIndex("downtotalsize"));
                int type = c.getInt(c.getColumnIndex("type"));
                // Cartoon books and types 26 and 27 are never swept, whatever their path.
                if (CartoonTool.isCartoonBook(downTotalSize) || type == 26
                        || type == 27) {
                    continue;
                }

                String filePath = c.getString(c.getColumnIndex("path"));
                // A row whose path is the literal "Net_Book_Path" has no local file by design. A
                // book still being fetched by either downloader has no file yet. Both are kept.
                if (!FILE.isExist(filePath) && !filePath.equals("Net_Book_Path")
                        && !DownloadManager.getInstance().isDownloading(filePath)
                        && !Ebk3Downloader.getInstance().isDownloading(filePath)) {
                    SearchIndex.getInstance().removeBook(
                            filePath);
                    String coverFile = c.getString(c.getColumnIndex("coverpath"));
                    int bookID = c.getInt(c.getColumnIndex("bookid"));
                    // The row and search entry go first. The files and the caches keyed by the
                    // book id as a string follow.
                    DBAdapter.getInstance().deleteBook(filePath);
                    FILE.delete(filePath);
                    FILE.delete(coverFile);
                    FILE.delete(PATH.getChapListPathName_New(bookID));
                    FILE.clearChapCache(bookID);
                    ChapterAdCache.clearBook(String.valueOf(bookID));
                    BookCacheCleaner.clear(String.valueOf(bookID));
                    CartoonBookCleaner.getInstance().removeBook(String.valueOf(bookID));
                    SettingsDb.getInstance().delete(String.valueOf(bookID));
                }
            }

            switchShelfMode(ShelfMode.Normal, null, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning true consumes the back press. The checks run in order, so the topmost open layer
     * closes first and each press closes one layer. Only when nothing matches does it fall through
     * to defaultBack, which starts false.
     */
    @Override
    public boolean onBackPress() {
        if (busy) {
            return true;
        }

        if (mPresenter.canShowBanner()) {
            mPresenter.reportBannerClick();
            return true;
        }

        if (guideHelper != null && guideHelper.isShowing()) {
            guideHelper.dismiss();
            return true;
        }

        if (bookCityWindow != null && bookCityWindow.handleBackPress()) {
            return true;
        }

        if (isNetworkAvailable()) {
            return true;
        }

        if (isHeadPulledDown()) {
            return true;
        }
        if (busy) {
            return true;
        }
        if (draging) {
            return true;
        }
        if (bottomShelfFrame != null && bottomShelfFrame.isShown()) {
            hideFolderPanel(false, null);
            return true;
        }
        if (dragLayout != null && dragLayout.isShown()) {
            refreshEditMode();
            return true;
        }

        if (folderLayout != null && folderLayout.isShown()) {
            dragBookToFolder((BookItem2) null, (BookDragView) null);
            return true;
        }

        if ((bottomBar != null && bottomBar.isShown()) || (editBarLayout != null && editBarLayout.isShown())) {
            hideBottomViews((ActionListener) null, false);
            return true;
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            dismissAddMenuAndRun((Runnable) null);
            return true;
        }

        return defaultBack;
    }

    @Override
    public void onDestroy() {
        VoicePlayerManager.getInstance().removeListener(mListenPlayerListener);
        BookShelfManager.getInstance().release();
        super.onDestroy();
    }

    /**
     * Folder panel size and margins depend on window size, so they are recomputed when
     * multi-window mode changes.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        updateFolderLayoutParams();
        updateFolderOnlyMargin();
    }

    private boolean handleMenuItem(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionbar_bookshelf_search: {
                onSearchClicked();
                return true;
            }
            case R.id.cloud_bookshelf: {
                CloudEntrance.openCloudShelf(getActivity());
                return true;
            }
        }
        return false;
    }

    /**
     * Only acts while the folder layout is visible and cancelButton exists. It then redraws the
     * cover of mCurrentBook.
     */
    private void setCoverState(int flag, boolean state) {
        if (folderLayout != null && folderLayout.getVisibility() == View.VISIBLE
                && cancelButton != null) {
            BookImageView coverView = shelfGrid.findBookView(mCurrentBook);
            if (coverView != null) {
                if (state) {
                    coverView.showCoverState();
                } else {
                    coverView.hideCoverState();
                }
                coverView.invalidate();
            }
        }
    }

    /**
     * Captures the top third of the root into a blurred bitmap. For example, a measured root of
     * 1080x1920 gives a 1080x640 capture. rootLayout must already be measured, because a zero
     * width or height makes Bitmap.createBitmap throw.
     */
    private void captureBlurBackground() {
        int width = rootLayout.getMeasuredWidth();
        int height = rootLayout.getMeasuredHeight() / 3;
        // The previous blur bitmap is released before a new one is made, so at most one is held.
        recycleBlurBitmap();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        rootLayout.draw(canvas);
        blurBitmap = ImageBlur.blur(getActivity(), bitmap, 20);
    }

    /**
     * Showing is a no-op without a live bitmap or when the view is already visible. Hiding
     * recycles the bitmap and detaches the view, so ensureBlurView and a new capture must run
     * before the next show.
     */
    private void toggleBlurView(boolean show) {
        if (show) {
            if (blurBitmap == null || blurBitmap.isRecycled() || blurView.getVisibility() == View.VISIBLE) {
                return;
            }
            blurView.setImageBitmap(blurBitmap);
            blurView.setVisibility(View.VISIBLE);
            return;
        }
        recycleBlurBitmap();
        blurView.setVisibility(View.GONE);
        if (blurView.getParent() != null && blurView.getParent() == rootLayout) {
            rootLayout.removeView(blurView);
        }
    }

    /**
     * The view drops the bitmap before it is recycled, because drawing a recycled bitmap throws.
     * blurView must already exist here.
     */
    private void recycleBlurBitmap() {
        blurView.setImageBitmap(null);
        if (blurBitmap != null) {
            if (!blurBitmap.isRecycled()) {
                blurBitmap.recycle();
            }
            blurBitmap = null;
        }
    }

    /**
     * Creates the blur view once and re-attaches it after toggleBlurView(false) removed it.
     * FIT_START pins the partial-height bitmap to the top, where it was captured.
     */
    private void ensureBlurView() {
        if (blurView == null) {
            blurView = new ImageView(getActivity());
            blurView.setScaleType(ImageView.ScaleType.FIT_START);
            blurView.setVisibility(View.GONE);
        }
        if (blurView.getParent() == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            rootLayout.addView(blurView, params);
        }
    }

    @Override
    public void updateSignInfo(WelfareResult welfare) {
        // welfare must be non-null. Both lines dereference it.
        headLayout.setWelfareInfo(welfare);

        ReadTimeHelper.getInstance().updateReadTime(welfare.readTime);
    }

    @Override
    public void onSignClick(WelfareResult welfare) {
        if (welfare != null) {
            String url = welfare.signUrl;
            // Falls back to the bookshelf sign page when the result carries no sign URL.
            if (TextUtils.isEmpty(url)) {
                url = URL.URL_BASE_PHP + "/zyuc/sign/index?source=bookshelf";
            }
            DyncPlugin.openUrl(getActivity(), URL.appendURLParam(url), null);

            SignHelper.parseSignData(welfare.signData);
        }

    }


    @Override
    protected IntentFilter getIntentFilter() {
        // These three action strings must match the ones compared in handlerReceive.
        return ACTION.getIntentFilter(
                "com.torbedor.iReader.dj.todayReadTimeBroadCast",
                "com.torbedor.iReader.dj.signBroadCast",
                "dj.action.ad_strategy_change"
        );
    }

    @Override
    protected void handlerReceive(Context context, Intent intent) {
        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
            return;
        }

        // The read-time action is matched exactly. The other two ignore case.
        if ("com.torbedor.iReader.dj.todayReadTimeBroadCast".equals(intent.getAction())) {
            LOG.D("readTimeHelper", "书架收到了阅读时长刷新消息");
            refreshReadTime();
        } else if ("com.torbedor.iReader.dj.signBroadCast".equalsIgnoreCase(intent.getAction())) {
            mPresenter.loadBanners();
        } else if ("dj.action.ad_strategy_change".equalsIgnoreCase(intent.getAction())) {
            AdUtil.getAdStrategy(ProxyFactory.createProxy(AdProxy.class), "VIDEO");
        }
    }

    /**
     * Falls back to a plain AdProxy when the factory returns none, so later ad calls never see
     * null.
     */
    private void ensureAdProxy() {
        if (adProxy == null) {
            adProxy = ProxyFactory.createProxy(AdProxy.class);
            if (adProxy == null) {
                adProxy = new AdProxy();
            }
        }
    }

    /**
     * Builds the ad float at most once. adProxy must be set first, which ensureAdProxy does.
     * Without an ad view nothing is shown.
     */
    private void loadFloatAdView() {
        if (adView != null) {
            return;
        }
        adView = adProxy.getAdView(getActivity(), getHandler(), "BOOKSHELFFLOAT");
        if (adView == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("transact_command", "set_ad_key");
        bundle.putString("param_ad_key", "book_shelf");
        adView.transact(bundle, null);

        showFloatView((View) adView);
    }

    private void loadFloatAd() {
        if (adView != null) {
            adView.loadAd();
        }
    }

    private void fetchOperateFloat() {
        // The flag is set before the request so repeated calls issue one fetch. onError clears it
        // so a later call can retry. A success, even an empty one, keeps it set.
        if (adLoaded2) {
            return;
        }
        adLoaded2 = true;
        FloatAdFetcher.getInstance().fetchForShelf(new FloatAdFetcher.FloatAdCallback() {
            @Override
            public void onSuccess(final FloatAd ad) {
                // The callback is moved to the application handler before views are touched.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // No operation float means the ad float is used instead.
                        if (ad == null) {
                            ensureAdProxy();
                            loadFloatAdView();
                            loadFloatAd();
                            return;
                        }
                        View floatView = createFloatView(ad);
                        showFloatView(floatView);
                        exposeFloatView();
                    }
                });
            }

            @Override
            public void onError(int code, String msg) {
                adLoaded2 = false;
            }
        });
    }

    /**
     * Adds a new 53.3dp square container at the bottom right, 60dp above the bottom edge. Each
     * call adds another container and replaces the adContainer reference.
     */
    private void showFloatView(View view) {
        FragmentActivity activity = getActivity();
        adContainer = new FrameLayout(activity);

        adContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        int size = (int) Util.dipToPixel4(53.3f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.setMargins(0, 0, 0, Util.dipToPixel2(60));

        rootLayout.addView(adContainer, params);
    }

    private View createFloatView(final FloatAd floatAd) {
        OperateFloatView floatView = new OperateFloatView(getActivity());
        // This id is how exposeFloatView finds the view again.
        floatView.setId(R.id.id_operate_float);
        floatView.setFloatAd(floatAd);
        floatView.setFloatClickListener(new OperateFloatView.OnFloatClickListener() {
            @Override
            public void onFloatClick(OperateFloatView view, FloatAd ad) {
                PluginRely.startActivityOrFragment(getActivity(), ad.getJumpUrl(), null);

                Map<String, String> extra = new HashMap<>();
                // Click and close report the same keys and differ only in cli_res_type.
                extra.put("page_type", "float_window");
                extra.put("page_key", "BookShelf");
                extra.put("cli_res_type", "float_window");
                extra.put("cli_res_name", ad.getAdName());
                extra.put("cli_res_id", String.valueOf(ad.getAdId()));
                extra.put("block_type", "float_window");
                extra.put("block_name", ad.getDisplayName());
                extra.put("block_id", String.valueOf(ad.getId()));
                BEvent.clickEvent(extra, false, null);
            }

            @Override
            public void onCloseClick(OperateFloatView view, FloatAd ad) {
                // Closing only hides the container. exposeFloatView skips hidden containers, so no
                // further exposure is reported.
                adContainer.setVisibility(View.GONE);
                Map<String, String> extra = new HashMap<>();
                extra.put("page_type", "float_window");
                extra.put("page_key", "BookShelf");
                extra.put("cli_res_type", "close");
                extra.put("cli_res_name", ad.getAdName());
                extra.put("cli_res_id", String.valueOf(ad.getAdId()));
                extra.put("block_type", "float_window");
                extra.put("block_name", ad.getDisplayName());
                extra.put("block_id", String.valueOf(ad.getId()));
                BEvent.clickEvent(extra, false, null);
            }
        });
        return floatView;
    }

    /**
     * Reports an exposure only for a visible container holding an operation float that has an ad.
     */
    private void exposeFloatView() {
        if (adContainer == null) {
            return;
        }
        if (adContainer.getVisibility() != View.VISIBLE) {
            return;
        }

        OperateFloatView floatView = (OperateFloatView) adContainer.findViewById(R.id.id_operate_float);
        if (floatView == null) {
            return;
        }

        FloatAd ad = floatView.getFloatAd();
        if (ad == null) {
            return;
        }

        Map<String, String> extra = new HashMap<>();
        extra.put("page_type", "float_window");
        extra.put("page_key", "BookShelf");
        extra.put("cli_res_type", "expose");
        extra.put("cli_res_name", ad.getAdName());
        extra.put("cli_res_id", String.valueOf(ad.getAdId()));
        extra.put("block_type", "float_window");
        extra.put("block_name", ad.getDisplayName());
        extra.put("block_id", String.valueOf(ad.getId()));
        BEvent.showEvent(extra, false, null);
    }

    private PlayerListener mListenPlayerListener;

    interface ActionListener {
        void onStart();

        void onEnd();
    }

    public enum OpenMode {
        NONE, // 无动画
        Animation // 有动画
    }

    /**
     * Eidt_Drag is spelled as it stands. Callers reference that name.
     */
    public enum ShelfMode {
        Normal, // 正常
        Edit_Normal, // 编辑模式没有拖动
        Eidt_Drag
        // 编辑模式有拖动
    }

    /**
     * Keeps shelf badges in step with the voice player. State 3 marks the book as listening and
     * starts the listen task. States 0 and 4 stop it.
     */
    private class ListenPlayerListener extends PlayerListener {

        BookTaskManager taskHelper = BookTaskManager.getInstance();

        public ListenPlayerListener() {
        }

        @Override
        public void onPlayerStateChanged(ChapterBean book, String message, int state) {
            super.onPlayerStateChanged(book, message, state);
            boolean isIdle = false;
            // state 3 reports the listen task, states 0 and 4 end it
            switch (state) {
                case 3:
                    reportListenEvent(book);
                    break;
                case 4:
                case 0:
                    taskHelper.setListening(false);
                    refreshBookState(book.mBookId, false);
                    break;
                default:
                    break;
            }

            if (book == null) {
                return;
            }

            // Only state 3 passes true. Every other state passes false.
            refreshBookState(book.mBookId, state == 3 ? true : isIdle);
        }

        @Override
        public void onMediaError(int book, int chapter, Exception e) {
            super.onMediaError(book, chapter, e);
            refreshBookState(book, false);
        }

        @Override
        public void cancel(int userType, int bookId) {
            super.cancel(userType, bookId);
            refreshBookState(userType, false);
        }

        public void reportListenEvent(ChapterBean book) {
            // A book id of 0 is reported as an empty string.
            String bookId = book.mBookId == 0 ? "" : String.valueOf(book.mBookId);
            String resId = String.valueOf(book.mChapterId);
            String listenType = "listen";
            // Type 27 is reported as "club". Everything else is "listen".
            if (book.mType == 27) {
                listenType = "club";
            }
            // A book counts as "local" when its file exists, otherwise as "online".
            String sourceType = FILE.isExist(book.mFilePath) ? "local" : "online";
            taskHelper.setType(listenType).setBookId(bookId).setCategory("abk").setChapter(sourceType, resId);
            taskHelper.start();
        }
    }


}
