package com.torbedor.iReader.read.ui;
import android.graphics.Rect;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppConstants;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cloud3.vo.CloudReadProgress;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.drm.TimeStampCallback;
import com.torbedor.iReader.core.ebk3.ChapterDownloadManager;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.OpenErrorInfo;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;
import diagnose.DebugLogger;
import diagnose.OpenPathValidator;
import fee.BookshelfDictManager;
import fee.ChapterFeeManager;
import fee.ReadSessionTracker;
import order.OrderResult;
import order.OrderResultListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

    public static final String DICT = "dict";

    private static int sOpenTimes;

    /*******   reader global object   *******/
    public LayoutCore layoutCore;
    public static boolean isDebugMode;
    public ReadBook book;
    private CloudReadProgress cloudBook;
    public ConfigChanger configChanger;
    public BookView bookView;
    /*******   reader global object   *******/

    /*******   reader global Info   *******/
    public String bookFileName;
    public String bookPath;
    public boolean isAutoScroll;
    public MotionEvent lastMotionEvent = null;
    /*******   reader global Info   *******/
    public String bookType = "";

    /*******   reader Tts   *******/
    private TtsController ttsController;

    /*******   reader Menu Bar   *******/
    private ReadMenu_Bar readMenuBar;
    /*******   reader Menu Bar   *******/

    private SystemBarTintManager tintManager;

    private AbsWindow annotationWindow;

    public static boolean sNightMode;
    private FrameLayout rootLayout;

    private static class IdeaChangeListener implements IdeaManager.OnIdeaListChangedListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeListener(BookBrowserFragment presenter) {
            fragmentRef = new WeakReference<BookBrowserFragment>(presenter);
        }

        @Override
        public void onIdeaListChanged(boolean isLongReviewChanged, ArrayList<Integer> updateIdeaIds) {
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null)
                return;
            if (updateIdeaIds.contains(fragmentRef.get().currentIdeaId)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().refreshIdeas();
            }
        }
    }

    private boolean drmTimeStampOk;//获取DRM时间戳服务器信息是否成功
    private boolean isDrmAuthorized;
    private boolean bookOpened2;
    private int downloadChapId = -1;//防止多次请求已经在请求的章节
    private int lastDrmChapterId;
    private String mOrderSource;

    /*******   reader other   *******/
    private Rect visibleRect;
    private final void setRect(int l, int t, int r, int b) {
        if (visibleRect == null) {
            visibleRect = new Rect();
        }
        visibleRect.left = l;
        visibleRect.top = t;
        visibleRect.right = r;
        visibleRect.bottom = b;
    }

    private Time time = new Time();

    private OpenErrorInfo openErrorInfo = new OpenErrorInfo();

    private boolean isPaused;
    private boolean isFinishOnCancel;
    private long mStartTime;
    private long drmStartTime;

    private String feeUrl;

    class CancelFinishListener implements APP.CancelCallback {

        @Override
        public void onCancel(Object obj) {
            closeBookWithResult(2);
            getActivity().finish();
        }
    }

    class ChapterDownloadCancelListener implements APP.CancelCallback {

        @Override
        public void onCancel(Object param) {
            ChapterDownloadManager.getInstance().cancelTask((String) param);
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    private void stopAutoScroll() {
        layoutCore.onStopAutoScroll();
    }

    /**
     * 获得屏幕唤醒
     */
    private final void keepScreenOn() {
        txtActivity.mForceScreenOn = true;
        if (getHandler() != null) {
            getHandler().removeCallbacks(txtActivity.mOffScreenRunnable);
        }
        txtActivity.setScreenOn();
        hideAudioLayout();
    }

    /**
     * 退出自动阅读，并恢复屏幕唤醒设置
     */
    private final void quitAutoRead() {
        layoutCore.mIsAutoScrolling = false;
        txtActivity.mForceScreenOn = false;
        txtActivity.restScreenOn();
        APP.showToast(R.string.auto_read_quit);
        mControl.dissmiss(900000001);
        txtActivity.offScreenOn();
        try {
            int val = 101 - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed;
            ArrayMap<String, String> map = new ArrayMap<>();
            //停止自动阅读
            String tg = "0";
            map.put("tg", tg);
            map.put("val", val + "");
            BEvent.event("bkmu08", map);
        } catch (Exception e) {

        }
        //启动一个延迟命令来隐藏navbar
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        }, 300L);
        refreshAudioLayout(true);
    }

    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField != null)
                return true;

            try {
                Class<?> layoutParamsClass = Class
                        .forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = layoutParamsClass
                        .getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e2) {
                e2.printStackTrace();
            } catch (NoSuchFieldException e2) {
                e2.printStackTrace();
            }
            return false;
        }

        static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float b) {
            if (buttonBrightnessField == null)
                return;

            try {
                buttonBrightnessField.setFloat(layoutParams, b);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

    }

    private int paddingPx = Util.dipToPixel2(6);

    private final void loadBookInBackground(int bookID) {
        if (bookID != 0) {
            book.getBookItem().mBookID = bookID;
        }
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                if (book != null && !isFinishing()) {
                    book.refreshBookInfo(false);

                }
            }
        });

    }

    private final void sendTtsMessage(JNIMessageStrs msg, int currPages, int CountPages) {
        ttsController.onPageMessage(msg, currPages, CountPages);
    }

    private boolean isShareBookDeleted;
    private Activity_BookBrowser_TXT txtActivity;

    class ExtraKeys {     //param keys
        static final String KEY_LOCATION = "location";
        static final String KEY_BEFORE_CLOSE = "before_close";
        static final String KEY_CALLBACK = "callback";
        static final String KEY_DATA = "data";
    }

    private final void downloadChapterByTurn(int chapId, int chapNum) {
        LOG.I("GZGZ_FEE", "onJNIEventDownChapByTurn,chapId=" + chapId + "chapId=" + chapNum);
        if (isSerializedEpub()) {
            turnSerializedEpubChapter(chapId, chapNum);
        } else {
            String chapPath = PATH.getChapPathName(chapId, chapNum);
            if (FILE.isExist(chapPath)) {
                ZLError pError = new ZLError();
                boolean res = layoutCore.appendChap(chapPath, book.getBookItem().mType, pError);
                layoutCore.notifyDownLoadChapFinish(res);
                if (OpenPathValidator.shouldReport(bookPath) && !res && pError.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookId3());
                    map.put("bookPath", bookPath);
                    String chapPathLast = FILE.isExist(chapPath + ".error") ? chapPath + ".error" : chapPath;
                    map.put("chapPath", chapPathLast);
                    map.put("scene_reason_code", String.valueOf(pError.code));
                    map.put("error_msg", "on onJNIEventDownChapByTurn::" + pError.toString());
                    map.put("scene_reason", String.valueOf(4));
                    ReportManager.report(ReportField.OPEN_BOOK, map);
                }
            } else {
                // 章节未缓存，开始下载
                pendingChapNum = chapNum;
                ChapterDownloadManager.getInstance().cancelTask(chapPath);
                ChapterDownloadManager.getInstance().downloadChapter(chapId, chapNum, 0);
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new ChapterDownloadCancelListener(), chapPath);
            }
        }
    }

    private final void downloadChapterByScroll(int chapId, int chapNum) {
        LOG.E("LOG", "CHapID:" + chapNum);
        if (isSerializedEpub()) {
            turnSerializedEpubChapter(chapId, chapNum);
        } else {
            String chapPath = PATH.getChapPathName(chapId, chapNum);
            if (FILE.isExist(chapPath)) {
                ZLError pError = new ZLError();
                boolean res = layoutCore.appendChap(chapPath, book.getBookItem().mType, pError);
                layoutCore.notifyDownLoadChapFinish(res);
                if (OpenPathValidator.shouldReport(bookPath) && !res && pError.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookId3());
                    map.put("bookPath", bookPath);
                    String chapPathLast = FILE.isExist(chapPath + ".error") ? chapPath + ".error" : chapPath;
                    map.put("chapPath", chapPathLast);
                    map.put("scene_reason_code", String.valueOf(pError.code));
                    map.put("error_msg", "on onJNIEventDownChapByScroll::" + pError.toString());
                    map.put("scene_reason", String.valueOf(4));
                    ReportManager.report(ReportField.OPEN_BOOK, map);
                }
                return;
            } else {
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    layoutCore.onStopAutoScroll();
                    layoutCore.notifyDownLoadChapFinish(false);
                    return;
                }

                pendingChapNum = chapNum;
                ChapterDownloadManager.getInstance().setDownloadType(chapId, 1);
                ChapterDownloadManager.getInstance().cancelTask(chapPath);

                // 章节未缓存，开始下载
                String url = ChapterDownloadManager.getInstance().downloadChapter(chapId, chapNum, 0);
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new ChapterDownloadCancelListener(), url);
            }
        }
    }

    private final void downloadChapterByTts(int chapId, int chapNum) {
        LOG.E("LOG", "CHapID:" + chapNum);
        if (isSerializedEpub()) {
            turnSerializedEpubChapter(chapId, chapNum);
        } else {
            String chapPath = PATH.getChapPathName(chapId, chapNum);
            if (FILE.isExist(chapPath)) {
                ZLError pError = new ZLError();
                boolean res = layoutCore.appendChap(chapPath, book.getBookItem().mType, pError);
                layoutCore.notifyDownLoadChapFinish(res);
                if (OpenPathValidator.shouldReport(bookPath) && !res && pError.code != 205) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("book_id", getBookId3());
                    map.put("bookPath", bookPath);
                    String chapPathLast = FILE.isExist(chapPath + ".error") ? chapPath + ".error" : chapPath;
                    map.put("chapPath", chapPathLast);
                    map.put("scene_reason_code", String.valueOf(pError.code));
                    map.put("error_msg", "on onJNIEventDownChapByTTS::" + pError.toString());
                    map.put("scene_reason", String.valueOf(4));
                    ReportManager.report(ReportField.OPEN_BOOK, map);
                }
            } else {
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    ttsController.onChapterLoadFailed();
                    return;
                }
                pendingChapNum = chapNum;
                ChapterDownloadManager.getInstance().setDownloadType(chapId, 1);
                ChapterDownloadManager.getInstance().cancelTask(chapPath);
                String url = ChapterDownloadManager.getInstance().downloadChapter(chapId, chapNum, 0);
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new ChapterDownloadCancelListener(), url);
            }
        }
    }

    private int pendingChapNum;
    boolean isFirstPage = false;

    /**
     * 下载序列化epub书籍的下一章节
     *
     * @param chapId
     * @param chapNum
     */
    private void turnSerializedEpubChapter(int chapId, int chapNum) {
        LOG.I("GZGZ_FEE", "onSerializedEpubJNITurnChap,chapId=" + chapId + "chapId=" + chapNum);
        String path = PATH.getSerializedEpubChapPathName(chapId, chapNum + 1);
        if (FILE.isExist(path)) {
            if (!bookOpened2) {
                reloadContent();
            } else {
                mOrderSource = "onSerializedEpubJNITurnChap.isExist";
                onChapterDownloaded(chapId, chapNum + 1, false);
                reloadFeePage(chapNum + 1);
            }
        } else {
            DebugLogger.getInstance().reset();
            DebugLogger.getInstance().log("chapFee,onSerializedEpubJNITurnChap,bookId=" + chapId + ",chapter=" + (chapNum + 1));
            downloadChapId = chapNum + 1;
            LOG.I("GZGZ_FEE", "onSerializedEpubJNITurnChap,chapFee=" + false);
            ChapterFeeManager.getInstance().fetchChapter(chapId, chapNum + 1, new OrderResultListener() {
                @Override
                public void onOrderResult(OrderResult result, boolean taskFinish, Object data) {
                    downloadChapId = -1;
                    APP.hideProgressDialog();
                    boolean isExist = false;
                    if (taskFinish) {
                        String path = PATH.getSerializedEpubChapPathName(chapId, chapNum + 1);
                        isExist = FILE.isExist(path);
                        if (isExist) {
                            if (!bookOpened2) {
                                reloadContent();
                            } else {
                                mOrderSource = "onSerializedEpubJNITurnChap.chapFee";
                                onChapterDownloaded(chapId, chapNum + 1, false);
                                reloadFeePage(chapNum + 1);
                            }
                        }
                    }
                    if (!isExist) {
                        if(!bookOpened2){
                            if(!isFinishOnCancel){
                                String msg = "on onSerializedEpubJNITurnChap -- taskFinish=" + taskFinish;
                                if(!taskFinish){
                                    msg = msg + ", data=" + (data == null ? "null" : data.toString());
                                }
                                setOpenFailResult(9, null, msg + "::");
                            }
                            finish();
                        }else{
                            APP.showToast(getResources().getString(R.string.chapter_accept_fail));
                            layoutCore.onStopAutoScroll();
                            layoutCore.notifyDownLoadChapFinish(false);
                        }
                        if (readMenuBar != null && readMenuBar.isShown()) {
                            readMenuBar.refreshChapUI();
                        }
                    }
                }
            }, false);
            showProgressDialog(AppConstants.LOADING_MESSAGE, new ChapterFeeManager.ProgressListener() {
                        @Override
                        public void onCancel(Object param) {
                            isFinishOnCancel = true;
                            super.onCancel(param);
                            layoutCore.onStopAutoScroll();
                            layoutCore.notifyDownLoadChapFinish(false);
                            downloadChapId = -1;
                        }
                    },
                    null);
        }
    }

    public final void applyBookPosition(int position) {
        book.applyPosition(position);
    }

    /**
     * 进行打开指定章节操作
     */
    private final void openChapter(int bookID, int chapNum) {
        openChapterWithDrm(bookID, chapNum, false);
    }

    /**
     * 强制打开指定章节操作
     *
     * @param bookID
     * @param chapNum
     */

    private final void openChapterForced(int bookID, int chapNum) {
        openChapterWithDrm(bookID, chapNum, true);
    }

    /**
     * 带drm限制的打开指定章节
     *
     * @param bookID
     * @param chapNum
     * @param isForce
     */
    private final void openChapterWithDrm(final int bookID, final int chapNum, boolean isForce) {

        if (bookOpened2) {
            isFinishOnCancel = false;
            showProgressDialog(getResources().getString(R.string.opening_tip), new ChapterFeeManager.ProgressListener() {
                @Override
                public void onCancel(Object param) {
                    isFinishOnCancel = true;
                    super.onCancel(param);
                }
            }, null);
        }
        book.getBookItem().mBookID = bookID;
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            hideProgressDialog();
            closeBookWithResult(6);
            getHandler().sendEmptyMessage(405);
        } else if (isSerializedEpub() && lastDrmChapterId == chapNum || !isSerializedEpub() && isDrmAuthorized == true) {
            hideProgressDialog();
            // 同一章节已授权过仍无法打开，不再重复请求
            closeBookWithResult(8);
            getHandler().sendEmptyMessage(405);
            if (!OpenPathValidator.shouldReport(bookPath)) {
                return;
            }
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("book_id", String.valueOf(bookID));
            map.put("bookPath", bookPath);
            ZLError pError = null;
            if (isSerializedEpub()) {
                pError = layoutCore.getLastError();
                map.put("serialized_epub_mark", String.valueOf(1));
                map.put("chapter_id", String.valueOf(chapNum));
            } else {
                pError = layoutCore.getOpenError();
            }
            if (pError != null) {
                map.put("scene_reason_code", String.valueOf(pError.code));
                String error = pError.toString();
                if (isSerializedEpub()) {
                    String error2 = layoutCore.getOpenError() == null ? "" : layoutCore.getOpenError().toString();
                    error = "getLastError=" + error + " ; getOpenError=" + error2 + " ; " + mOrderSource;
                }
                map.put("error_msg", error);
            }
            map.put("scene_reason", String.valueOf(3));

            map.put("isOpenBook", bookOpened2 ? "0" : "1");
            if (bookOpened2) {
                DebugLogger.getInstance().report(map);
            } else {
                ReportManager.report(ReportField.OPEN_BOOK, map);
            }
        } else {
            DebugLogger.getInstance().log("chapFee,onJNIEventDRMTokenInner,bookId=" + bookID + ",chapter=" + chapNum);
            ReadSessionTracker session = new ReadSessionTracker(bookID, chapNum, isForce);
            BookshelfDictManager.getInstance().execute(session, new OrderResultListener() {
                @Override
                public void onOrderResult(OrderResult result, boolean taskFinish, Object data) {
                    hideProgressDialog();
                    if (taskFinish) {
                        try {
                            if (isSerializedEpub()) {
                                lastDrmChapterId = chapNum;
                                if (bookOpened2) {
                                    mOrderSource = "onJNIEventDRMTokenInner,chapterId=" + chapNum;
                                    onChapterDownloaded(bookID, chapNum, true);
                                } else {
                                    openSerializedChapter(chapNum);
                                }
                            } else {
                                isDrmAuthorized = true;
                                getHandler().sendEmptyMessage(410);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            getHandler().sendEmptyMessage(405);
                        }
                    } else if (data instanceof DrmResultInfo) {
                        DrmResultInfo info = (DrmResultInfo) data;
                        if (20708 == info.code) {
                            handleDrmError(info);
                        } else {
                            failOpenWithMessage(info.code, info.msg);
                            getHandler().sendEmptyMessage(405);
                            if (isFinishOnCancel) {
                                return;
                            }
                            if (!OpenPathValidator.shouldReport(bookPath)) {
                                return;
                            }
                            if (info.code == -9527 || info.code == 20706 || info.code == 20707
                                    || info.code == 20704) {
                                return;
                            }
                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("book_id", getBookId3());
                            if (isSerializedEpub()) {
                                map.put("serialized_epub_mark", String.valueOf(1));
                                map.put("chapter_id", String.valueOf(chapNum));
                            }
                            map.put("bookPath", bookPath);
                            map.put("scene_reason_code", String.valueOf(info.code));
                            map.put("error_msg", info.msg);
                            map.put("scene_reason", String.valueOf(2));
                            map.put("isOpenBook", bookOpened2 ? "0" : "1");
                            if (bookOpened2) {
                                DebugLogger.getInstance().report(map);
                            } else {
                                ReportManager.report(ReportField.OPEN_BOOK, map);
                            }
                        }
                    }
                }
            });
        }
    }

    private boolean checkEpubServiceTime(String timeStamp, String errorDetail) {
        int r = 0;
        String error = "";
        if (!StringUtils.isEmpty(timeStamp)) {
            r = core.setMemTime(timeStamp);
            if (r != 0) {
                error = "setMemTime=" + r + ",timeStamp=" + timeStamp;
            }
        } else {
            r = -1;
        }
        // 服务器时间不可用时退回到本机时间
        if (r != 0) {
            long curTime = System.currentTimeMillis() / 1000;
            r = core.setPhoneCurtTime(curTime);
            if (r != 0) {
                error = error + " ; setPhoneCurtTime=" + r + ",curTime=" + curTime;
            }
        }
        if (r == 0) {
            if (isSerializedEpub()) {
                if (!bookOpened2) {
                    reloadContent();
                }
            } else {
                getHandler().sendEmptyMessage(410);
            }
        } else {
            closeBookWithResult(7);
            getHandler().sendEmptyMessage(406);
            error = error + " ; SPtime=" + SPHelper.getInstance().getString("DRM_CORE_PREFIX_EpubServiceTime", "") + " ; " + errorDetail;
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("book_id", getBookId3());
            map.put("bookPath", bookPath);
            map.put("error_msg", error);
            map.put("scene_reason", String.valueOf(8));
            map.put("isOpenBook", bookOpened2 ? "0" : "1");
            if (bookOpened2) {
                DebugLogger.getInstance().report(map);
            } else {
                ReportManager.report(ReportField.OPEN_BOOK, map);
            }
        }
        return r == 0;
    }

    private final void downloadDrmTimeStamp() {
        LOG.E("LOG", "down DRM TimeStamp");

        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            checkEpubServiceTime(null, "NET_TYPE_INVALID=true");
            return;
        }

        if (drmTimeStampOk) {
            closeBookWithResult(7);
            getHandler().sendEmptyMessage(406);
            return;
        }
        DRMHelper drmHelper = new DRMHelper();
        drmHelper.setCallback(new TimeStampCallback() {

            @Override
            public void onComplete(final String timeStamp) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        drmTimeStampOk = checkEpubServiceTime(timeStamp, "onComplete");
                    }
                });
            }

            @Override
            public void onError(final String error) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(error)) {
                            checkEpubServiceTime(null, "onError=" + (error.length() > 500 ? error.substring(0, 500) : error));
                        }
                    }
                });
            }
        });
        drmHelper.start();
    }

}
