package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import callback.Task;
import callback.TaskListener;
import chapterfee.ChapterFeeManager;
import chapterfee.DownloadRequest;
import chapterfee.ResourceDownloader;
import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.adThird.AdInitializer;
import com.torbedor.iReader.adThird.AdManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppConstants;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cloud3.vo.CloudSyncData;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.ChapterDownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.serializedEpub.EpubKeyHelper;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.read.Book.CatalogBook;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.OpenErrorInfo;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.report.Reporter;
import com.torbedor.report.report.ReportField;
import debug.DebugLogger;
import debug.OpenPathValidator;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import layout.LayoutListener;

/**
 * Reader screen that receives the layout engine's events, token requests and font-switch notices,
 * and routes them through handleMessage on the fragment's handler.
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIEventCallback,
        JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

    public static boolean isDebugMode;
    public static boolean sNightMode;
    public static final String DICT_DIR = "dict";
    public static final String DICT_FILE_NAME = "dict.utf8.xdb";
    private static int sPendingAction;
    private static int AD_STATE_SHOWN = 1;
    private BookHighLight bookHighLight;
    private long bookLoadTime;
    private boolean mIsExperience;
    private String bookKey;
    private String mBookId;
    private boolean isIdeaDirty;
    private HighLighter highLighter;
    private Searcher searcher;
    private TtsController ttsController;
    private CloudSyncData cloudSyncData;
    private SystemBarTintManager tintManager;
    private GalleryManager galleryManager;
    private boolean isImmersive;
    private ReadMenu_Bar readMenuBar;
    private IdeaManager ideaManager;
    private DownloadProgressHelper downloadView;
    private BookBuyHelper buyHelper;
    private ReadUiHelper uiHelper;
    private ViewHighLight view;
    private LayoutListener configListener;
    private String openSource;
    private WindowBase activeWindow;
    private WindowCustomBackgroundTheme windowCustomBackgroundTheme;
    private AbsWindow recordWindow;
    private GuideHelper guideHelper;
    private String feeUrl;
    public boolean isAutoScroll;
    private FrameLayout rootLayout;
    private RectF mHighLineRect;
    private boolean bookOpened2;
    private boolean needReloadOnOpen;
    private boolean isBatchOrderPending;
    private boolean isChapterEnd;
    private int needDownChapCount;
    private View rootView;
    private boolean syncPrompted;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public BookView bookView;
    public ReadBook book;
    public String bookPath;
    private boolean adInitialized;
    private long resumeTime;
    private long pauseTime;
    private boolean isPaused;
    private int loadingChapId;
    private boolean navigationHidden;
    private boolean fullScreen;
    private Rect rect;
    /**
     * -1 means the view has not been measured yet; case 90066 falls back to the display size while
     * viewWidth or viewHeight is zero or less.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    private Time time = new Time();
    public MotionEvent lastMotionEvent = null;
    private boolean isDrmBook = false;
    private OpenErrorInfo mOpenErrorInfo = new OpenErrorInfo();
    private boolean isFirstOpen = true;
    private boolean isReopen = false;
    public String bookType = "";
    private ArrayMap<String, String> bookMetaMap = new ArrayMap<>();
    private int lastChapIndex = -1;
    private boolean orderRequested = false;
    private boolean autoPlayNext = false;
    private int tokenChapIndex = -1;
    private int edgePadding = Util.dipToPixel2(6);
    private int downloadChapId = -1;
    private int layoutMode = BookBrowserFragment.DEFAULT_LAYOUT_MODE;
    /**
     * -999 is only the starting value; it is passed unchanged to configListener.onLayoutChanged in
     * case 1141.
     */
    private int lastSizeCode = -999;
    boolean isRecycled = false;

    /**
     * Holds the fragment weakly, so a pending idea load does not keep a closed reader in memory;
     * once the fragment or its layoutCore is gone, the result is dropped.
     */
    private static class IdeaLoadListener implements IdeaManager.OnIdeaLoadListener {
        private WeakReference<BookBrowserFragment> mFragment;

        public IdeaLoadListener(BookBrowserFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onIdeaLoaded(boolean z, ArrayList<Integer> list) {
            if (mFragment != null && mFragment.get() != null && mFragment.get().layoutCore != null) {
                // only refresh when the loaded ideas belong to the current chapter
                if (list.contains(mFragment.get().currentChapIndex)) {
                    // The config change is applied before refreshIdeas, so the page is laid out
                    // again before the ideas are redrawn on it.
                    mFragment.get().layoutCore.applyConfigChange();
                    mFragment.get().refreshIdeas();
                }
                return;
            }
        }
    }

    class BridgeKeys {
        static final String KEY_CALLBACK = "callback";
        static final String KEY_DATA = "data";
        static final String KEY_BEFORE_CLOSE = "before_close";
        static final String KEY_LOCATION = "location";
    }

    /**
     * Sets WindowManager.LayoutParams.buttonBrightness through reflection.
     */
    static class ButtonBrightness {
        private static Field sField;

        /**
         * The field lookup runs once; later calls return true straight away. It returns false when
         * the platform has no such class or field, and sField then stays null.
         */
        static boolean init() {
            if (sField != null) {
                return true;
            }
            try {
                sField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
            } catch (NoSuchFieldException e1) {
                e1.printStackTrace();
            }
            return false;
        }

        /**
         * Does nothing unless init has succeeded. Reflection failures are printed and the params
         * stay as they were.
         */
        static void apply(WindowManager.LayoutParams params, float value) {
            if (sField == null) {
                return;
            }
            try {
                sField.setFloat(params, value);
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The argument is cast to String and used as the download task key. Cancelling also stops
     * auto-scroll and reports the chapter as not loaded, so the engine stops waiting for it.
     */
    class ChapterDownloadCancelListener implements APP.ProgressCancelListener {
        @Override
        public void onCancel(Object o) {
            ChapterDownloadManager.getInstance().removeTask((String) o);
            BookBrowserFragment.this.layoutCore.onStopAutoScroll();
            BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    /**
     * Cancelling the opening progress closes the whole activity with exit reason 2.
     */
    class OpenCancelListener implements APP.ProgressCancelListener {
        @Override
        public void onCancel(Object o) {
            BookBrowserFragment.this.setExitReason(2);
            BookBrowserFragment.this.getActivity().finish();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 111:
                try {
                    // Epub books are judged only by whether the downloaded file exists. Before the
                    // book has opened, a missing file ends the reader; after that, only this
                    // chapter load fails.
                    if (isEpubBook()) {
                        String path2 = (String) msg.obj;
                        if (!StringUtils.isEmpty(path2) && FILE.isExist(path2)) {
                            layoutCore.notifyDownLoadChapFinish(true);
                        } else if (!bookOpened2) {
                            setOpenFailResult(9, null, "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::");
                            finish();
                        } else {
                            layoutCore.onStopAutoScroll();
                            layoutCore.notifyDownLoadChapFinish(false);
                        }
                    } else {
                        int idx = PATH.getChapIDByChapPathName((String) msg.obj);
                        // A finish for any chapter other than the one awaited is ignored. The
                        // break also skips reloadFeePage and hideProgressDialog, so the progress
                        // dialog stays up for the awaited chapter.
                        if (idx != loadingChapId) {
                            break;
                        }
                        loadingChapId = -1;
                        String path = PATH.getChapPathName(book.getBookItem().mBookID, idx);
                        LOG.E("LOG", "append chap:" + path);
                        ZLError errorInfo = new ZLError();
                        boolean retValue = layoutCore.appendChap(path, book.getBookItem().mType, errorInfo);
                        layoutCore.notifyDownLoadChapFinish(retValue);
                        // A failed append is reported only for a valid book path, and never for
                        // error code 205. When a ".error" copy of the chapter exists, its path is
                        // reported instead.
                        if (OpenPathValidator.isValid(bookPath) && !retValue && errorInfo.code != 205) {
                            ArrayMap<String, String> aMap = new ArrayMap<>();
                            aMap.put("book_id", getBookIdString());
                            aMap.put("bookPath", bookPath);
                            aMap.put("chapPath", FILE.isExist(path + ".error") ? path + ".error" : path);
                            aMap.put("scene_reason_code", String.valueOf(errorInfo.code));
                            aMap.put("error_msg", "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::" + errorInfo.toString());
                            aMap.put("scene_reason", String.valueOf(4));
                            Reporter.report(ReportField.OPEN_BOOK, aMap);
                        }
                    }
                    // Runs after both the epub and non-epub branches; an exception in either one
                    // skips it, but hideProgressDialog below still runs.
                    reloadFeePage(-1);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                hideProgressDialog();
                break;
            case 112:
                // Only the chapter being waited for gets the toast and clears loadingChapId. The
                // engine is told the load failed in either case.
                if (PATH.getChapIDByChapPathName((String) msg.obj) == loadingChapId) {
                    hideProgressDialog();
                    APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                    loadingChapId = -1;
                } else {
                    APP.sendEmptyMessage(118);
                }
                layoutCore.notifyDownLoadChapFinish(false);
                break;
            case 113:
                showCatalogWindow(true);
                hideProgressDialog();
                break;
            case 114:
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.refresh_tip_error));
                break;
            case 117:
            case 118:
                break;
            case 119:
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                break;
            case 121: {
                DOWNLOAD_INFO downloadInfo = (DOWNLOAD_INFO) msg.getData().getSerializable("downloadInfo");
                // Progress text is shown only while a chapter download is tracked, and only for
                // this book's chapter file larger than 150000 in status 1 or 4.
                if (downloadChapId > 0) {
                    String checkPath = mBookId + "/c-" + downloadChapId + ".zycp";
                    if (downloadInfo != null && !TextUtils.isEmpty(downloadInfo.filePathName)
                            && downloadInfo.filePathName.endsWith(checkPath)
                            && downloadInfo.fileTotalSize > 150000
                            && (downloadInfo.downloadStatus == 1 || downloadInfo.downloadStatus == 4)) {
                        // The size floor keeps the divisor at 1500 or more, so it is never zero.
                        // For example, 60000 of 300000 gives 60000 / 3000 = 20%.
                        APP.showProgressDialog("\u6b63\u5728\u8bfb\u53d6\u56fe\u4e66 "
                                + downloadInfo.fileCurrSize / (downloadInfo.fileTotalSize / 100) + "% ");
                    }
                }
                if (downloadView != null && downloadInfo != null) {
                    downloadView.onProgress(downloadInfo.filePathName);
                }
                break;
            }
            case 122:
                if (downloadView != null) {
                    downloadView.onFinish();
                }
                break;
            case 123:
                APP.showToast(FILE.getNameNoPostfix((String) msg.obj)
                        + getResources().getString(R.string.download_complete));
                break;
            case 124:
                if (downloadView != null) {
                    downloadView.onProgress((String) msg.obj);
                }
                break;
            case 361:
                ChapterDownloadManager.getInstance().startDownload(msg.arg1, msg.arg2, 1);
                break;
            case 362: {
                // With no network the chapter is not requested at all, and loadingChapId keeps its
                // old value.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    return true;
                }
                int itemId = book.getBookItem().mBookID;
                int chapterIdx = (Integer) msg.obj;
                PATH.getChapPathName(itemId, chapterIdx);
                // Set before the download starts, so the finish (111) and fail (112) handlers can
                // match this chapter.
                loadingChapId = chapterIdx;
                ChapterDownloadManager.getInstance().initBook(itemId, 1);
                // Any task already queued for this chapter path is removed before the download is
                // started again.
                ChapterDownloadManager.getInstance().removeTask(PATH.getChapPathName(itemId, chapterIdx));
                String downloadUrl = ChapterDownloadManager.getInstance().startDownload(itemId, chapterIdx, 0);
                // downloadUrl is handed to the dialog with ChapterDownloadCancelListener, which
                // casts it to String and removes that task on cancel.
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new ChapterDownloadCancelListener(),
                        downloadUrl);
                break;
            }
            case 363:
                break;
            case 405:
            case 406:
                hideProgressDialog();
                // A closed chapter-fee dialog keeps an already opened epub on screen; every other
                // case leaves the reader.
                if (!isEpubBook() || !bookOpened2) {
                    finish();
                }
                break;
            case 410:
                book.reloadBook();
                break;
            case 411:
                layoutCore.reloadChapterPatchItem(false);
                refreshIdeas();
                break;
            case 450:
                break;
            case 451: {
                Intent intent = new Intent();
                intent.setClass(getActivity(), Activity_RestMinder.class);
                if (book != null && book.getBookItem() != null) {
                    intent.putExtra("bname", book.getBookItem().mName);
                    intent.putExtra("bid", book.getBookItem().mBookID);
                }
                startActivity(intent);
                // Clears any pending reminder before rescheduling, so only one reminder is ever
                // queued.
                getHandler().removeMessages(451);
                long restMindTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
                if (restMindTime > 0L) {
                    // restMindTime is in minutes
                    getHandler().sendEmptyMessageDelayed(451, restMindTime * 60000L);
                }
                break;
            }
            case 2000:
                if (msg.obj == null) {
                    return true;
                }
                showHighlightPopup((TwoPointF) msg.obj, false, false);
                break;
            case 2001:
                if (msg.arg1 == HighLighter.SelectMode.line.ordinal()) {
                    // -36352 is the colour used when no highlight colour has been saved.
                    int colorInt = SPHelper.getInstance().getInt("HighlightColor", -36352);
                    try {
                        book.addHighlight((String) null, colorInt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    BEvent.event("ps_highlight_line");
                    TaskMgr.getInstance().addFeatureTask(16);
                }
                updateView();
                break;
            case 7007:
                if (view != null && msg.obj != null && msg.obj instanceof TwoPointF) {
                    view.setPoints((TwoPointF) msg.obj, msg.arg1);
                }
                break;
            case 7008:
                if (view != null) {
                    view.invalidate();
                }
                break;
            case 7009:
                setHighlightMode(msg.arg1 == 1);
                break;
            case 8000:
                showReadMenu();
                break;
            case 8001:
                hideReadMenu();
                break;
            case 10101:
                onLegacyStringEvent((String) msg.obj, false, true);
                break;
            case 10102:
                onLegacyStringEvent((String) msg.obj, true, false);
                break;
            case 90001:
                onBookOpening();
                break;
            case 90002:
                onBookOpened();
                break;
            case 90003:
                showOpenError(false);
                break;
            case 90004:
                try {
                    reloadContent();
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
                break;
            case 90005:
                showOpenError(true);
                break;
            case 90006:
                showPageGuide();
                break;
            case 90007:
                onPageTurn(false);
                break;
            case 90008:
                onPageTurn(true);
                break;
            case 90009:
                // Before the book has opened, more than two chapter download requests end the open
                // attempt instead of starting another download.
                if (!bookOpened2 && needDownChapCount > 2) {
                    setOpenFailResult(9, null, "on case MSG.MSG_JNI_NEED_DOWN_CHAP::");
                    finish();
                    break;
                }
                downloadChapter(msg.arg1, msg.arg2);
                break;
            case 90010:
                requestChapterFee(msg.arg1, msg.arg2);
                break;
            case 90012:
            case 90013:
                onPageChanged(msg.arg1);
                break;
            case 90014:
                onChapterChanged();
                break;
            case 90016:
                if (!isEpubBook()) {
                    onTxtChapterChanged(msg.arg1);
                }
                break;
            case 90017:
                onAutoScrollStart();
                break;
            case 90018:
                onAutoScrollStop();
                break;
            case 90019:
                turnPage(-1);
                break;
            case 90020:
                turnPage(1);
                break;
            case 90022:
                stopAutoScroll();
                break;
            case 90023:
                onAutoScrollSpeed(msg.arg1);
                break;
            case 90024: {
                // Passes a 1-based chapter number: the engine's x index if one was sent, otherwise
                // the current index, plus one.
                int chapter = (msg.obj != null ? ((JNIMessageInts) msg.obj).x : layoutCore.getChapIndexCur()) + 1;
                showChapterEnd(msg.arg1, msg.arg2, chapter, this.rect);
                break;
            }
            case 90025:
                showLink((JNIMessageStrs) msg.obj, this.rect);
                break;
            case 90026:
                openUrl((JNIMessageStrs) msg.obj);
                break;
            case 90028:
                showFootnote((JNIMessageStrs) msg.obj, this.rect);
                break;
            case 90029:
                showNote((JNIMessageStrs) msg.obj, this.rect);
                break;
            case 90030:
                showImage((JNIMessageStrs) msg.obj, msg.arg1, this.rect, false);
                break;
            case 90031:
                showImage((JNIMessageStrs) msg.obj, msg.arg1, this.rect, true);
                break;
            case 90032:
                showVideo((JNIMessageStrs) msg.obj, this.rect);
                break;
            case 90034:
                onLayoutProgress(msg.arg1);
                break;
            case 90035:
                onLayoutFinish();
                break;
            case 90036: {
                JNIMessageInts ints = (JNIMessageInts) msg.obj;
                showIdeaEntry(msg.arg1, msg.arg2, ints.x, ints.y);
                break;
            }
            case 90037:
                LOG.I("GZGZ_Fee", "MSG_JNI_NAVIGACION_SUCCESS");
                try {
                    onNavigationSuccess();
                    // Read progress is not updated while the menu is open.
                    if (!isMenuShowing()) {
                        updateReadProgress();
                    }
                    refreshAfterNavigation(msg.arg1 == 1);
                    if (readMenuBar != null && readMenuBar.isShown()) {
                        // The reset button is enabled only while the current position differs from
                        // the reset position.
                        readMenuBar.setResetButtonStatus(!book.getCurrentPosition().equals(book.getResetPosition()));
                    }
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
                break;
            case 90038:
                onNavigationFail();
                break;
            case 90039:
            case 90040:
                break;
            case 90041:
                // The timeout is cleared on the TTS window before it is dismissed.
                ttsController.stop(BID.TTSStopBy.notRecord, false);
                if (mControl.isShowing(900000004)) {
                    AbsWindow window = mControl.getWindow(900000004);
                    if (window != null && window instanceof WindowReadTTS) {
                        ((WindowReadTTS) window).setTTSTimeout(0);
                    }
                    mControl.dissmiss(900000004);
                }
                break;
            case 90042:
                ttsController.stop(BID.TTSStopBy.back, true);
                break;
            case 90043:
                ttsController.resume();
                break;
            case 90044:
                ttsController.replay();
                break;
            case 90045:
                // The pause runs with notifications turned off, and they are turned back on
                // straight after.
                ttsController.setNotifyEnabled(false);
                ttsController.pause();
                ttsController.setNotifyEnabled(true);
                break;
            case 90046:
                ttsController.next();
                break;
            case 90047:
                ttsController.setWaiting(true);
                break;
            case 90048:
                showAudio((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
                break;
            case 90049:
                if (guideHelper != null && guideHelper.isShowing()) {
                    guideHelper.dismiss();
                }
                // If the TTS window is open, dismissing it is all this does; onTtsStop runs only
                // when the window is not showing.
                if (mControl.isShowing(900000004)) {
                    mControl.dissmiss(900000004);
                    break;
                }
                onTtsStop(0);
                break;
            case 90050:
                onTtsProgress(msg.arg1, msg.arg2);
                break;
            case 90052:
                if (galleryManager != null) {
                    galleryManager.show(this.rect, 2, msg.arg2, msg.arg1, true);
                }
                break;
            case 90053:
                if (galleryManager != null) {
                    galleryManager.show(this.rect, 1, msg.arg2, msg.arg1, false);
                }
                break;
            case 90054:
                if (galleryManager != null) {
                    galleryManager.show(this.rect, 2, msg.arg2, msg.arg1, false);
                }
                break;
            case 90055:
                showGallery((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
                break;
            case 90056: {
                // Epub chapter indexes are sent 0-based and passed on 1-based; other books have no
                // chapter here and get -9527.
                int invalidChapter = -9527;
                DebugLogger.getInstance().clear();
                DebugLogger.getInstance().log("chapFee,MSG_JNI_NEED_DOWN_DRM_TOKEN,bookId=" + msg.arg1
                        + ",chapter=" + (isEpubBook() ? msg.arg2 + 1 : -9527));
                openChapter(msg.arg1, isEpubBook() ? msg.arg2 + 1 : invalidChapter);
                break;
            }
            case 90057:
                hideProgressDialog();
                downloadDrmTimeStamp();
                break;
            case 90058: {
                int invalidChapter = -9527;
                DebugLogger.getInstance().clear();
                DebugLogger.getInstance().log("chapFee,MSG_JNI_DRM_TOKEN_EXPIRE,bookId=" + msg.arg1
                        + ",chapter=" + (isEpubBook() ? msg.arg2 + 1 : -9527));
                // Same conversion as 90056, but the chapter is opened forced because the token has
                // expired.
                openChapterForced(msg.arg1, isEpubBook() ? msg.arg2 + 1 : invalidChapter);
                break;
            }
            case 90059:
            case 90060:
                break;
            case 90062: {
                JNIMessageStrs strs = (JNIMessageStrs) msg.obj;
                if (strs != null) {
                    // A later value for the same key replaces the earlier one.
                    bookMetaMap.put(strs.str1, strs.str2);
                }
                break;
            }
            case 90064:
                showRemark((JNIMessageStrs) msg.obj, this.rect);
                break;
            case 90065:
                showBookLink((JNIMessageStrs) msg.obj, msg.arg1, msg.arg2);
                break;
            case 90066: {
                ConfigMgr instance = ConfigMgr.getInstance();
                instance.load();
                RenderConfig config = instance.getReadConfig().buildRenderConfig();
                // The int expression is divided before it becomes a float. For example, a
                // 1080-wide view and a 300-wide panel give left 390 and right 690.
                float left = (viewWidth <= 0
                        ? DeviceInfor.DisplayWidth(getActivity())
                        : viewWidth - APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) / 2;
                float right = APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width) + left;
                // Without a measured height, the status bar height is subtracted from the display
                // height only when the system bar is shown.
                float bottom = viewHeight <= 0
                        ? DeviceInfor.DisplayHeight(getActivity())
                        - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? Util.getStatusBarHeight() : 0)
                        : viewHeight;
                // The panel is as tall as the info bar and sits on the bottom edge.
                float top = bottom - config.getInfoBarHeight();
                showIdeaPanel(new Rect((int) left, (int) top, (int) right, (int) bottom), false,
                        layoutCore.getChapIndexCur() + 1, 0, 0);
                break;
            }
            case 90067: {
                final int resId = msg.arg1;
                int publishId = msg.arg2;
                String fileURL = URL.URL_EPUB_PUB_RES_DOWNLOAD + "&bookId=" + resId;
                // The file is first written under version 0 and renamed to its real version after
                // the download.
                final String filePath = PATH.getSerializedEpubResPathName(resId, 0);
                DownloadRequest downloadRequest = new DownloadRequest(resId, fileURL, filePath);
                ResourceDownloader.getInstance().download(downloadRequest, new TaskListener() {
                    @Override
                    public void onFinish(Task task, boolean taskFinish, Object data) {
                        APP.hideProgressDialog();
                        String toFileName = "";
                        String _msgLog = "";
                        boolean renamed;
                        if (taskFinish) {
                            // Before the book opens, a missing file whose key is already cached is
                            // enough to retry the open.
                            if (!BookBrowserFragment.this.bookOpened2 && !FILE.isExist(filePath)
                                    && EpubKeyHelper.isPubResCached(resId)) {
                                BookBrowserFragment.this.reloadContent();
                                return;
                            }
                            int _version = core.getSerialEpubPubResVersion(filePath);
                            toFileName = PATH.getSerializedEpubResPathName(resId, _version);
                            _msgLog = BookBrowserFragment.this.buildRenameLog(filePath, toFileName, true);
                            renamed = FILE.rename(filePath, toFileName);
                            // A failed rename still counts as success when the versioned file
                            // already exists.
                            if (!renamed) {
                                renamed = FILE.isExist(toFileName);
                            }
                            if (renamed) {
                                if (!BookBrowserFragment.this.bookOpened2) {
                                    BookBrowserFragment.this.reloadContent();
                                } else {
                                    BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(true);
                                }
                            }
                        } else {
                            // A failed download always ends up in the failure branch below.
                            renamed = taskFinish;
                        }
                        if (!renamed) {
                            // Before the book has opened, a failure ends the reader, and the
                            // report says why. After that, only the pending chapter load fails.
                            if (!BookBrowserFragment.this.bookOpened2) {
                                StringBuilder builder = new StringBuilder();
                                builder.append("on case MSG.MSG_JNI_NEED_DOWN_PUBLIC_RES -- taskFinish=");
                                builder.append(taskFinish);
                                if (!taskFinish) {
                                    builder.append(" ; data=");
                                    builder.append(data == null ? "null" : data.toString());
                                } else {
                                    builder.append(" \uff1b ");
                                    // For a finished but failed rename, the report adds a write
                                    // test and logs of the rename before and after.
                                    builder.append(Util.testWriteFile());
                                    builder.append(" \uff1b ");
                                    builder.append(_msgLog);
                                    builder.append(" \uff1b ");
                                    builder.append(BookBrowserFragment.this.buildRenameLog(filePath, toFileName, false));
                                }
                                builder.append("::");
                                BookBrowserFragment.this.setOpenFailResult(9, null, builder.toString());
                                BookBrowserFragment.this.finish();
                            } else {
                                BookBrowserFragment.this.layoutCore.onStopAutoScroll();
                                BookBrowserFragment.this.layoutCore.notifyDownLoadChapFinish(false);
                            }
                        }
                    }
                });
                break;
            }
            case 90069:
                if (ttsController != null) {
                    ttsController.stop(BID.TTSStopBy.notRecord, true);
                    if (book.getCurrentChapIndex() != msg.arg1) {
                        layoutCore.onGotoChap(msg.arg1);
                    }
                }
                break;
            case 90070:
                stopAutoScroll();
                if (book.getCurrentChapIndex() != msg.arg1) {
                    layoutCore.onNextPage(0, 0);
                }
                break;
            case 90071:
                if (msg.obj != null && book != null && !book.isLocalBook()) {
                    ReadOrder chapOrder = (ReadOrder) msg.obj;
                    if (chapOrder != null && chapOrder.downloadInfo != null
                            && chapOrder.downloadInfo.bookId == book.getBookItem().mBookID) {
                        // The cache key is the book id followed directly by the chapter id as
                        // text, e.g. book 12 chapter 345 gives "12345".
                        String key = String.valueOf(chapOrder.downloadInfo.bookId) + chapOrder.downloadInfo.chapterId;
                        ReadOrder orderCached = BookBrowserPresenter.orderCache.get(key);
                        if (orderCached != null) {
                            BookBrowserPresenter.orderCache.remove(orderCached);
                            // An earlier preview is carried into the new order unless it is empty
                            // or the error marker; the auto-buy switch is carried over when both
                            // orders have fee info.
                            if (!TextUtils.isEmpty(orderCached.mPreReadValue)
                                    && !"fee_preview_load_error".equals(orderCached.mPreReadValue)) {
                                chapOrder.mPreReadValue = orderCached.mPreReadValue;
                            }
                            if (chapOrder.mFeePreInfo != null && orderCached.mFeePreInfo != null) {
                                chapOrder.mFeePreInfo.mAutoBuySwitch = orderCached.mFeePreInfo.mAutoBuySwitch;
                            }
                        }
                        BookBrowserPresenter.orderCache.put(String.valueOf(chapOrder.downloadInfo.bookId)
                                + chapOrder.downloadInfo.chapterId, chapOrder);
                        if (chapOrder.downloadInfo != null && chapOrder.chargingInfo != null
                                && chapOrder.chargingInfo.price > 0.0F) {
                            // feeUnit 0 marks the first priced order; that one reloads with -2
                            // instead of a chapter id.
                            boolean firstToml = mPresenter.feeUnit == 0;
                            mPresenter.feeUnit = chapOrder.downloadInfo.feeUnit;
                            // A preview is fetched only when the order has none and a preview URL
                            // is given; without a URL the preview is hidden.
                            if (TextUtils.isEmpty(chapOrder.mPreReadValue)) {
                                if (TextUtils.isEmpty(chapOrder.downloadInfo.chapterPreReadUrl)) {
                                    mPresenter.showPreRead = false;
                                } else {
                                    mPresenter.showPreRead = true;
                                    LOG.I("GZGZ_Fee", "loadChapPreRead:" + chapOrder.downloadInfo.chapterId);
                                    mPresenter.loadChapterPreRead(String.valueOf(chapOrder.downloadInfo.bookId),
                                            chapOrder);
                                }
                            } else {
                                mPresenter.showPreRead = true;
                            }
                            if (firstToml) {
                                reloadFeePage(-2);
                            } else {
                                reloadFeePage(chapOrder.downloadInfo.chapterId);
                            }
                        }
                    }
                }
                break;
            case 90072:
                if (book != null && !book.isLocalBook()) {
                    int bookId = msg.arg1;
                    if (bookId != book.getBookItem().mBookID) {
                        break;
                    }
                    int chapId = msg.arg2;
                    String key = String.valueOf(bookId) + chapId;
                    ReadOrder chapOrder = BookBrowserPresenter.orderCache.get(key);
                    // The error marker is stored so the fee page stops waiting for a preview;
                    // 90071 never copies this marker into a new order.
                    if (chapOrder == null) {
                        ReadOrder failedOrder = new ReadOrder();
                        failedOrder.mPreReadValue = "fee_preview_load_error";
                        BookBrowserPresenter.orderCache.put(key, failedOrder);
                        reloadFeePage(chapId);
                    } else if (TextUtils.isEmpty(chapOrder.mPreReadValue)) {
                        chapOrder.mPreReadValue = "fee_preview_load_error";
                        reloadFeePage(chapId);
                    }
                }
                if (readMenuBar != null && readMenuBar.isShown()) {
                    readMenuBar.refreshChapUI();
                }
                break;
            case 90073:
                try {
                    // Exceptions, such as msg.obj not holding an Integer, are ignored.
                    if (msg.obj != null && book != null && !book.isLocalBook()) {
                        reloadFeePage(((Integer) msg.obj).intValue());
                    }
                } catch (Exception e) {
                }
                break;
            case 920001:
                // A pending batch order suppresses the chapter-finish notice, and the flag is
                // cleared after the fee page reloads.
                if (!isBatchOrderPending && msg.arg1 == 1) {
                    layoutCore.notifyDownLoadChapFinish(true);
                }
                reloadFeePage(-1);
                isBatchOrderPending = false;
                break;
            case 920002:
                if (needReloadOnOpen) {
                    APP.showToast(APP.getString(R.string.refresh_tip_error));
                    finish();
                }
                break;
            case 920003:
                // The loading dialog is skipped while a batch order is pending.
                if (!isBatchOrderPending) {
                    APP.showProgressDialog(AppConstants.TIP_LOADING, new ChapterFeeManager.CancelHandler());
                }
                // fall through
            case 920004:
                if (!bookOpened2) {
                    finish();
                    break;
                }
                if (readMenuBar != null && readMenuBar.isShown()) {
                    readMenuBar.refreshChapUI();
                }
                break;
            case 920005:
                if (!bookOpened2) {
                    String detail;
                    if (msg.obj == null) {
                        detail = "";
                    } else {
                        detail = String.valueOf(msg.obj);
                    }
                    // The failure detail is cut to its first 3000 characters.
                    setOpenFailResult(9, null, "on case MSG.MSG_SERIALIZED_EPUB_CHAPFEE_FEETASK_FAIL::"
                            + (detail.length() > 3000 ? detail.substring(0, 3000) : detail));
                    finish();
                } else {
                    layoutCore.onStopAutoScroll();
                    layoutCore.notifyDownLoadChapFinish(false);
                }
                if (readMenuBar != null && readMenuBar.isShown()) {
                    readMenuBar.refreshChapUI();
                }
                break;
            case 920017:
                showDeleteContentDialog();
                break;
            case 920018:
                handleAdMessage(msg);
                break;
            case -119:
                APP.hideProgressDialog();
                APP.showToast(getResources().getString(R.string.chapter_page_load_error));
                // While a chapter is being played on from an order, the error clears that state,
                // and the reader closes unless an epub is already open.
                if (autoPlayNext) {
                    autoPlayNext = false;
                    tokenChapIndex = -1;
                    if (!isEpubBook() || !bookOpened2) {
                        finish();
                    }
                    return true;
                }
                break;
            case -114:
                book.getBookItem().mBookOverStatus = (Integer) msg.obj;
                layoutCore.setCatalogStatus(((Integer) msg.obj).intValue() == 1);
                break;
            case 141:
                if (canUpdateCatalog()) {
                    updateCatalog();
                    if (msg.obj != null && msg.obj instanceof Boolean && (Boolean) msg.obj) {
                        layoutCore.setCatalogUpdated();
                    }
                }
                break;
            case 250:
                hideProgressDialog();
                APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                loadingChapId = -1;
                break;
            case 300:
                layoutCore.onRefreshPage(false);
                break;
            case 309:
                if (highLighter != null && book != null) {
                    highLighter.setBookMarks(book.getBookMarks());
                }
                break;
            case 413: {
                // Returns without any work once the activity is finishing, or when there is no
                // book item.
                if (isFinishing()) {
                    return true;
                }
                if (book != null && book.getBookItem() != null) {
                    // Both flags are set before the request, so a later -119 error can undo this
                    // state.
                    autoPlayNext = true;
                    orderRequested = true;
                    final int bookID = book.getBookItem().mBookID;
                    if (isEpubBook()) {
                        // Epub books need a 1-based token chapter; with index 0 or below nothing
                        // is requested.
                        if (tokenChapIndex < 1) {
                            return true;
                        }
                        APP.showProgressDialog(APP.getString(R.string.loading_order),
                                new ChapterFeeManager.CancelHandler() {
                                    @Override
                                    public void onCancel(Object p) {
                                        super.onCancel(p);
                                        // Cancelling before the book has opened closes the reader.
                                        if (!BookBrowserFragment.this.bookOpened2) {
                                            BookBrowserFragment.this.finish();
                                        }
                                    }
                                }, null);
                        DebugLogger.getInstance().log("chapFee,MSG_BOOKOPEN_REQUEST_TOKEN_LOGIN,bookId=" + bookID
                                + ",chapter=" + tokenChapIndex);
                        ChapterFeeManager.getInstance().requestToken(bookID, tokenChapIndex, new TaskListener() {
                            @Override
                            public void onFinish(Task task, boolean taskFinish, Object data) {
                                APP.hideProgressDialog();
                                // The content is reloaded after the token request whether it
                                // succeeded or not, but only if the book has not opened yet.
                                if (!BookBrowserFragment.this.bookOpened2) {
                                    BookBrowserFragment.this.reloadContent();
                                }
                            }
                        }, false);
                        break;
                    }
                    String fee_url = "iReaderEpub://book?bookid=" + bookID;
                    buyHelper.buy(getActivity(), book, fee_url);
                    break;
                }
                return true;
            }
            case 454:
                AdManager.reset();
                loadAds();
                break;
            case 456:
                if (!adInitialized) {
                    AdInitializer.init();
                    adInitialized = true;
                }
                break;
            case 600:
                BookCityWindowManager.getInstance().dismiss(feeWindowCallback);
                // The pending fee request is cancelled when nothing is playing and the reader is
                // stopped or its view is disabled. Otherwise TTS is paused and the fee screen
                // opens.
                if (!ttsController.isPlaying() && (isStoped() || !bookView.isEnabled())) {
                    FeeManager.getInstance().cancelPending();
                } else {
                    if (ttsController.isPlaying()) {
                        ttsController.setNotifyEnabled(false);
                        ttsController.pause();
                        ttsController.setNotifyEnabled(true);
                    }
                    Intent intent = new Intent(getActivity(), ActivityFee.class);
                    intent.putExtra("start_from", 1);
                    intent.putExtra("FullScreen", false);
                    startActivityForResult(intent, 4096);
                    // The book view stays disabled while the fee screen (request 4096) is open;
                    // the download view is disabled too when present.
                    bookView.setEnabled(false);
                    if (downloadView != null && downloadView.rootView != null) {
                        downloadView.rootView.setEnabled(false);
                    }
                    Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                }
                APP.hideProgressDialog();
                break;
            case 607:
                this.isAutoScroll = true;
                break;
            case 627:
                // Nothing happens without a fee URL or with no network.
                if (TextUtils.isEmpty(feeUrl)) {
                    return true;
                }
                if (Device.getNetType() == -1) {
                    return true;
                }
                if (!isStoped() && bookView.isEnabled()) {
                    Intent intent = new Intent(getActivity(), ActivityReFee.class);
                    intent.putExtra("url", feeUrl);
                    startActivityForResult(intent, 4097);
                    bookView.setEnabled(false);
                    Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                } else {
                    FeeManager.getInstance().cancelPending();
                }
                APP.hideProgressDialog();
                break;
            case 1000:
                break;
            case 1141: {
                // The dialog is hidden first only for an open book; when a reload is needed it is
                // hidden just before reloading.
                if (bookOpened2) {
                    hideProgressDialog();
                }
                if (isFinishing()) {
                    return true;
                }
                if (needReloadOnOpen) {
                    hideProgressDialog();
                    reloadContent();
                } else if (bookOpened2) {
                    if (addSerialEpubCatalog()) {
                        updateCatalog();
                        // A completed book is stored as status 1, and the engine's catalog status
                        // follows it.
                        int bookOver = ((CatalogBook) book).isCompleted() ? 1 : 0;
                        if (book.getBookItem() != null) {
                            book.getBookItem().mBookOverStatus = bookOver;
                        }
                        layoutCore.setCatalogStatus(bookOver != 0);
                        layoutCore.setCatalogUpdated();
                    }
                    promptCloudProgressSync();
                }
                // The layout listener runs for every outcome except finishing, with 0 as the size
                // when rootView is null.
                if (configListener != null) {
                    configListener.onLayoutChanged(mControl, book, layoutCore, configChanger.getRenderConfig(),
                            rootView != null ? rootView.getWidth() : 0,
                            rootView != null ? rootView.getHeight() : 0, lastSizeCode);
                }
                break;
            }
            case 2003:
                mControl.dissmiss(900000003);
                break;
            case 2006:
                if (isFinishing()) {
                    return true;
                }
                if (layoutCore == null) {
                    return true;
                }
                // Items are cleared before the highlights are reloaded, so old highlights do not
                // stay next to the new ones.
                layoutCore.clearHighlightItems();
                book.reloadHighlights();
                // The chapter UI is refreshed only after the engine reports the book as opened.
                if (mControl != null && layoutCore.isBookOpened()) {
                    refreshChapterUI(true);
                }
                if (ideaManager != null) {
                    ideaManager.refresh();
                }
                promptCloudProgressSync();
                break;
            case 90100:
                showTtsPanel(true);
                break;
            case 200003:
                if (ttsController != null) {
                    ttsController.refreshState();
                }
                break;
            case 910034:
                // The flag is saved even when a different guide is showing; only guide type 19 is
                // dismissed.
                SPHelperTemp.getInstance().setBoolean("guideOld19", true);
                if (guideHelper != null && guideHelper.getGuideType() == 19) {
                    guideHelper.dismiss();
                }
                break;
            case 920008:
                closeNavigationBarIfNoMenu();
                break;
            default:
                return super.handleMessage(msg);
        }
        return true;
    }
}
