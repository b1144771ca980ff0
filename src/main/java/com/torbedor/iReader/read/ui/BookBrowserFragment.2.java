package com.torbedor.iReader.read.ui;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ExperienceOpenBookManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppConstants;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.fee.FeeChecker;
import com.torbedor.iReader.guide.GuideWindow;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionPanel;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.OnlineBookManager;
import com.torbedor.iReader.plugin.PluginManager2;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Book.SerialEpubBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.read.Tts.TtsListener;
import com.torbedor.iReader.task.BookTaskManager;
import com.torbedor.iReader.tools.PopupSwitch;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowHelper;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;
import debuglog.DebugLogger;
import app.feeinfo.FeeInfo;
import order.BookshelfDictManager;
import order.ChapterFeeManager;
import ordercallback.OrderResult;
import ordercallback.OrderResultListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reading screen fragment: it receives layout-core events and token requests through the JNI
 * callbacks, watches EPUB font switches, and drives the page ad and the read-end ad.
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements  JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

    public static boolean isDebugMode = false;
    public static boolean sNightMode = false;
    public static final String DICT_FILE_NAME = "dict.utf8.xdb";
    /**
     * Has no initializer, so it is 0, which keeps it distinct from AD_STATE_SHOWN (1).
     */
    private static int AD_STATE_HIDDEN;
    private static int AD_STATE_SHOWN = 1;

    private boolean bookOpened;
    private String bookFileName;
    private String backUpPath;
    private String bookId;

    private boolean pendingLayout;
    private boolean pendingReopen;
    private boolean pendingRelocate;
    private boolean pendingReload;
    private boolean pendingRepaint;
    private boolean pendingRestore;

    private HighLighter highLighter;
    private TtsController ttsController;
    private ReadMenu_Bar readMenuBar;
    private boolean menuShowPending;
    private IdeaManager ideaManager;
    private boolean isPaused;
    private ActionPanel ideaDialog;
    private Relation relation;
    private IdeaChangeListener ideaCallback;
    private BookPageHelper bookPageHelper;
    private ReadViewHelper readViewHelper;
    private boolean contentReady;
    private JNINavigationCallback navigationCallback;
    private AbsWindow currentWindow;
    private PageController mReadPageHelper;
    private GuideWindow guideWindow;
    public boolean isAutoScroll;

    private FrameLayout mAdContainer;
    private IAdView adView;
    private FrameLayout rootLayout;
    private FeeInfo feeInfo;
    private boolean isCached;
    private boolean bookOpened2;
    private String mOrderSource;
    private boolean restartPending;
    private boolean drmTimeStampOk;
    private boolean isFullscreen;
    private PluginManager2 dictPlugin;
    private Activity_BookBrowser_TXT txtActivity;
    private BookTaskManager readTask;
    private AdProxy adProxy;
    private IAdView adView2;
    private ValueAnimator animator;

    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public BookView bookView;
    public ReadBook book;
    public String bookPath;

    private long readDuration;
    private long mStartTime;
    private boolean isFinishedFlag;
    private boolean pendingExit;
    private boolean mIsExperience;
    private Rect visibleRect;

    private MotionEvent mLastTouchEvent = null;
    public MotionEvent lastMotionEvent = null;
    private MotionEvent mMoveEvent = null;

    public String bookType = "";
    /**
     * Stays -1 until an idea id is assigned; onIdeaListChanged only acts when the changed list
     * contains this id, and onDestroy unregisters it.
     */
    private int currentIdeaId = -1;
    private boolean chapterFeePending = false;
    private int resumeIndex = -1;
    private int paddingPx = Util.dipToPixel2(6);
    private int selectedIndex = -1;
    private int readEndAdState = BookBrowserFragment.AD_STATE_INITIAL;
    /**
     * Starts at -999 so the first setAdViewSize call, which passes 0 or a size read from the ad,
     * always applies layout params.
     */
    private int lastSizeCode = -999;

    /**
     * Static class holding only a WeakReference, so a registration kept by IdeaManager does not
     * keep the fragment alive.
     */
    private static class IdeaChangeListener implements IdeaManager.IdeaListener {

        private WeakReference<BookBrowserFragment> fragmentRef;
        
        public IdeaChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onIdeaListChanged(boolean hasCompleteData, ArrayList<Integer> countsList) {
            // Does nothing once the fragment is collected or has no layout core.
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null) return;
            // The layout core reapplies its config before the idea marks are refreshed.
            if (countsList.contains(fragmentRef.get().currentIdeaId)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().refreshIdeas();
            }
        }
    }

    class ExtraKeys {
        final static String KEY_DATA = "data";
        final static String KEY_LOCATION = "location";
        final static String KEY_CALLBACK = "callback";
        final static String KEY_BEFORE_CLOSE = "before_close";
    }

    // Reflective access to WindowManager.LayoutParams.buttonBrightness.
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField = null;

        /**
         * Caches the Field after the first successful lookup. On failure the field stays null, the
         * lookup is retried on every call, and setButtonBrightness does nothing.
         */
        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                Class<?> clazz = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = clazz.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Does nothing until isButtonBrightnessSupported has found the field.
         */
        static void setButtonBrightness(WindowManager.LayoutParams params, float brightness) {
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(params, brightness);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    class CancelFinishListener implements APP.CancelCallback {

        @Override
        public void onCancel(Object data) {
            // Closes the book with result code 2 before the activity finishes.
            closeBookWithResult(2);
            getActivity().finish();
        }

    }

    /**
     * Treats null, "" and "0" all as "no id".
     */
    private boolean isNonEmptyId(String id) {
        return !TextUtils.isEmpty(id) && !"0".equals(id);
    }

    /**
     * Falls back to the numeric id of the book item; for example, bookId "0" with mBookID 123
     * gives "123". Requires book to be non-null when the fallback runs.
     */
    private String getBookIdString() {
        String bookId = this.bookId;
        if (!isNonEmptyId(bookId)) {
            bookId = "" + book.getBookItem().mBookID;
        }
        return bookId;
    }

    /**
     * Opens DefaultActivity, with request code 8465 sent to the current activity, only when the
     * popup switch is on, the book qualifies, no overlay is showing and the book is not ad-free.
     */
    public void loadVipInfo() {
        if (PopupSwitch.isEnabled()) {
            if (!getBookId2())
                return;
            if (isOverlayShowing(false))
                return;
            if (isAdFree())
                return;
            Intent intent = new Intent(getActivity(), DefaultActivity.class);
            intent.putExtra("title", getBookName2());
            APP.getCurrActivity().startActivityForResult(intent, 8465);
            Util.overridePendingTransition(APP.getCurrActivity(), com.vellelor.iReader.dj.zhdu.R.anim.push_bottom_in,
                    com.vellelor.iReader.dj.zhdu.R.anim.options_panel_out);
        }
    }

    /**
     * True only for a positive book id whose item type is 5, 24, 9 or 10.
     */
    public boolean getBookId2() {
        if (book == null || book.getBookItem() == null || book.getBookItem().mBookID <= 0) {
            return false;
        }
        int type = book.getBookItem().mType;
        if (type == 5 || type == 24 || type == 9 || type == 10) {

            return true;
        }
        return false;
    }

    private void initAds() {

        // Cached books get neither the page ad nor the read-end ad.
        if (isCached)
            return;

        if (adProxy == null) {
            adProxy = ProxyFactory.createProxy(AdProxy.class);
            // Falls back to a plain AdProxy so the calls below never run with a null proxy.
            if (adProxy == null) {
                adProxy = new AdProxy();
            }
        }
        showPageAd();

        showReadEndAd();
    }
    
    private void showPageAd(){
        // Creates the page ad once; rootLayout is cleared so this ad is its only child.
        if (adView != null) return;
        adView  = adProxy.getAdView(getActivity(), getHandler(), "PAGES");
        if (adView == null) return;
        AdUtil.onThemeChangeAd(adView, ConfigMgr.getInstance().getReadConfig().mRead_Theme.themeName, ConfigMgr.getInstance().getReadConfig().buildRenderConfig());
        rootLayout.removeAllViews();
        rootLayout.addView((View)adView);
        getAdHtmlItem(adView);
    }


    private void showReadEndAd(){
        // Creates the read-end ad once. After it is attached, visibility is set and then the ad is
        // loaded; refreshReadEndAd checks visibility again before loading.
        if (adView2 != null) return;
        adView2 = adProxy.getAdView(getActivity(), getHandler(), "READEND");
        if (adView2 == null) return;
        AdUtil.onThemeChangeAd(adView2, ConfigMgr.getInstance().getReadConfig().mRead_Theme.themeName, ConfigMgr.getInstance().getReadConfig().buildRenderConfig());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mAdContainer.removeAllViews();
        mAdContainer.addView((View) adView2, params);
        getAdHtmlItem(adView2);

        refreshReadEndAdVisibility();
        refreshReadEndAd();

    }

    private void initRewardVideo(FeeInfo feeInfo) {
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        if (adProxy != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "init_video");
            // feeInfo must be non-null here; free books use the free reward-video position.
            String rewardVideoPosition = feeInfo.isFree ? "VIDEOFREE" : "VIDEOFEE";
            bundle.putString("reward_video_position",rewardVideoPosition);
            bundle.putString("param_video_bookid", bookId);
            bundle.putInt("param_fee_unit", feeInfo.feeUnit);
            adProxy.transact(bundle, null);
        }
    }

    private void getAdHtmlItem(IAdView view){
        if (view == null) return;
        Bundle bundle = new Bundle();
        bundle.putString("book_id", String.valueOf(getBookIdNumber()));
        bundle.putString("book_name", getBookName2());
        view.setExtras(bundle);
    }

    protected void refreshReadEndAdVisibility() {
        if(AdUtil.isShowAd(adProxy, "READEND") && !isAdFree()) {
            showReadEndAdView();
        }else {
            hideReadEndAdView();
        }
    }


    /**
     * Without fee info, a cached book counts as ad-free; once fee info exists, only isAsset
     * decides.
     */
    public boolean isAdFree() {
        if (feeInfo == null) {
            return isCached;
        }
        return feeInfo.isAsset;
    }

    private void showReadEndAdView() {
        // The state guard skips repeated visibility and size work when the ad is already shown.
        if (readEndAdState == AD_STATE_SHOWN)
            return;

        mAdContainer.setVisibility(View.VISIBLE);
        updateReadEndAdSize(true);
        readEndAdState = AD_STATE_SHOWN;
    }

    private void hideReadEndAdView() {
        if (readEndAdState == AD_STATE_HIDDEN)
            return;

        mAdContainer.setVisibility(View.GONE);
        updateReadEndAdSize(false);
        readEndAdState = AD_STATE_HIDDEN;
    }

    private void updateReadEndAdSize(boolean isShow) {
        // Hiding collapses the container to height 0. A shown ad whose size query returns null
        // also gets height 0, and a result with no height key reads as 0.
        int ad_width = ViewGroup.LayoutParams.MATCH_PARENT;
        int ad_height = 0;
        if (isShow && adView2 != null) {
            Bundle args = new Bundle();
            String adPosition = "READEND";
            args.putString("transact_command", "get_ad_size");
            args.putString("position_id", adPosition);
            Bundle result = adView2.transact(args, null);
            if (result != null) {
                ad_width = result.getInt("command_param_ad_width", ViewGroup.LayoutParams.MATCH_PARENT);
                ad_height = result.getInt("command_param_ad_height");
            }
        }
        setAdViewSize(ad_width, ad_height);
    }

    private void setAdViewSize(int ad_width, int ad_height) {
        // Only a change in height triggers new layout params; a call with the same height and a
        // different width leaves the params as they are.
        if (lastSizeCode != ad_height) {
            lastSizeCode = ad_height;
            ViewGroup.LayoutParams params = mAdContainer.getLayoutParams();
            params.width = ad_width;
            params.height = ad_height;
            mAdContainer.setLayoutParams(params);
        }
    }

    private void refreshReadEndAd() {
        refreshReadEndAdVisibility();
        // The ad loads only when it is visible and the book is not ad-free.
        if (readEndAdState == AD_STATE_SHOWN) { 
            if(adView2 != null && !isAdFree()){
                adView2.loadAd();
            }
        }  

    }

    private void applyAdTheme(final String theme) {
        // configChanger is checked before posting and read again when the Runnable runs.
        if (configChanger ==  null)
            return;
        getHandler().post(new Runnable() {
            public void run() {
                AdUtil.onThemeChangeAd(adView, theme, configChanger.getRenderConfig());
                AdUtil.onThemeChangeAd(adView2, theme, configChanger.getRenderConfig());
                shareApp();
            }
        });

    }

    /**
     * Fetches the book's recent discussion count, at most once every 12 hours.
     */
    private void requestCircleInfo() {
        // The key is per book id. 43200000 ms is 12 hours, so a book fetched at time T is not
        // fetched again before T + 12 h.
        final long lastTime = SPHelper.getInstance().getLong("circle_update_time" + book.getBookItem().mBookID,
                0);
        final long now = System.currentTimeMillis();
        if (now - lastTime > 43200000L) {
            HttpChannel c = new HttpChannel();
            c.setOnHttpEventListener(new HttpEventListener2() {

                @Override
                public void onHttpEvent(HttpEvent event, int eventType, Object obj) {
                    // Only event type 5 with a non-null payload is handled. The timestamp is
                    // written before parsing, so a malformed body still suppresses the next
                    // request for 12 hours; failed requests leave it unchanged and are retried on
                    // the next call.
                    if (eventType != 0 && eventType == 5 && obj != null) {
                        SPHelper.getInstance().setLong(
                                "circle_update_time" + book.getBookItem().mBookID, now);
                        String value = (String) obj;
                        try {
                            JSONObject json = new JSONObject(value);
                            int recentCount = json.optInt("recentCount");
                            SPHelper.getInstance().setInt(
                                    "circle_recent_count" + book.getBookItem().mBookID,
                                    recentCount);
                            // The chapter-end reply text is stored only for SerialEpubBook, under
                            // one key shared by all books. It is cleared to null when the array is
                            // missing or empty, or its first item is null.
                            if (book != null && book instanceof SerialEpubBook) {
                                JSONArray arr = json.optJSONArray("chapterDiscussion");
                                if (arr != null && arr.length() > 0) {
                                    JSONObject itemJson = (JSONObject) arr.get(0);
                                    if (itemJson != null) {
                                        String replyText = itemJson.optString("text");
                                        SPHelper.getInstance().setString(
                                                "circle_read_chap_end_text", replyText);
                                    }else{
                                        SPHelper.getInstance().setString(
                                                "circle_read_chap_end_text", null);
                                    }
                                }else{
                                    SPHelper.getInstance().setString(
                                            "circle_read_chap_end_text", null);
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                }

            });
            c.requestUrl(URL.appendURLParam(URL.URL_CIRCLE_RECENT_COUNT + "&bid=" + book.getBookItem().mBookID));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable while building the book view or highlighter finishes the activity.
        try {
            initBookView();
            initHighLighter();
        } catch (Throwable e) {
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFinishing()) return;
        isPaused = false;
        // Paired with onPause, which adds the uptime elapsed since this point to readDuration.
        mStartTime = SystemClock.uptimeMillis();
        scheduleProgressSave();

        syncReadStatus();

        initDictPlugin();
        
        // When checkSdcardBook returns true, none of the remaining resume work runs.
        if (checkSdcardBook()) {
            return;
        }

        if (OnlineBookManager.getInstance().hasPendingChange()) {
            isFinishedFlag = false;
            // If the book cannot stay open after an online change, its item is reset and the
            // fragment finishes before the pending change is cleared.
            if (!OnlineBookManager.getInstance().canKeepOpen()) {
                ReadBook.resetBookItem(book.getBookItem());
                finish();
                OnlineBookManager.getInstance().clearPendingChange();
                return;
            }
        }

        if (FeeChecker.getInstance().isNeedReload()) {
            reloadBook();
            FeeChecker.getInstance().setNeedReload(false);
        }
        // Handles a purchase that completed while the fragment was paused. chapterFeePending
        // chooses between reopening the chapter and finishing the book order, and it is reset at
        // the end of this branch.
        if (FeeChecker.getInstance().isOrderFinished()) {
            isAutoScroll = true;
            if (FeeChecker.getInstance().isAutoOrder() && book.getBookItem() != null) {
                // 增加下载完成后自动订阅后续章节属性
                book.getBookItem().mAutoOrder = 1;
            }
            boolean isGoDown = FeeChecker.getInstance().isDownloadBook();
            String downloadFile = FeeChecker.getInstance().getDownloadFile();
            if (chapterFeePending) {
                FeeChecker.getInstance().finishChapterOrder();
                DebugLogger.getInstance().start();
                DebugLogger.getInstance().log("chapFee,onResume,bookId=" + book.getBookItem().mBookID + ",chapter=-9527");
                openChapter(book.getBookItem().mBookID, -9527);
            } else {
                // 下载书籍状态更新
                if (isGoDown && !(book.getBookItem().mResourceType == 1 && !book.getBookItem().mFile.equals(downloadFile))) {
                    book.getBookItem().mDownStatus = 3;
                    book.getBookItem().mDownUrl = FeeChecker.getInstance().getDownloadUrl();
                }
                FeeChecker.getInstance().finishBookOrder();
            }
            // After a book download, a resource-type-1 book whose file differs from the downloaded
            // one only refreshes its pages. Otherwise the fragment finishes, unless a chapter
            // order was pending.
            if (isGoDown) {
                if (book.getBookItem().mResourceType == 1 && !book.getBookItem().mFile.equals(downloadFile)) {
                    if (bookPageHelper != null) {
                        bookPageHelper.refresh();
                    }
                } else if (!chapterFeePending) {
                    finish();
                    return;
                }
            }
            chapterFeePending = false;
        } else if (DownloadManager.getInstance().hasPendingFinish()) {
            isFinishedFlag = false;
            DownloadManager.getInstance().setPendingFinish(false);
            finish();
            return;
        }
        if (ChapterFeeManager.getInstance().isNeedRefresh()) {
            isAutoScroll = true;            
            ChapterFeeManager.getInstance().setNeedRefresh(false);
        }

        refreshEyeProtect();
        updateSystemBar();
        registerTimeBatteryReceiver();
        startRestTimers();
        bookView.setEnabled(true);

        ExperienceOpenBookManager.getInstance().openBook(book.getBookItem());
        closeNavigationBarIfNoMenu();

        txtActivity.setBrightnessToConfig();

        if (bookPageHelper != null)
            bookPageHelper.refresh();

        if (bookPageHelper != null && bookPageHelper.pageView != null) {
            bookPageHelper.pageView.setEnabled(true);
        }

        // Auto scroll resumes only while window 900000001 is not showing.
        if (layoutCore != null && mControl != null && !mControl.isShowing(900000001)) {
            layoutCore.onResumeAutoScroll();
        }

        // The version check guards the whole nested if below. State 1 is applied only when the
        // book view is shifted vertically and no message 910038 is queued.
        if (Build.VERSION.SDK_INT >= 14)

            if (mReadPageHelper != null && !getHandler().hasMessages(910038)) {
                if (bookView != null && bookView.getTranslationY() != 0) {
                    mReadPageHelper.changeState(1);
                }
            }

        // The read task starts only while TTS is not running. Unlike getBookIdString, only an
        // empty id is replaced here; "0" is kept.
        if (ttsController == null || !ttsController.isRunning()) {
            String bookId = TextUtils.isEmpty(this.bookId) ? String.valueOf(book.getBookItem().mBookID) : this.bookId;
            readTask.setBookId(bookId).setBookType(this.bookType).setBookSrc(book.getBookItem().mBookSrc);
            readTask.start();
        }
        // DRM is resumed once, and the flag and resumeIndex are reset so later resumes skip it.
        if (drmTimeStampOk) {
            resumeDrm();
            drmTimeStampOk = false;
            resumeIndex = -1;
        }
        loadUpdateNotifySetting();
        
        if (ideaDialog != null && ideaDialog.isShowing()) {
            ideaDialog.onResume();
        }

        if (readMenuBar != null && readMenuBar.isShown()) {
            readMenuBar.refreshChapUI();
        }
        
         if (adView2 != null) {
             AdUtil.setLifecycle(adView2, "lifecycle_on_resume");
         }
        refreshReadEndAdVisibility();
    }

    private void loadReadDataIfNeeded(final boolean forReadOnline, final int chapIndex){
        // Only EPUB books with a pending order are handled. The pending flag is cleared before the
        // request, so a repeated call does not order twice.
        if (isEpubBook() && ChapterFeeManager.getInstance().hasPendingOrder()) {
            this.isAutoScroll = true;
            ChapterFeeManager.getInstance().clearPendingOrder();
            APP.showProgressDialog(getActivity(), AppConstants.LOADING_TIP, new ChapterFeeManager.ProgressListener());

            BookshelfDictManager.getInstance().requestOrder(new OrderResultListener(){
                @Override
                public void onResult(OrderResult orderResult, boolean success, Object o) {
                    APP.hideProgressDialog();

                    // On success: a book that is not yet opened reloads its content, online
                    // reading reopens the chapter through DRM, and otherwise the chapter is
                    // reported as downloaded and the fee page is reloaded. On failure, auto scroll
                    // stops and the layout core is told the download failed.
                    if (success) {
                        if (!bookOpened2) {
                            reloadContent();
                        } else if (forReadOnline && book != null && book.getBookItem() != null) {
                            DebugLogger.getInstance().start();
                            DebugLogger.getInstance().log("chapFee,tryStartSerializedEpubOrderTask,bookId=" + book.getBookItem().mBookID + ",chapter=" + chapIndex);
                            openChapterWithDrm(book.getBookItem().mBookID, chapIndex, true);
                        } else {
                            BookBrowserFragment.this.mOrderSource = "tryStartSerializedEpubOrderTask";
                            BookBrowserFragment.this.onChapterDownloaded(getBookIdNumber(), chapIndex, false);
                            reloadFeePage(-1);
                        }
                    } else {
                        layoutCore.onStopAutoScroll();
                        layoutCore.notifyDownLoadChapFinish(false);
                    }
                }
            });
        }
    }

    private void refreshEyeProtect() {

        AbsWindow absWindow = mControl.getMenuWindows();
        if (absWindow != null) {
            // Only WindowMenu_Bar has an eye-protection image to refresh.
            if (absWindow instanceof WindowMenu_Bar) {
                ((WindowMenu_Bar) absWindow).refreshEyeProtectImage();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        // For example, resuming at uptime 10,000 ms and pausing at 70,000 ms adds 60,000 ms.
        readDuration += SystemClock.uptimeMillis() - mStartTime;
        cancelProgressSave();

        releaseSpeech();
        if (layoutCore != null) {
            layoutCore.onSuspendAutoScroll();
            layoutCore.exitHighlight();
        }

        if (mControl != null) {
            mControl.dissmiss(900000003);
        }

        if (book != null) {
            // Clears any partial page offset so the page is not left mid-turn.
            book.setPageOffset(0.0F, 0.0F);
        }

        unregisterTimeBatteryReceiver();
        stopRestTimers();
        if (ExperienceOpenBookManager.getInstance().isExperiencing()) {
            ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(), book.getBookItem(),mIsExperience);
        }

        if (ttsController != null && ttsController.isInStatus(TTSStatus.Play)) {
            BEvent.event("bkmu1304");
        }

        readTask.pause();
        if (ideaDialog != null && ideaDialog.isShowing()) {
            ideaDialog.onPause();
        }

        if (adView2 != null) {
            AdUtil.setLifecycle(adView2, "lifecycle_on_pause");
        }

        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onPause only pauses the read task; stopping happens here with argument false.
        readTask.stop(false);
    }

    private void syncReadStatus() {
        if (book == null) {
            return;
        }
        BookItem item = book.getBookItem();
        if (item == null) {
            return;
        }

        // The item's auto-order flag changes only when a saved setting exists for this book;
        // otherwise it keeps its current value.
        if (ReadStatusManager.getInstance().hasAutoOrderSetting(item.mBookID)) {
            item.mAutoOrder = ReadStatusManager.getInstance().isAutoOrder(item.mBookID) ? 1 : 0;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();        
        BookCityWindowHelper.getInstance().setListener((BookCityWindowListener)null);
        ReadStatusManager.getInstance().clear();
        GlobalObserver.getInstance().unRegisterEpubFontSwitchObserver(this);

        if (highLighter != null) {
            highLighter.recycle();
        }
        if (ttsController != null) {
            // TTS is stopped first without recording. It is released and destroyed after the
            // layout core is closed, and only then is its listener cleared.
            ttsController.stop(BID.TTSStopBy.notRecord, true);
        }
        if (layoutCore != null) {
            layoutCore.close();
        }
        if (mControl != null) {
            mControl.clear();
        }
        releaseLifecycle();
        txtActivity.setBrightnessToSystem();

        if (ttsController != null) {
            ttsController.release();
            ttsController.destroy();
            ttsController.setTtsListener((TtsListener) null);
        }
        if (ideaManager != null) {
            ideaManager.unregister(currentIdeaId);
        }
        ideaManager = null;
        ideaCallback = null;
        // 将book容器中的值置空
        if (book != null) {
            book.setFragmentRef((WeakReference)null);
        }
        // An exception from unregistering is ignored so the remaining teardown still runs.
        try {
            ActionManager.unregisterBroadcastReceiver(ideaReceiver);
        } catch (Exception ignore) {
        }

        FeeChecker.getInstance().release();
        if (adView2 != null) {
            adView2.onDestroy();
        }

        if (adView != null) {
            adView.onDestroy();
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key press restarts the screen-on timer.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            txtActivity.restScreenOn();
        }
        // Back while window 900000000 is showing in immersive mode dismisses that window first and
        // finishes 100 ms later.
        if (event.getAction() == KeyEvent.ACTION_DOWN && mControl.isShowing(900000000) && isImmersive2() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            mControl.dissmiss(900000000);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);
            return true;
        }
        // While the guide window is showing it consumes every key: back dismisses it, and volume
        // keys during TTS and all other keys are swallowed.
        if (guideWindow != null && guideWindow.isShowing()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                guideWindow.dismiss();
                return true;
            } else if (ttsController.isRunning() && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)) {
                return true;
            } else if (guideWindow != null && guideWindow.isShowing()) {
                return true;
            }
        }

        if (mControl.dispathKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    
}
