package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.EntranceRouter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.CloudReadProgress;
import com.torbedor.iReader.core.ebk3.Ebk3Manager;
import com.torbedor.iReader.core.fee.FeeChecker;
import com.torbedor.iReader.core.serializedEpub.EpubKeyHelper;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideView;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.ad.AdUtil;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager2;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.CatalogBook;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.BookTaskManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowHelper;
import com.torbedor.iReader.ui.view.bookCityWindow.CloseIconListener;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowCallback;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import chapdownload.EpubChapDownloadManager;
import app.feeinfo.FeeInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter>
        implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

    public static boolean isDebugMode = false;

    public static boolean sNightMode = false;

    public static final String DICT_FILE_NAME = "dict.utf8.xdb";

    private long bookLoadTime;
    private boolean isPaused;
    private String bookPath;
    private TtsController ttsController;
    private CloudReadProgress cloudBook;
    private IdeaManager ideaManager;
    private BookPageHelper downloadView;
    private NightShadowBookBrowserFrameLayout nightShadowLayout;
    private GuideView guideHelper;
    public boolean isBookLoaded;
    private IAdView adView;
    private FeeInfo mFeeInfo;
    private CommonWindow cityWindow;
    private WindowWebView cityWebView;
    private boolean epubReady;
    private boolean progressSynced;
    private PluginManager2 dictPlugin;
    private DictPlugin pluginHelper;
    private Activity_BookBrowser_TXT txtActivity;
    private boolean isGuideShown;
    private AbsWindow searchWindow;
    private AbsWindow brightnessWindow;
    private AbsWindow settingWindow;
    private BookTaskManager readTask;
    private BookTaskManager preloadTask;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public BookView bookView;
    public ReadBook book;
    private boolean isFirstPage;
    private long drmStartTime;
    private long mStartTime;
    private boolean bookOpened;
    private boolean isWindowFocused;
    private int brightnessLevel;
    private float brightnessValue;
    private boolean isReloading;
    public String bookType = "";
    private int lastChapterIndex = -1;
    private int smallPadding = Util.dipToPixel2(6);
    private boolean isFullScreen = false;
    private boolean feeHtmlForAllChapters = true;
    boolean isExiting = false;

    private static class IdeaChangeListener implements IdeaManager.IdeaChangeListener {

        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onIdeaListChanged(boolean nochange, ArrayList<Integer> changePara) {
            // The weak reference keeps this listener from holding the fragment alive. Ideas are
            // re-laid out only when the changed paragraphs include currentIdeaId.
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null) {
                if (changePara.contains(fragmentRef.get().currentIdeaId)) {
                    fragmentRef.get().layoutCore.applyConfigChange();
                    fragmentRef.get().refreshIdeas();
                }
            }
        }
    }

    class ExtraKeys {
        static final String KEY_BEFORE_CLOSE = "before_close";
        static final String KEY_CALLBACK = "callback";
        static final String KEY_LOCATION = "location";
        static final String KEY_DATA = "data";
    }

    // 云端进度领先于本地时，弹框询问是否跳转
    private void initNetData() {
        if (layoutCore != null && cloudBook != null) {
            if (progressSynced){
                return;
            }
            if (isEpubBook()){
                if (!epubReady){
                    return;
                }
            }
            // The flag is set before the remaining checks, so the cloud-progress prompt is
            // considered at most once; if any later check returns early, no prompt is offered
            // again. For EPUB books the flag stays unset until epubReady, so an early call can be
            // retried.
            progressSynced = true;
        } else {
            return;
        }

        if (layoutCore.isTempChapterPosition(cloudBook.readPosition)) {
            return;
        }

        if (StringUtils.isEmpty(cloudBook.readPosition) || StringUtils.isEmpty(layoutCore.getPosition())) {
            return;
        }
        if (layoutCore.isPositionInCurPage(cloudBook.readPosition)) {
            return;
        }

        // Only a cloud position strictly ahead of the local one prompts; an equal or earlier cloud
        // position is ignored.
        if (core.comparePosition(layoutCore.getPosition(), cloudBook.readPosition) >= 0) {
            return;
        }

        if (ttsController != null && ttsController.getStatus() == TTSStatus.Play || isFinishing()) {
            return;
        }

        View parent = (View) nightShadowLayout.getParent();
        View decorView = getActivity().getWindow().getDecorView();
        int count, topcount;
        topcount = 1;

        if (decorView != null && decorView instanceof ViewGroup) {
            topcount = ((ViewGroup) decorView).getChildCount();
        }
        if (parent != null && parent instanceof ViewGroup) {
            count = ((ViewGroup) parent).getChildCount();
        } else {
            count = 1;
        }
        // Prompts only when the reading layout's parent holds at most one child and no menu window
        // is open, so the dialog never stacks on another overlay.
        if (count <= 1 && (mControl == null || !mControl.hasShowWindow()) && cloudBook != null) {
            // The format resource takes four arguments in this order: date, time, device name,
            // chapter name. Its night variant is picked only for the colours.
            String color = ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? getString(com.vellelor.iReader.dj.zhdu.R.string.cloud_load_book_sys_night) : getString(com.vellelor.iReader.dj.zhdu.R.string.cloud_load_book_sys);
            String date = Util.compareToday(
                    cloudBook.readTime,
                    System.currentTimeMillis()) ? getString(com.vellelor.iReader.dj.zhdu.R.string.today) : Util.getyyyy_MM_dd(cloudBook.readTime);
            if (StringUtils.isEmpty(cloudBook.readPosition)) {
                return;
            }
            String chapterName = layoutCore.getChapterNameByPosition(cloudBook.readPosition);
            LOG.I("LOG", "rsp.mReadpostion:" + cloudBook.readPosition + " chapName:" + chapterName);
            chapterName = StringUtils.isEmpty(chapterName) ? APP.getString(com.vellelor.iReader.dj.zhdu.R.string.chap_name_none) : chapterName;
            Spanned sp = Html.fromHtml(String.format(color, date,
                    Util.getHH_mm(cloudBook.readTime),
                    StringUtils.isEmpty(cloudBook.deviceName) ? getString(com.vellelor.iReader.dj.zhdu.R.string.device_none) : cloudBook.deviceName,
                    chapterName
            ));

            txtActivity.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int type, Object obj) {
                    // Type 1 returns before the cleanup, leaving cloudBook and the highlight as
                    // they are. Type 11 jumps to the cloud position; every other type just
                    // dismisses.
                    if (type == 1) {
                        return;
                    } else {
                        if (type == 11) {
                            //type = 11 确定更新进度
                            if (layoutCore != null && cloudBook != null) {
                                layoutCore.onGotoPosition(cloudBook.readPosition);
                            }
                        }

                    }
                    resetHighlight();
                    if (mControl != null) {
                        mControl.dissmiss(900000003);
                    }
                    // Clearing cloudBook makes later calls return at the first guard.
                    cloudBook = null;
                }
            });
            ViewGroup contentView = DefaultView.getDefaultContent("", new SpannableStringBuilder(sp));
            txtActivity.getAlertDialogController().showDialog(getActivity(), contentView,
                    APP.getString(com.vellelor.iReader.dj.zhdu.R.string.syc_read_progress), false, false);

        }
    }

    private void dismissWindow(int windowID) {
        mControl.dissmiss(windowID);
        if (downloadView != null) {
            downloadView.onWindowDismiss();
        }
    }

    private void showOldGuide(String tag) {
        if (!GuideHelper.shouldShow("guideOld19", 1001)) {
            return;
        }
        if (guideHelper == null) {
            guideHelper = new GuideView();
        }
        guideHelper.show(getActivity(), nightShadowLayout, "guideOld19");
    }

    // 章节缓存仍在下载时，退出前弹框确认
    private boolean showChapCacheExitDialog() {
        // Without a book item, the hash code and "0" keep the lookup keys non-null.
        BookItem item = book == null ? null : book.getBookItem();
        final String filePath = item == null ? String.valueOf(hashCode()) : item.mFile;
        final String cacheKey = EpubKeyHelper.buildKey(item == null ? "0" : "" + item.mBookID);
        // Returns true when the dialog is shown, so the caller must not close the book itself. The
        // book is closed only after type 12 cancels the download.
        if (isEpubBook() ? EpubChapDownloadManager.getInstance().isDownloading(cacheKey)
                : Ebk3Manager.getInstance().isDownloading(filePath)) {
            APP.showDialog(getString(com.vellelor.iReader.dj.zhdu.R.string.exit_reading),
                    APP.getString(com.vellelor.iReader.dj.zhdu.R.string.chap_download_cache_tip),
                    com.vellelor.iReader.dj.zhdu.R.array.chap_cache_download, new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int type, Object obj) {
                            if (type == 1) {
                                return;
                            }
                            if (type == 12) {
                                if (isEpubBook()) {
                                    EpubChapDownloadManager.getInstance().cancel(cacheKey);
                                } else {
                                    Ebk3Manager.getInstance().cancel(filePath);
                                }
                                closeBook();
                            }
                        }
                    }, null);
            return true;
        }
        return false;
    }

    public void showCommonWindow(String uri) {
        cityWindow = new CommonWindow(getActivity());
        cityWindow.setSize(3);
        cityWindow.setAnimationListener(cityWindowCallback);
        cityWindow.setIClickCloseIconListener(new CloseIconListener() {
            @Override
            public void onClose() {

                BookCityWindowHelper.getInstance().closeWindow(4, cityWindow);
            }
        });
        cityWebView = cityWindow.getWebView();
        cityWebView.setmIWbViewProgListener(cityWebCallback);
        cityWebView.loadUrl(uri);
        BookCityWindowHelper.getInstance().setWindowCallback(cityJsBridge);
        // -1, -1 are MATCH_PARENT for both sides. The window is added hidden and registered under
        // id 4, the same id used to close it.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1);
        cityWindow.setVisibility(View.GONE);
        getActivity().addContentView(cityWindow, layoutParams);
        BookCityWindowHelper.getInstance().addWindow(4, cityWindow);
    }

    private void removeCommonWindow(){
        if(cityWindow != null){
            ViewGroup parent = (ViewGroup) cityWindow.getParent();
            if(parent != null){
                parent.removeView(cityWindow);
            }
        }
        cityWindow = null;
        cityWebView = null;
        // Clearing the callback stops the helper from calling back into a removed window.
        BookCityWindowHelper.getInstance().setWindowCallback((WindowCallback) null);
    }

    private void openBbsPage() {
        // The 250 ms delay defers opening the page; the cid logged here is the 1-based chapter
        // index.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayMap<String, String> ext = new ArrayMap<String, String>();
                ext.put("pos", String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
                ext.put("bid", String.valueOf(book.getBookItem().mBookID));
                ext.put("cid", String.valueOf(layoutCore.getChapIndexCur() + 1));
                BEvent.event("bkmu14", ext);

                int chapterId = getChapterId();
                String url = URL.URL_BOOK_BBS +
                        book.getBookItem().mBookID +
                        "&cid=" + chapterId + "&pk=client_readMenu";
                EntranceRouter.openUrl(getActivity(), url, false, false);
            }
        }, 250);
    }

    /**
     * Returns the current chapter id plus one, or -1 when the current catalog item is not a
     * ChapterItem.
     */
    public int getChapterId() {
        Object catalogItem = layoutCore.getCatalogItemCur();
        if (catalogItem != null && catalogItem instanceof ChapterItem) {
            return ((ChapterItem) catalogItem).getId() + 1;
        }

        return -1;
    }

    public String getChapterName() {
        Object catalogItem = layoutCore.getCatalogItemCur();
        if (catalogItem != null && catalogItem instanceof ChapterItem) {
            return ((ChapterItem) catalogItem).getName();
        }
        return "";
    }

    @Override
    public String onLoadInformationIdeaCountEvent(int chapterIndex, float startpc, int endChapterIndex, float endpc) {
        int ideaCounts;
        try {
            // 跨章节时统计到本章末尾
            float endPercent = chapterIndex != endChapterIndex ? 1.0F : endpc;
            ideaCounts = ideaManager.getIdeaCount(chapterIndex + 1, startpc, endPercent);
        } catch (Exception e) {
            e.printStackTrace();
            ideaCounts = 0;
        }
        return String.valueOf(ideaCounts);
    }

    @Override
    public void startActivityForResult(Intent i, int requestCode) {
        // Both start paths flag landscape so the started screen can skip its exit animation. Only
        // the for-result path also deactivates readTask.
        i.putExtra("disable_exit_anim", getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        super.startActivityForResult(i, requestCode);
        readTask.setActive(false);
    }

    @Override
    public void startActivity(Intent i) {
        i.putExtra("disable_exit_anim", getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        super.startActivity(i);
    }

    public void showAutoScrollTip() {
        // parseInt throws if APP_UPDATE_VERSION is not numeric.
        int version = Integer.parseInt(Device.APP_UPDATE_VERSION);
        // The counter defaults to the current version number and the tip shows while it lies in
        // [version, version + 3). With version 100, the values 100, 101 and 102 each show it once,
        // and 103 stops it. A stored value below the current version never shows it.
        int timestamp = SPHelperTemp.getInstance().getInt("AutoScrollNum", version);
        if (timestamp >= version && timestamp < version + 3) {
            timestamp++;
            SPHelperTemp.getInstance().setInt("AutoScrollNum", timestamp);
            APP.showToast(com.vellelor.iReader.dj.zhdu.R.string.tip_auto_scroll);
        }
    }

    public void fixStatusBarForSdk18() {
        // Applies only on API 18 and only when the reader has hidden the system bar.
        if (Build.VERSION.SDK_INT == 18 && !ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            txtActivity.showSystemStatusBar();
        }
    }

    private boolean isEpubBook() {
        // Book type 24 is what this class treats as EPUB throughout.
        return book != null && book.getBookItem() != null && book.getBookItem().mType == 24;
    }

    /**
     * The newer plugin_dict2 takes priority; the older plugin is created and loaded only when
     * dict2 is not installed.
     */
    private void initDictPlugin() {
        dictPlugin = (PluginManager2) PluginFactory.createPlugin("plugin_dict2");
        if (isDict2Installed()) {
            dictPlugin.loadDict();
        } else {
            pluginHelper = (DictPlugin) PluginFactory.createPlugin("plugin_dict");
            if (isDictInstalled()) {
                DictWrapper.initDict(
                        PluginUtil.getPlugDir("plugin_dict"),
                        true);
                // The engine gets the full file path: plugin directory plus DICT_FILE_NAME.
                core.setDictPath(PluginUtil.getPlugDir("plugin_dict") + DICT_FILE_NAME);
            }
        }
    }

    private boolean isDictInstalled() {
        return pluginHelper != null && FILE.isExist(PluginUtil
                .getPlugDir("plugin_dict")
                + "plugin.meta")
                && pluginHelper.isInstall(0.0,
                false);

    }

    private boolean isDict2Installed() {
        return dictPlugin != null && FILE.isExist(PluginUtil
                .getPlugDir("plugin_dict2")
                + "plugin.meta")
                && dictPlugin.isInstall(0.0,
                false);
    }


    @Override
    public JNIHtmlItem onLoadFeeHtml(int chapID) {

        LOG.I("GZGZ_Fee","onLoadFeeHtml:" + chapID);

        // feeHtmlForAllChapters starts true; when false, only the current chapter gets a fee page.
        if(!feeHtmlForAllChapters && book.getCurChapterIndex() != chapID)
        {
            return null;
        }

        // Returning null means the engine shows no purchase page for this chapter. The checks run
        // from cheapest to the presenter call, and only EPUB books go past this point.
        if(!isEpubBook())
        {
            return null;
        }
        if(book.isInvalid())
        {
            return null;
        }
        // The cast relies on every non-invalid EPUB ReadBook here being a CatalogBook.
        CatalogBook catalogBook = (CatalogBook) book;
        if (!catalogBook.isChapterNeedFee(chapID)) {
            return null;
        }

        if(FeeChecker.isBookFree(book.getBookItem().mBookID)){
            return null;
        }
        if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
            return null;
        }
        // A fee unit of 10 marks whole-book purchase, which is ordered from the server instead of
        // an in-page HTML item; both the fee info and the presenter are checked.
        if(mFeeInfo != null && mFeeInfo.feeUnit == 10) {
            LOG.I("GZGZ_fee", "mFeeInfo.mFeeUnit=10,付费书全本购买直接弹服务端订单");
            return null;
        }

        if(mPresenter != null && mPresenter.feeType == 10){
            LOG.I("GZGZ_fee", "mPresenter.mFeeUnit=10,付费书全本购买直接弹服务端订单");
            return null;
        }
        JNIHtmlItem buyItem = mPresenter.buildHtmlItem(String.valueOf(book.getBookItem().mBookID), chapID);
        return buyItem;
    }

    @Override
    public JNIHtmlItem onLoadPagePatchHtml(final int chapID, final int offset, boolean flag, boolean flag1) {
        // Returning null inserts no ad page. Overlays, ad-free video time and the getBookName()
        // check all suppress ads before the page-turn mode is looked at.
        if (isOverlayShowing(false)) {
            return null;
        }


        boolean isVideoFreeNow = isVideoFreeNow();
        if (isVideoFreeNow) {
            LOG.I("GZGZ_Video", "VideoFree当前在免广告时间内：" + isVideoFreeNow);
            return null;
        }
        if (getBookName()) {
            LOG.I("GZGZ_Video", "VideoFee：付费书，购买了章节，不显示广告");
            return null;
        }

        int mode = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
        // Ads go only into the three page-turn effects named by these resource values; any other
        // effect returns null below.
        boolean isLoadAd = (mode == Integer.parseInt(APP.getString(com.vellelor.iReader.dj.zhdu.R.string.pageturn_effect_page_value)) ||
                mode == Integer.parseInt(APP.getString(com.vellelor.iReader.dj.zhdu.R.string.pageturn_effect_full_value)) ||
                mode == Integer.parseInt(APP.getString(com.vellelor.iReader.dj.zhdu.R.string.pageturn_effect_null_value)));


        // Any screen direction other than 0, auto-scroll, vertical layout or multi-window mode
        // also suppresses ads.
        if (ConfigMgr.getInstance().getReadConfig().mScreenDirection != 0
                || layoutCore.mIsAutoScrolling
                || ConfigMgr.getInstance().getReadConfig().mIsVLayout
                || APP.isInMultiWindowMode || !isLoadAd) {
            return null;
        }

        if (mPresenter != null) {
            //加载广告数据
            int chapterIndex = book.toChapterIndex(chapID);
            // Loading and showing are separate checks, so ad data can be fetched for a page that
            // does not yet get an insert.
            if (AdUtil.isLoadAd(adView, chapterIndex, offset, flag, flag1, getBookId3())) {

                AdUtil.loadAd(adView, chapterIndex, offset, flag, flag1, getBookId3(), getBookName2());

            }

            if (AdUtil.isShowAdInsert(adView, chapterIndex, offset, flag, flag1, getBookId3())) {
                return AdUtil.getAdInsertHtml(adView);
            }
        }

        return null;
    }

    /**
     * Asks the ad proxy through a command bundle. The result is false when there is no proxy or no
     * reply.
     */
    private boolean isVideoFreeNow(){
        boolean isVideoFreeNow =false;
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        if(adProxy != null){
            Bundle data = new Bundle();
            data.putString("transact_command", "get_video_data");
            data.putString("reward_video_position", "VIDEOFREE");
            data.putString("param_video", "param_in_no_ad_time");
            Bundle bundle1 = adProxy.transact(data,null);
            if (bundle1!=null){
                isVideoFreeNow = (Boolean) bundle1.get("param_in_no_ad_time");
            }
        }
        return isVideoFreeNow;
    }

    public void reloadFeePage(final int chapIndex) {
        if (book.isInvalid()) {
            return;
        }
        getHandler().post(new Runnable() {
            @Override
            public void run() {

                int[] ari = null;
                // -1 reloads the current chapter, and -2 passes null to reloadFeeHtml. Any other
                // value is treated as 1-based, e.g. chapIndex 5 reloads index 4.
                if (chapIndex == -1) {
                    ari = new int[]{book.getCurChapterIndex()};
                } else if (chapIndex != -2) {
                    ari = new int[]{chapIndex - 1};
                }
                // The page is redrawn only when the core reports that something was reloaded.
                if (layoutCore.reloadFeeHtml(ari)) {
                    layoutCore.onRefreshPage(true);
                }
            }
        });

    }

    @Override
    public boolean onBackPress() {
        finish();
        return true;
    }

    public boolean isBookInvalid() {
        return book != null && book.isInvalid();
    }

    public void closeNavigationBarIfNoMenu() {
        // The navigation bar is hidden only when none of these four menu windows is showing.
        if (!mControl.isShowing(900000001) && !mControl.isShowing(900000000) && !mControl.isShowing(800000000) && !mControl.isShowing(900000004)) {
            SystemBarUtil.closeNavigationBar(getActivity());
        }
    }

    /**
     * Paths are logged only for the before-rename entry; the after entry records just the file
     * states.
     */
    private String buildRenameLog(String path, String name, boolean isRenameBefore) {
        StringBuilder sb = new StringBuilder();
        sb.append(isRenameBefore ? "Rename Before, " : "Rename After, ");
        File fileZero = new File(path);//原始文件
        sb.append("fileZero=");
        if (isRenameBefore) {
            sb.append(path);
        }
        sb.append(", isHidden=").append(fileZero.isHidden());
        sb.append(", exists=").append(fileZero.exists());
        sb.append(", canRead=").append(fileZero.canRead());
        sb.append(", canWrite=").append(fileZero.canWrite());

        File fileNew = new File(name);
        sb.append(" ； fileNew=");
        if (isRenameBefore) {
            sb.append(name);
        }
        sb.append(", isHidden=").append(fileNew.isHidden());
        sb.append(", exists=").append(fileNew.exists());
        sb.append(", canRead=").append(fileNew.canRead());
        sb.append(", canWrite=").append(fileNew.canWrite());

        return sb.toString();
    }

    private void onChapterDownloaded(int startChapterIndex, int downloadChapterCount, boolean isCurrentTxt) {
        layoutCore.notifyDownLoadChapFinish(true);
    }

    class ReadKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            int keyCodeJNI = 0;
            int keyEventJNI = 0;

            // While a window is shown, volume keys return false so the system handles them; every
            // other key goes to the layout core as a JNI code.
            if (mControl.hasShowWindow()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                    default:
                        break;
                }
            }
            keyCodeJNI = Util.getJNIKeyEventCode(event);
            keyEventJNI = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(keyCodeJNI, keyEventJNI);
        }
    }

    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        /**
         * The reflected field is cached after the first successful lookup. getField finds only
         * public fields, and any lookup failure reports unsupported.
         */
        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                Class clazz = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = clazz.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            return false;
        }

        static void setButtonBrightness(WindowManager.LayoutParams LayoutParams, float value) {
            // Does nothing until isButtonBrightnessSupported() has cached the field, so that must
            // be called first.
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(LayoutParams, value);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
