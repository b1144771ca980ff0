package com.torbedor.iReader.read.ui;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.bookshelf.manager.BookshelfHelper;
import com.torbedor.iReader.cloud3.vo.CloudReadProgress;
import com.torbedor.iReader.core.fee.FeeChecker;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideView;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.IdeaPresenter;
import com.torbedor.iReader.idea.bean.IdeaBean;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.local.ui.ActivityLocalImage;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.online.OnlineBookManager;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.PluginManager2;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.CoreCache;
import com.torbedor.iReader.read.Core.Class.OpenErrorInfo;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.BookTaskManager;
import com.torbedor.iReader.tools.NetTypeUtil;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowHelper;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.JsCallback;
import com.torbedor.iReader.ui.view.bookCityWindow.WebViewCallback;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowCallback;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowEventListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowUIChapList;
import com.torbedor.iReader.voice.entity.BookBrowserAudioBean;
import com.torbedor.iReader.voice.entity.Relation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;
import bookmark.BookMarkStore;
import booktype.BookTypeHelper;
import callback.CallbackCenter;
import app.feeinfo.FeeInfo;
import app.reward.FeeInfoLoader;
import ideastore.IdeaStore;
import logger.DebugLogger;
import privilege.PrivilegeManager;
import reader.ReaderController;
import relations.RelationHelper;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

    private static class IdeaChangeListener implements IdeaManager.OnIdeaChangeListener {

        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeListener(BookBrowserFragment fragment) {
            this.fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onIdeaListChanged(boolean isFullResult, ArrayList<Integer> changedIds) {
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null) {
                // 刷新当前点开的书评信息
                if (changedIds.contains(fragmentRef.get().currentIdeaId)) {
                    fragmentRef.get().layoutCore.applyConfigChange();
                    fragmentRef.get().refreshIdeas();
                }
            }
        }
    }

    class ExtraKeys {
        static final String KEY_DATA = "data";
        static final String KEY_BEFORE_CLOSE = "before_close";
        static final String KEY_CALLBACK = "callback";
        static final String KEY_LOCATION = "location";
    }

    public interface IdeaListCallback {
        void onLoadStart();

        void onIdeasReady(ListView listViw, ArrayList<IdeaBean> IdeaList);
    }

    static class ButtonBrightnessHelper {

        // WindowManager.LayoutParams.buttonBrightness is looked up by reflection
        private static Field buttonBrightnessField = null;

        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                Class<?> layoutParamsClass = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = layoutParamsClass.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            return false;
        }

        static void setButtonBrightness(WindowManager.LayoutParams lp, float value) {
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(lp, value);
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
            closeBookWithResult(2);
            getActivity().finish();
        }
    }

    public static boolean sIsActive;
    private static long sLastPageTurnTime = -1L;
    public static boolean sNeedReload;

    /** 词典数据库存放目录名 */
    public static final String DICT_DIR = "dict";

    /** 词典数据库文件名 */
    public static final String DICT_FILE_NAME = "dict.utf8.xdb";

    private static int sDefaultFlag = -1;

    private static int sPendingAction;

    private static int sReadMode = 1;

    private BookHighLight bookHighLight;
    private long bookLoadTime;
    private boolean isPaused;
    private boolean isResumed;
    private String bookFileName;
    private String bookName;
    private String bookId;
    private boolean isMenuOpen;
    private boolean isLoaded;
    private boolean hasRelation;
    private boolean isSearching;
    private boolean ideaGuideShown;
    private boolean ideaGuideShownBefore;
    private boolean isFullscreen;
    private HighLighter highLighter;
    private Searcher searcher;
    private TtsController ttsController;
    private CloudReadProgress cloudBook;
    private SystemBarTintManager systemBarTintManager;
    private GalleryManager galleryManager;
    private boolean hasFeeUrl;
    private int bookPosition;
    private int chapterIndex;
    private ReadMenu_Bar readMenuBar;
    private AbsWindow popupWindow;
    private boolean isMenuShowing;
    private int menuHeight;
    private IdeaManager ideaManager;
    private boolean isIdeaLoading;
    private IdeaPresenter ideaPresenter;
    private Relation relation;
    private IdeaChangeListener ideaCallback;
    private ReadPageHelper readPageHelper;
    private LinkClickHandler buyHelper;
    private boolean hasNewChapters;
    private CountDownTimer countDownTimer;
    private View.OnKeyListener keyListener;
    private JNIDividePageCallback dividePageCallback;
    private JNINavigationCallback navigationCallback;
    private BroadcastReceiver receiver;
    private GestureDetector gestureDetector;
    private PageTurnHelper pageTurnHelper;
    private MenuHandler menuHandler;
    private KeyHandler keyHandler;
    private ViewHighLight highLightView;
    private NightShadowBookBrowserFrameLayout nightShadowLayout;
    private ReaderController readerController;
    private LayoutInflater layoutInflater;
    private String currentThemeId;
    private String orderSource;
    private WindowBase activeWindow;
    private WindowCustomBackgroundTheme customThemeWindow;
    private AbsWindow autoScrollWindow;
    private ReadProgressHelper readProgressHelper;
    private GuideView guideHelper;
    private String feeUrl;
    public boolean isAutoScroll;
    private FrameLayout mAdContainer;
    private IAdView adView2;
    private FrameLayout rootLayout;
    private InsertPageAdContainerFrameLayout insertAdContainer;
    private RectF highlightRect;
    private boolean isHighlightOn;
    private FeeInfo feeInfo;
    private boolean isCached;
    private BookMarkStore bookMarkStore;
    private CallbackCenter.Listener centerListener;
    private Dialog dialog;
    private boolean isBatchOrderPending;
    private boolean isBrightnessBarShow;
    private boolean drmTimeStampOk;
    private String bookKey;
    private boolean mIsExperience;
    private CommonWindow cityWindow;
    private WindowWebView cityWebView;
    private boolean isBookReady;
    private int bookPrice;
    private boolean isChapterLoading;
    private boolean isClosing;
    private boolean isChapterChanged;
    private boolean isPageChanged;
    private PluginManager2 dictPlugin;
    private DictPlugin pluginHelper;
    private boolean isRestored;
    private float brightness;
    private int downloadRetryCount;
    private Activity_BookBrowser_TXT txtActivity;
    private View rootView;
    private boolean isImageShareOpen;
    private AbsWindow searchWindow;
    private AbsWindow brightnessWindow;
    private AbsWindow annotationWindow;
    private BookTaskManager readTask;
    private BookTaskManager ttsTask;
    private AdProxy adProxy;
    private IAdView adView;
    private boolean isAudioPrepared;
    private boolean isAudioStarted;
    private BookBrowserAudioLayout audioLayout;
    private ValueAnimator animator;
    private boolean isAudioLayoutShown;
    private boolean isVoiceEntered;
    private BookBrowserAudioBean audioBean;

    /**
     * 阅读页面排版核心库
     */
    public LayoutCore layoutCore;

    public ConfigChanger configChanger;

    /**
     * 阅读页面管理类
     */
    public BookView bookView;

    public ReadBook book;

    /**
     * 书籍路径
     */
    public String bookPath;

    private boolean isLongPress;
    private long drmStartTime;
    private long mStartTime;
    private boolean isOpened;
    private boolean isFinishedFlag;
    private int adCounter;
    private float brightnessValue;
    private boolean isDragging;
    private boolean isScrolling;
    private Rect visibleRect;
    private int lastChapterIndex = -1;
    private int lastPageIndex = -1;
    private Time time = new Time();
    private boolean isBrightnessChanged = false;
    private MotionEvent mMoveEvent = null;
    public MotionEvent lastMotionEvent = null;
    private MotionEvent mLastTouchEvent = null;
    private boolean isFirstOpen = true;
    private boolean isReopen = false;
    private OpenErrorInfo mOpenErrorInfo = new OpenErrorInfo();
    private boolean feeUrlEnabled = true;
    private boolean isPageLoaded = false;
    public String bookType = "";
    private ArrayMap<String, String> bookMetaMap = new ArrayMap<String, String>();
    private boolean isAudioAnimating = false;
    private int ideaPageIndex = 1;
    private int currentIdeaId = -1;
    private int chapterIndexCache = -1;
    private boolean isChapterEnd = false;
    private boolean autoPlayNext = false;
    private int lastDownloadIndex = -1;
    private int[] insetPadding = new int[]{0, 0, 0, 0};
    private int paddingPx = Util.dipToPixel2(6);
    private boolean isInsertAdShowing = false;
    private boolean isAdEnabled = true;
    private int downloadChapId = -1;
    private int bookEffectMode = sDefaultFlag;
    private int lastSizeCode = -999;
    private int displayTopInset = 0;
    private boolean isEnabled = true;

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            layoutCore.onRefreshPage(true);
            isFirstPage = false;
        }
    };

    boolean isFirstPage = false;

    private Runnable openImageRunnable = new Runnable() {
        @Override
        public void run() {
            fixStatusBarForSdk18();
            Intent i = new Intent(getActivity(), ActivityLocalImage.class);
            i.putExtra("BookPath", "");
            BookBrowserFragment.this.startActivityForResult(i, 9);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    };

    private JsCallback feeUrlCallback = new JsCallback() {
        @Override
        public void onCall(String jsonString) {
            try {
                JSONObject moduleObj = new JSONObject(jsonString);
                feeUrl = moduleObj.optString("url", "");

                if (TextUtils.isEmpty(feeUrl)) {
                    feeUrlEnabled = false;
                    hasFeeUrl = false;
                } else {
                    hasFeeUrl = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private WindowEventListener cityWindowCallback = new WindowEventListener() {
        @Override
        public void onEvent(int state) {
            if (cityWindow == null)
                return;
            switch (state) {
                case 1:
                    cityWindow.setVisibility(View.VISIBLE);
                    cityWindow.setShowTitleBar(true);
                    cityWindow.setMaskArea(cityWebView.getTop());
                    break;
                case 2:
                    if (cityWindow.isFloating()) {
                        cityWindow.setBackgroundColor(APP.getResources().getColor(R.color.search_harf_transparent_bg));
                    }
                    break;
                case 3:
                    if (cityWindow != null) {
                        if (cityWindow.isFloating()) {
                            cityWindow.setBackgroundColor(APP.getResources().getColor(R.color.transparent));
                        }
                    }
                    break;
                case 4:
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            removeCommonWindow();
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    private WindowCallback cityJsBridge = new WindowCallback() {
        @Override
        public void onCloseRequest(String jsonString) {
            if (APP.getCurrActivity() == null)
                return;

            APP.getCurrActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (cityWindow == null || cityWebView == null) {
                        return;
                    }

                    try {
                        JSONObject moduleObj = new JSONObject(jsonString);
                        String callback = moduleObj.optString(ExtraKeys.KEY_CALLBACK, null);
                        String data = moduleObj.optString(ExtraKeys.KEY_DATA, "");
                        String beforeClose = moduleObj.optString(ExtraKeys.KEY_BEFORE_CLOSE, "");
                        String location = moduleObj.optString(ExtraKeys.KEY_LOCATION, "");
                        // 优先去beforeClose;
                        if (!StringUtils.isEmpty(beforeClose) && !StringUtils.isEmpty(data)) {
                            cityWebView.loadUrl("javascript:" + beforeClose + "(" + data + ")");
                        } else if (!StringUtils.isEmpty(beforeClose)) {
                            cityWebView.loadUrl("javascript:" + beforeClose + "()");
                        }

                        // 关闭
                        BookCityWindowHelper.getInstance().close(4, cityWindow);
                        if (!StringUtils.isEmpty(location)) {
                            cityWebView.loadUrl(location);
                        } else if (!StringUtils.isEmpty(callback) && !StringUtils.isEmpty(data)) {
                            cityWebView.loadUrl("javascript:" + callback + "(" + data + ")");
                        } else if (!StringUtils.isEmpty(callback)) {
                            cityWebView.loadUrl("javascript:" + callback + "()");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    private WebViewCallback cityWebCallback = new WebViewCallback() {
        @Override
        public void onWebEvent(WindowWebView webView, int state, final Object object) {
            if (state == 2) {
                // webview title 处理
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (cityWindow != null) {
                            cityWindow.setShowTitle(true, (String) object);
                        }
                    }
                });
            }
        }
    };

    private RelationHelper.RelationListener relationListener = new RelationHelper.RelationListener() {
        @Override
        public void onRelation(Relation relation) {
            BookBrowserFragment.this.relation = relation;
            hasRelation = true;
        }
    };

    private ActionObservable.ActionReceiver ideaReceiver = new ActionObservable.ActionReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null)
                return;

            final int bookIdNum = extras.getInt("bookid");

            if (bookIdNum == book.getBookItem().mBookID) {
                ideaReceiver.abortBroadcastImp();
                final String uniqueCheck = extras.getString("uniquechek");
                final boolean isHighlight = extras.getBoolean("type");

                getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        LocalIdeaBean deleteBean;
                        if (isHighlight) {
                            deleteBean = DBAdapter.getInstance().queryHighLightByUnique(bookIdNum, uniqueCheck);
                        } else {
                            deleteBean = IdeaStore.getInstance().query(uniqueCheck);
                        }
                        book.removeIdea(deleteBean);
                        refreshIdeas();
                    }
                });
            }

        }
    };

    private boolean isDestroyed = false;

    public BookBrowserFragment() {
        setPresenter(new BookBrowserPresenter(this));
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater layoutInflater, android.view.ViewGroup viewGroup, android.os.Bundle savedInstance) {
        txtActivity = (Activity_BookBrowser_TXT) getActivity();
        isFinishedFlag = false;
        isAutoScroll = false;

        isRestored = false;
        downloadRetryCount = 0;
        DebugLogger.getInstance().reset();
        FeeChecker.getInstance().setChecked(false);

        if (book == null) {

            Bundle bundle = getArguments();

            bookPath = bundle.getString(Activity_BookBrowser_TXT.EXTRA_BOOK_PATH);

            bookId = bundle.getString(Activity_BookBrowser_TXT.EXTRA_BOOK_ID, "");

            int position = bundle.getInt(Activity_BookBrowser_TXT.EXTRA_POSITION, -1);
            boolean hasmark = bundle.getBoolean(Activity_BookBrowser_TXT.EXTRA_HAS_MARK, false);
            boolean isHide = bundle.getBoolean(Activity_BookBrowser_TXT.EXTRA_HIDE, false);
            isFinishedFlag = bundle.getBoolean(Activity_BookBrowser_TXT.EXTRA_FINISHED, false);
            chapterIndex = bundle.getInt(Activity_BookBrowser_TXT.EXTRA_CHAPTER_INDEX, 0);

            if (bookPath == null || "".equals(bookPath)) {
                Activity_BookBrowser_TXT.isJumpPending = false;
                closeBookWithResult(5);
                getActivity().finish();
                return null;
            }

            book = ReadBook.create(bookPath);

            if (book != null) {

                String nullPosition = core.createPosition(0, 0, false);
                if (TextUtils.isEmpty(book.getPosition()) || book.getPosition().equals(nullPosition)) {
                    if (NetTypeUtil.isConnected()) {
                        String currentPosition = core.createPosition(0, 1, false);
                        if (!TextUtils.isEmpty(currentPosition))
                            book.setPosition(currentPosition);
                    }
                }

                book.setFinished(isFinishedFlag);
                if (book.getBookItem() != null) {
                    if (TextUtils.isEmpty(bookId)) {
                        bookId = String.valueOf(book.getBookItem().mBookID);

                        BookshelfHelper.getInstance().recordOpen(book.getBookItem().mBookID);
                    }
                }
            }
            if (book != null && position >= 0) {
                if (!hasmark && Activity_BookBrowser_TXT.isJumpPending) {
                    String sPosition = core.createPosition(position, 0, false);
                    if (sPosition != null)
                        book.setPosition(sPosition);
                }
            }

            if (book != null && isHide) {
                book.getBookItem().mShelfHide = true;
            }

            Activity_BookBrowser_TXT.isJumpPending = false;

        }


        PrivilegeManager.resetLayoutModes();
        PrivilegeManager.getInstance().restoreReadSettings();
        txtActivity.setRequestedOrientation(0);

        this.rootView = android.view.View.inflate(this.getActivity(), R.layout.browser_txt, null);
        this.nightShadowLayout = (NightShadowBookBrowserFrameLayout) this.rootView.findViewById(R.id.brower_txt_id);

        this.mAdContainer = (FrameLayout) this.rootView.findViewById(R.id.ad_read_end);
        this.rootLayout = (FrameLayout) this.rootView.findViewById(R.id.fl_insert_page);
        this.insertAdContainer = (InsertPageAdContainerFrameLayout) this.rootView.findViewById(R.id.fl_insert_ad_container);
        this.insertAdContainer.setFragment(this);
        ConfigMgr.getInstance().mBakDBBookOpening = false;

        CoreCache.getInstance().setPath("");
        if (checkSdcardBook()) {
            finish();
            return null;
        }

        // 打开书有可能有问题进而会把book变成null，获取书籍参数要先判断book的正确性
        if (book == null) {
            APP.showToast(R.string.tip_openbook_fail);
            closeBookWithResult(4);
            finish();
            return null;
        }

        // 根据书籍信息删除推荐列表数据
        FileDownloadManager.getInstance().removeRecommedDb(bookPath, book.getBookItem().mType, getBookIdNumber());

        String position = book.getPosition();

        int chapterIndex = StringUtils.isEmpty(position) ? 0 : core.getPositionChapIndex(position);

        bookType = BookTypeHelper.getTypeName(book.getBookItem().mType);
        mPresenter.initBook(book.getBookItem(), chapterIndex, bookType);

        hasNewChapters = book.getBookItem().mNewChapCount > 0;
        this.layoutInflater = (LayoutInflater) this.getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        isOpened = false;

        buyHelper = new LinkClickHandler();
        buyHelper.setBook(book);

        ttsController = new TtsController(APP.getAppContext(), layoutCore, book);

        initTimers();

        OnlineBookManager.getInstance().setCurrentBook(book.getBookItem().mID);

        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && !TextUtils.isEmpty(android.os.Build.BRAND)) {
            if ("Meizu".equalsIgnoreCase(android.os.Build.BRAND)) {
                this.nightShadowLayout.setSystemUiVisibility(2);
            }
        }


        WindowUIChapList.gTabIndex = WindowUIChapList.CHAPTER_INDEX;
        WindowUIChapList.gMarkLastIndex = 0;
        WindowUIChapList.gMarkLastOffset = 0;

        WindowUIChapList.gNotesLastIndex = 0;
        WindowUIChapList.gNotesLastOffset = 0;
        WindowReadFont.gLastItemIndex = 0;

        GlobalObserver.getInstance().registerEpubFontSwitchObserver(this);

        ideaCallback = new IdeaChangeListener(this);
        ideaManager = new IdeaManager(book.getBookItem());
        book.setIdeaManager(new WeakReference<IdeaManager>(ideaManager));
        IntentFilter filter = new IntentFilter("action_delete_idea");
        ActionManager.registerBroadcastReceiver(ideaReceiver, filter);

        ideaGuideShown = SPHelperTemp.getInstance().getBoolean("guide_idea_circel_communication", false);
        ideaGuideShownBefore = ideaGuideShown;

        readTask = BookTaskManager.getInstance().obtain("read");
        ttsTask = BookTaskManager.getInstance().obtain("TTS");

        isAudioLayoutShown = false;
        isVoiceEntered = false;
        createAudioLayout();
        isAudioStarted = false;

        bookMarkStore = new BookMarkStore();

        loadFeeInfo();

        initAds();

        loadVipInfo();

        return rootView;
    }

    private void loadFeeInfo() {
        final String bookIdString = getBookIdString();
        if (isNonEmptyId(bookIdString)) {
            isCached = bookMarkStore.contains(bookIdString);

            mPresenter.requestFeeInfo(bookIdString, new FeeInfoLoader.FeeInfoCallback() {
                @Override
                public void onFeeInfo(FeeInfo info) {
                    feeInfo = info;

                    isCached = info.isAsset;
                    if (isCached) {
                        bookMarkStore.add(bookIdString);
                    } else {
                        applyFeeInfo(info);
                    }
                }

                @Override
                public void onFailure() {
                }
            });
        }
    }

}
