package com.torbedor.iReader.read.ui;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountHelper;
import com.torbedor.iReader.adThird.TDHelper;
import com.torbedor.iReader.app.ACTION;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadInfo;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadListener;
import com.torbedor.iReader.core.ebk3.Ebk3Manager;
import com.torbedor.iReader.core.fee.FeeChecker;
import com.torbedor.iReader.core.serializedEpub.EpubKeyHelper;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.dync.DyncPlugin;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.CatalogBook;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Book.SerialEpubBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;
import bookmark.BookMarkStore;
import chapter.BookshelfDictManager;
import chapter.ChapterFeeManager;
import order.OrderResult;
import order.OrderResultListener;
import app.feeinfo.FeeInfo;
import app.reward.RewardRequester;
import privilege.PrivilegeManager;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

    public static final String DICT_FILE_NAME = "dict.utf8.xdb";

    private RectF highlightRect;
    private FeeInfo feeInfo;
    private static int sDefaultFlag = -1;
    private boolean isCached;
    private static int sPendingAction;
    private static int sAdState = 1;
    private FrameLayout mAdContainer = null;
    private IAdView adView = null;
    private IAdView adView2 = null;
    private boolean mPendingFlag;
    private boolean mOptionFlag;
    private long bookLoadTime;
    private boolean bookOpened;
    private boolean isPaused;
    private long drmStartTime;
    private String bookId;

    private void reportChapAdShow(String adID) {
        LOG.D("chapad2", "reportChapAdShowEvent mBook: " + book + " adId: " + adID);
        // Nothing is reported while no book or book item is loaded.
        if (book != null && book.getBookItem() != null) {
            String bookId = book.getBookItem().mBookID + "";
            String bookName = book.getBookItem().mName;
            Map<String, String> postMap = new ArrayMap<String, String>();
            postMap.put("page_type", "reading");
            postMap.put("page_name", bookName);
            postMap.put("page_key", bookId);
            postMap.put("cli_res_type", "show");
            postMap.put("block_type", "ad");
            postMap.put("block_id", adID);
            BEvent.showEvent(postMap, true, null);
            LOG.D("chapad2", "reportChapAdShowEvent done, bookId: " + bookId + " bookName: " + bookName + " adId: " + adID);
        }
    }


    @Override
    public void onSelectionRectChanged(RectF selectionRect) {
        // Stores a copy, so later changes to the caller's rect do not move the highlight. A null
        // rect is ignored, which keeps the last one.
        if (selectionRect != null && !selectionRect.equals(highlightRect)) {
            highlightRect = new RectF(selectionRect);
        }

    }

    public RectF getSelectionRect() {
        return highlightRect;
    }

    private boolean handleAdInsertText(final JNIMessageStrs mss) {
        if (mss.str1.startsWith("iReaderAdInsertText://")) {
            AdProxy proxy = ProxyFactory.createProxy(AdProxy.class);
            boolean isVideoTextType = false;
            if (proxy != null) {
                Bundle bundle = new Bundle();
                bundle.putString("transact_command", "get_video_data");
                bundle.putString("reward_video_position", "VIDEOFREE");
                bundle.putString("param_video", "param_show_is_video_text");
                isVideoTextType = (boolean) proxy.transact(bundle, null).get("param_show_is_video_text");
            }
            if (!isVideoTextType) {
                TDHelper.onEvent("event_A93");
                PrivilegeManager.getInstance().refresh(0, false);
            } else {
                TDHelper.onEvent("event_A91");
                if (proxy != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("transact_command", "show_video");
                    bundle.putString("reward_video_position", "VIDEOFREE");
                    bundle.putString("param_video_bookid", bookId);
                    proxy.transact(bundle, new Callback() {
                        @Override
                        public void onReply(Bundle data, Object... params) {
                            boolean result;
                            if (data != null) {
                                result = data.getBoolean("reward_video_result");
                            } else {
                                result = false;
                            }
                            if (!isFinishing() && getActivity() != null && book != null && (data != null) && result) {
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity() != null) {
                                            try {
                                                shareApp();
                                                hideReadEndAdView();
                                            } catch (Exception e) {
                                                LOG.e(e);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
            return true;
        }
        return false;
    }

    private int mMarkIndex = -1;
    private int mLastIndex = -1;

    private long mStartTime;
    private boolean isBatchOrderPending;
    private Rect visibleRect;
    private BookMarkStore bookMarkStore;
    public LayoutCore layoutCore;
    public BookView bookView;
    public ReadBook book;

    public ConfigChanger configChanger;

    private Time time = new Time();

    /**
     * Holds the fragment weakly so the idea manager does not keep it alive, and does nothing once
     * it is gone.
     */
    private static class IdeaChangeListener implements IdeaManager.OnIdeaChangeListener {
        private WeakReference<BookBrowserFragment> fragmentRef;
        public IdeaChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        // Re-applies the layout when the idea shown at present is among the changed ones.
        @Override
        public void onIdeaListChanged(boolean isDeleted, ArrayList<Integer> ids) {
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null)
                return;

            if (ids.contains(fragmentRef.get().currentIdeaId)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().refreshIdeas();
            }
        }
    }

    class ExtraKeys {
        final static String KEY_CALLBACK = "callback";
        final static String KEY_DATA = "data";
        final static String KEY_LOCATION = "location";
        final static String KEY_BEFORE_CLOSE = "before_close";
    }

    @Override
    protected IntentFilter getIntentFilter() {
        return ACTION.getIntentFilter("com.torbedor.iReader.dj.privilegeBroadCast");
    }

    @Override
    protected void handlerReceive(Context context, Intent mIntent) {
        if (mIntent == null || TextUtils.isEmpty(mIntent.getAction())) {
            return;
        }
        // The privilege broadcast is acted on only while an overlay is showing.
        if ("com.torbedor.iReader.dj.privilegeBroadCast".equals(mIntent.getAction()) && isOverlayShowing(false)) {
            shareApp();
        }
    }

    private boolean buildHtmlItem(String key, int index) {
        // The key names the checkbox state before the tap, so "check_on" clears the auto-buy
        // switch and "check_off" sets it. Both then reload the fee page for that chapter.
        if (key.equals("auto_buy_check_on")) {
            String k = bookId + index;
            ReadOrder order = BookBrowserPresenter.readOrderMap.get(k);
            if (order != null) {
                if (order.mFeePreInfo != null) {
                    order.mFeePreInfo.mAutoBuySwitch = false;
                    reloadFeePage(index);
                }
            }
            return true;
        } else if (key.equals("auto_buy_check_off")) {
            String k = bookId + index;
            ReadOrder order = BookBrowserPresenter.readOrderMap.get(k);
            if (order != null) {
                if (order.mFeePreInfo != null) {
                    order.mFeePreInfo.mAutoBuySwitch = true;
                    reloadFeePage(index);
                }
            }
            return true;
        } else if (key.startsWith("api_command")) {
            String[] params = key.split("@@");
            if (params.length > 1 && !TextUtils.isEmpty(params[1])) {
                loadFeeUrl(params[1], index);
                return true;
            }
        } else if (key.startsWith("api_pop")) {
            return false;
        } else if (key.startsWith("half_h5")) {
            String[] params = key.split("@@");
            if (params.length > 1 && !TextUtils.isEmpty(params[1])) {
                String url = params[1];
                // A book id that does not parse leaves 0, so the book-level auto-buy lookup uses
                // id 0.
                int bookId = 0;
                try {
                    bookId = Integer.parseInt(this.bookId);
                } catch (Exception e) {
                    LOG.e(e);
                }
                boolean autoBuy = FeeChecker.isAutoBuy(bookId);
                // Asks the fee page to keep purchases as assets when auto-buy is on for the book
                // or on this chapter's order.
                if (autoBuy) {
                    url = url + "&save_assets=" + 1;
                } else {
                    String k = this.bookId + index;
                    ReadOrder order = BookBrowserPresenter.readOrderMap.get(k);
                    if (order != null) {
                        if (order.mFeePreInfo != null) {
                            if (order.mFeePreInfo.mAutoBuySwitch) {
                                url = url + "&save_assets=1";
                            }
                        }
                    }
                }
                Intent intent = new Intent(getActivity(), ActivityFee.class);
                intent.putExtra("FullScreen", false);
                intent.putExtra("feeUrl", url);
                intent.putExtra("start_from", 1);
                startActivityForResult(intent, 4096);
                Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
            }
            return true;
        } else if (key.startsWith("full_h5")) {
            String[] params = key.split("@@");
            if (params.length > 1 && !TextUtils.isEmpty(params[1])) {
                DyncPlugin.openUrl(true, getActivity(), params[1], null, -1, true);
            }
            return true;
        } else if (key.startsWith("video_ad")) {
            // The reward video needs an account that is both logged in and bound. Otherwise it is
            // shown only after login completes.
            if (Account.getInstance().isLoggedIn() && Account.getInstance().isBound()) {
                showRewardVideo();
            } else
                AccountHelper.requestLogin(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        showRewardVideo();
                    }
                });
            return true;
        }
        return false;
    }

    private void showRewardVideo() {
        AdProxy proxy = ProxyFactory.createProxy(AdProxy.class);
        if (proxy != null) {
            Bundle bundle = new Bundle();
            bundle.putString("transact_command", "show_video");
            bundle.putString("reward_video_position", "VIDEOFEE");
            bundle.putString("param_video_bookid", bookId);
            bundle.putInt("param_fee_unit", mPresenter.feeType);
            // The chapter is captured before the video plays, so the reward is claimed for the
            // chapter that was open at request time.
            final int chapterId = getChapterId();
            proxy.transact(bundle, new Callback() {
                @Override
                public void onReply(Bundle data, Object... params) {
                    boolean result;
                    if (data != null) {
                        result = data.getBoolean("reward_video_result");
                    } else {
                        result = false;
                    }
                    String nts;
                    if (data != null) {
                        nts = data.getString("param_video_setting_id");
                    } else {
                        nts = "";
                    }
                    // The reward is claimed only with a reply carrying a true result while the
                    // fragment and book are still present.
                    if (!isFinishing() && getActivity() != null && book != null && (data != null) && result) {
                        refreshChapterFee(nts, chapterId);
                    }
                }
            });
        }
    }

    /**
     * Claims the watch reward for the chapter. Both outcomes are posted to the main handler before
     * touching the UI.
     */
    private void refreshChapterFee(String settingId, final int chapId) {
        new RewardRequester().requestWatchReward(RewardRequester.buildRewardParams(settingId, getBookId3(), chapId, 0, mPresenter.feeType), new RewardRequester.RewardCallback() {
            @Override
            public void onSuccess(Object result) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            try {
                                onRewardUnlocked();
                                shareApp();
                                hideReadEndAdView();
                            } catch (Exception e) {
                                LOG.e(e);
                            }
                            // feeType 20 shows the per-chapter success text, and any other fee
                            // type shows the full-book text.
                            if (mPresenter.feeType == 20) {
                                APP.showToast(R.string.reward_sucess_chap);
                            } else {
                                APP.showToast(R.string.reward_sucess_full);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        APP.showToast(R.string.reward_fail);
                    }
                });
            }
        });
    }

    /**
     * Marks the book cached, mirrors that into feeInfo if present, and refreshes the bookmark
     * store for this book.
     */
    private void onRewardUnlocked() {
        isCached = true;
        if (feeInfo != null) {
            feeInfo.isAsset = isCached;
        }
        bookMarkStore.update(bookId);
    }

    /**
     * Requests a fee URL behind a progress dialog; cancelling the dialog cancels the HTTP channel.
     * The dialog is hidden on every path. On code 0 it stays up until the chapter order returns.
     */
    private void loadFeeUrl(final String url, final int index) {
        final HttpChannel ch = new HttpChannel();
        APP.showProgressDialog("加载中...", new APP.CancelCallback() {
            @Override
            public void onCancel(Object execption) {
                ch.cancel();
            }
        });
        HttpEventListener2 htl = new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object msg) {
                switch (msgType) {
                    case 0:
                        APP.hideProgressDialog();
                        break;
                    // The body must be a JSON string. Code 0 orders the chapter on the main
                    // handler, and code 50000 asks for login on the UI thread.
                    case 5:
                        if (msg != null && msg instanceof String) {
                            try {
                                JSONObject json = new JSONObject((String) msg);
                                int code = json.optInt("code");
                                if (code == 0) {
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Orders are cached under the book id string followed
                                            // by the chapter index, so book "123" at index 4 uses
                                            // the key "1234".
                                            String k = bookId + index;
                                            ReadOrder order = BookBrowserPresenter.readOrderMap.get(k);
                                            if (order != null) {
                                                if (order.mFeePreInfo != null) {
                                                    // A switched-on auto-buy choice is saved for the
                                                    // whole book before the chapter is ordered, so later
                                                    // chapters are bought automatically.
                                                    if (order.mFeePreInfo.mAutoBuySwitch) {
                                                        FeeChecker.getInstance().setAutoBuy(book.getBookItem().mBookID, true);
                                                        FeeChecker.saveAutoBuy(book.getBookItem().mBookID, true);
                                                        book.getBookItem().mAutoOrder = 1;
                                                    }
                                                }
                                            }
                                            ChapterFeeManager.getInstance().orderChapter(book.getBookItem().mBookID, index, new OrderResultListener() {
                                                @Override
                                                public void onResult(OrderResult orderInfo, boolean isReloadPage, Object arg) {
                                                    // After ordering, the book is marked cached. A
                                                    // reload-page result sends only the index, otherwise
                                                    // the book id and index are sent.
                                                    APP.hideProgressDialog();
                                                    onRewardUnlocked();
                                                    if (isReloadPage) {
                                                        APP.sendMessage(90073, Integer.valueOf(index));
                                                    } else {
                                                        APP.sendMessage(90072, book.getBookItem().mBookID, index);
                                                    }
                                                }
                                            }, true);
                                        }
                                    });
                                } else if (code == 50000) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AccountHelper.requestLogin(getActivity(), null);
                                        }
                                    });
                                    APP.hideProgressDialog();
                                } else {
                                    APP.hideProgressDialog();
                                }
                            } catch (Exception e) {
                                APP.hideProgressDialog();
                            }
                        } else {
                            APP.hideProgressDialog();
                        }
                        break;
                }
            }
        };
        ch.setHttpListener(htl);
        String url2 = url;
        url2 = URL.appendURLParam(url2);
        ch.requestUrl(url2);
    }

    public boolean isAutoScroll;

    /**
     * Looks up the buttonBrightness field of WindowManager.LayoutParams by reflection. A found
     * field is cached for later calls, while a failed lookup is retried on every call.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField = null;

        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                Class<?> wlClass = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = wlClass.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
            } catch (NoSuchFieldException e1) {
                e1.printStackTrace();
            }
            return false;
        }

        /**
         * Does nothing until isButtonBrightnessSupported has found the field.
         */
        static void setButtonBrightness(WindowManager.LayoutParams params, float value) {
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(params, value);
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
        }
    }

    public static boolean sNightMode;
    public static boolean sKeepState;
    private int paddingPx = Util.dipToPixel2(6);
    private int lastSizeCode = -999;

    class CancelFinishListener implements APP.CancelCallback {
        @Override
        public void onCancel(Object execption) {
            // Cancelling closes the book with result 2 before finishing the activity.
            closeBookWithResult(2);
            getActivity().finish();
        }
    }

    /**
     * Handles a chapter-pack fee result for epub books only. If startIndex is past endIndex, the
     * purchase is reported as failed. Otherwise it orders the pack only when a chapter still needs
     * downloading, and reopens the fee page when none does.
     */
    private void handleFeeMessage(Message msg) {
        if (isEpubBook() && msg.obj != null && msg.obj instanceof ChapPackFeeInfo) {
            ChapPackFeeInfo order = (ChapPackFeeInfo) msg.obj;
            if (order.startIndex > order.endIndex) {
                APP.showToast(APP.getResources().getString(R.string.chap_download_buy_fail));
                int chapCount = layoutCore.getCatalogCount();
                // The fee page is reopened only when the book has a catalog and the failed start
                // chapter lies inside it.
                if (chapCount > 0 && order.startIndex <= chapCount) {
                    if (mControl != null && mControl.isShowing(900000008)) {
                        mControl.dissmiss(900000008);
                    }
                    openFeePage(0, true);
                }
            } else {
                boolean needOrder;
                if (!StringUtils.isEmpty(order.assetInfo)) {
                    try {
                        // assetInfo holds "begin-end" chapter ranges separated by commas
                        String[] list = order.assetInfo.split(",");
                        int listLen = list.length;
                        boolean isPay = false;
                        // Scans each "begin-end" range, clipped to start at order.startIndex. For
                        // example, with assetInfo "3-5,8-9" and startIndex 4, it checks chapters 4
                        // and 5, then 8 and 9. It stops at the first chapter that still needs
                        // downloading.
                        for (int i = 0; i < listLen; i++) {
                            String indexLoc = list[i];
                            String[] loc = indexLoc.split("-");
                            // Entries without exactly one "-" are skipped. A range whose end lies
                            // before startIndex is skipped whole, without parsing its begin.
                            if (loc.length == 2) {
                                int indexEnd = Integer.parseInt(loc[1].trim());
                                if (indexEnd >= order.startIndex) {
                                    int indexBegin = Integer.parseInt(loc[0].trim());
                                    if (indexBegin <= indexEnd) {
                                        indexBegin = indexBegin > order.startIndex ? indexBegin : order.startIndex;
                                        for (int j = indexBegin; j <= indexEnd; j++) {
                                            // Range numbers are one-based while needDownload takes
                                            // a zero-based index, so chapter j is looked up as j -
                                            // 1.
                                            if (((CatalogBook) book).needDownload(j - 1)) {
                                                isPay = true;
                                                break;
                                            }
                                        }
                                    }
                                    // Leaves the outer loop as well once a chapter needing
                                    // download is found, since one is enough to require an order.
                                    if (isPay) {
                                        break;
                                    }
                                }
                            }
                        }
                        needOrder = isPay;
                    } catch (Exception e) {
                        needOrder = true;
                    }
                } else {
                    needOrder = true;
                }
                if (needOrder) {
                    ChapterFeeManager.getInstance().orderChapPack(1, "", order, getFeeCallback(), getIdeaPresenter());
                } else {
                    if (mControl != null && mControl.isShowing(900000008)) {
                        mControl.dissmiss(900000008);
                    }
                    openFeePage(0, true);
                }
            }
        }
    }

    /**
     * Starts a download from the first chapter at or after the current one that still needs
     * downloading. If a download for the book is already running, only a toast is shown.
     */
    private void downloadChapters() {
        BookItem bi = book.getBookItem();
        int bookID = bi.mBookID;
        boolean idDownloading = false;
        if (bi.mType == 24) {
            // Type 24 books may be queued under either the main or the alternate key, so both are
            // checked before another download is started.
            idDownloading = BookshelfDictManager.getInstance().isDownloading(EpubKeyHelper.getKey(bookID + ""))
                    || BookshelfDictManager.getInstance().isDownloading(EpubKeyHelper.getAltKey(bookID + ""));
        } else {
            idDownloading = Ebk3Manager.getInstance().isDownloading(bi.mFile);
        }
        if (idDownloading) {
            APP.showToast(R.string.chap_download_ing);
            return;
        } else {
            APP.showToast("开始下载");
        }
        if (book instanceof SerialEpubBook || book instanceof CatalogBook) {
            int startIndex;
            if (bi.mType == 24) {
                // Type 24 books are handled as CatalogBook. If no chapter needs downloading,
                // startIndex ends at getChapterCount().
                for (startIndex = book.getCurrentChapIndex(); startIndex < book.getChapterCount(); startIndex++) {
                    if (((CatalogBook) book).needDownload(startIndex)) {
                        break;
                    }
                }
                ChapPackFeeInfo order = new ChapPackFeeInfo();
                order.bookId = bookID;
                order.bookName = bi.mName;
                // Converts the zero-based index to the one-based number the order uses. For
                // example, if zero-based chapter 4 is the first one missing, startIndex is 5.
                order.startIndex = startIndex + 1;
                String url = URL.URL_EBK3_KEY_DOWNLOAD + bookID;
                url = URL.appendURLParam(url);
                ChapterFeeManager.getInstance().orderChapPack(1, url, order, getFeeCallback(), getProgressListener());
            } else {
                for (startIndex = book.getCurrentChapIndex(); startIndex < book.getChapterCount(); startIndex++) {
                    if (((SerialEpubBook) book).needDownload(startIndex)) {
                        break;
                    }
                }
                // Same zero-based to one-based shift for the Ebk3 download. The download runs up
                // to book.getChapterCount().
                startIndex = startIndex + 1;
                // Completion is routed to onDownloadComplete, which shows a toast only on success.
                Ebk3Manager.getInstance().setDownloadListener(new Ebk3DownloadListener() {
                    @Override
                    public void onEventProgress(Ebk3DownloadInfo info, boolean success) {
                        onDownloadComplete(success);
                    }
                });
                Ebk3Manager.getInstance().download(bookID, startIndex, bi.mFile, book.getChapterCount());
            }
        }
    }

    /**
     * Shows the success toast on the UI thread of the current activity. A failure shows nothing,
     * and the call is dropped when no activity is current.
     */
    public void onDownloadComplete(final boolean success) {
        if (APP.getCurrActivity() == null) {
            return;
        }
        APP.getCurrActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    APP.showToast(R.string.chap_download_success);
                }
            }
        });
    }

    /**
     * Runs only for epub books while a batch order is pending. It returns without ordering when a
     * download task already exists under either key, so the same pack is never requested twice.
     */
    private void requestChapPackDownload() {
        if (!isEpubBook() || isBatchOrderPending == false) {
            return;
        }
        if (book == null) {
            return;
        }

        String code = EpubKeyHelper.getKey(getBookId3());
        if (BookshelfDictManager.getInstance().getDownloadTask(code) != null) {
            return;
        }
        code = EpubKeyHelper.getAltKey(getBookId3());
        if (BookshelfDictManager.getInstance().getDownloadTask(code) != null) {
            return;
        }

        int startIndex;
        // Same rule as downloadChapters: the first chapter still missing from the current one
        // onward, sent as a one-based startIndex.
        for (startIndex = book.getCurrentChapIndex(); startIndex < book.getChapterCount(); startIndex++) {
            if (((CatalogBook) book).needDownload(startIndex)) {
                break;
            }
        }
        ChapPackFeeInfo order = new ChapPackFeeInfo();
        order.bookId = getBookIdNumber();
        order.bookName = getBookName2();
        order.startIndex = startIndex + 1;
        String url = URL.URL_EBK3_KEY_DOWNLOAD + getBookId3();
        url = URL.appendURLParam(url);
        ChapterFeeManager.getInstance().orderChapPack(1, url, order, getFeeCallback(), getIdeaPresenter());
    }

}
