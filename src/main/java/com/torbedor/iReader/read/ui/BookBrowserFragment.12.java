package com.torbedor.iReader.read.ui;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import app.adapter.AdController;
import app.adapter.BookMarkAdapter;
import app.adapter.ChapterAdapter;
import app.adapter.IdeaAdapter;
import app.adapter.OnItemActionListener;
import chapterfee.ChapterFeeManager;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.EBK3ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.core.ebk3.ChapterDownloadManager;
import com.torbedor.iReader.core.ebk3.Ebk3Listener;
import com.torbedor.iReader.core.ebk3.Ebk3Manager;
import com.torbedor.iReader.core.fee.FeeChecker;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.BgImageConfig;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.ConfigSummary;
import com.torbedor.iReader.read.Config.LayoutConfig;
import com.torbedor.iReader.read.Config.StyleConfig;
import com.torbedor.iReader.read.Config.UserStoreConfig;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadCustomDistance;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.voice.entity.Relation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIEventCallback,
        JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, IBookBrowser {
    public static boolean isDebugMode = false;
    public static boolean sNightMode = false;
    private static int sPendingAction;
    private int windowInfoWidth = -1;
    private int windowInfoHeight = -1;
    public MotionEvent lastMotionEvent = null;
    private boolean bookCloseTriggered = false;
    private String adUrl;
    private int paddingPx = Util.dipToPixel2(6);
    private long mStartTime;
    public ReadBook book;
    public BookView bookView;
    private View rootView;
    private boolean isChangeBook;

    /**
     * Holds the fragment only weakly, so a registered listener does not keep a closed reader
     * alive. Callbacks that arrive after the fragment is gone, or before layoutCore exists, do
     * nothing.
     */
    private static class IdeaChangeHandler implements IdeaManager.IdeaChangeListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeHandler(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onIdeaListChanged(boolean z, ArrayList<Integer> list) {
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null) {
                // Re-layout and refresh only when the changed ids include the idea currently
                // shown; changes to other ideas are ignored here.
                if (list.contains(fragmentRef.get().currentIdeaId)) {
                    fragmentRef.get().layoutCore.applyConfigChange();
                    fragmentRef.get().refreshIdeas();
                }
                return;
            }
        }
    }

    private IdeaManager ideaManager;

    class ExtraKeys {
        static final String KEY_BEFORE_CLOSE = "before_close";
        static final String KEY_CALLBACK = "callback";
        static final String KEY_DATA = "data";
        static final String KEY_LOCATION = "location";
    }

    /**
     * Reaches WindowManager.LayoutParams.buttonBrightness by reflection, since the field is not
     * part of the public API on every platform.
     */
    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        /**
         * A successful lookup is cached in the static field. A failed lookup is not cached, so
         * every call on a platform without the field repeats the reflection and returns false.
         */
        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                final Class<?> lpc = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = lpc.getField("buttonBrightness");
                return true;
            } catch (final ClassNotFoundException e) {
                e.printStackTrace();
            } catch (final NoSuchFieldException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Does nothing unless isButtonBrightnessSupported() has already found the field.
         * Reflection failures are logged and the layout params are left unchanged.
         */
        static void setButtonBrightness(WindowManager.LayoutParams lp, float brightness) {
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(lp, brightness);
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The cancel data must be the String key of the chapter download; any other type fails the
     * cast. After cancelling, auto scroll stops and the core is told the download did not finish.
     */
    class ChapterDownloadCancelListener implements APP.CancelCallback {
        @Override
        public void onCancel(Object data) {
            ChapterDownloadManager.getInstance().cancelDownload((String) data);
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    class CancelFinishListener implements APP.CancelCallback {
        @Override
        public void onCancel(Object data) {
            // The book is closed with result 2 before the activity finishes, so the close result
            // is set while the reader still exists.
            closeBookWithResult(2);
            getActivity().finish();
        }
    }

    private Relation relation;
    private ChapterDownloadView downloadView;
    private boolean brightnessInited;
    private boolean autoScrollStarted;
    private boolean bookOpened;
    private TtsController ttsController;
    private WindowCustomBackgroundTheme themeWindow;
    private AbsWindow annotationWindow;
    private AdController configListener;

    /**
     * The catalog controller is created lazily and torn down in onClosed, so each showing after a
     * close builds a fresh one wired to the current idea manager.
     */
    private void showCatalogWindow(boolean isRefreshIdeas) {
        if (configListener == null) {
            configListener = new AdController(getActivity());
            configListener.setIdeaManager(ideaManager);
        }
        configListener.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onClosed(int dstStatus) {
                // Destroying the controller also clears the chapter listener it registered. EPUB
                // books are keyed by book id, or "0" when there is no book item.
                configListener.destroy();
                configListener = null;
                if (isEpubBook()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append((book == null) || (book.getBookItem() == null) ? "0" : book.getBookItem().mBookID);
                    ChapterFeeManager.getInstance().setListener(sb.toString(), null);
                } else {
                    Ebk3Manager.getInstance().setListener((Ebk3Listener) null);
                }
            }

            @Override
            public void onOpened(int i) {
            }
        });
        configListener.setOnItemActionListener(new OnItemActionListener() {
            @Override
            public void onItemAdded(Object obj, Object adapter, int pos) {
                loadVipInfo();
                mControl.dissmiss(900000001);
                if (adapter instanceof ChapterAdapter) {
                    ChapterItem chapterItem = (ChapterItem) obj;
                    layoutCore.onGotoChap(chapterItem.getId());
                    FeeChecker.getInstance().record("CLI_bkmu0901", "chapList");
                    ArrayMap<String, String> map = new ArrayMap();
                    // Chapter ids are zero-based, but the event reports them one-based: id 0 is
                    // sent as cid "1".
                    map.put("cid", String.valueOf(chapterItem.getId() + 1));
                    BEvent.event("bkmu0901", map);
                } else if (adapter instanceof BookMarkAdapter) {
                    // 定位书签
                    BookMark bookMark = (BookMark) obj;
                    layoutCore.onGotoPosition(bookMark.mPositon);
                    BEvent.event("bkmarkList");
                    refreshAudioLayout(false);
                } else if (adapter instanceof IdeaAdapter) {
                    // 定位笔记
                    if (obj instanceof BookHighLight) {
                        BookHighLight hl = (BookHighLight) obj;
                        layoutCore.onGotoPosition(hl.positionS);
                    } else {
                        PercentIdeaBean idea = (PercentIdeaBean) obj;
                        layoutCore.onGotoPosition(idea.positionE);
                    }
                    BEvent.event("notesList");
                }
            }

            @Override
            public void onItemRemoved(Object obj, Object adapter, int pos) {
                if (adapter instanceof ChapterAdapter) {
                } else if (adapter instanceof BookMarkAdapter) {
                    configListener.handleBookMarkAction(getActivity(), obj);
                } else if (adapter instanceof IdeaAdapter) {
                    configListener.handleIdeaAction(getActivity(), obj, pos);
                }
            }
        });
        configListener.setBookState(getBookName());
        // Before the root view exists the window is given a size of 0 x 0.
        int w = rootView != null ? rootView.getWidth() : 0;
        int h = rootView != null ? rootView.getHeight() : 0;
        configListener.show(mControl, book, layoutCore, configChanger.getRenderConfig(), w, h, 0);
    }


    private WindowBase activeWindow;

    public ConfigChanger configChanger;

    private boolean isPaused;

    private Activity_BookBrowser_TXT txtActivity;

    private float brightnessValue;
    public boolean showBuyWindow;

    public LayoutCore layoutCore;
    private boolean isFullscreen;

    /**
     * Rebuilds the native catalog from the book's chapter list. It returns false with the catalog
     * untouched when there is no core, no list or an empty list. It assumes book is not null.
     */
    private boolean addEbkCatalog() {
        if (layoutCore == null) {
            return false;
        }
        List list = book.getChapterList(false);
        if (list != null) {
            int size = list.size();
            if (size <= 0) {
                return false;
            }
            // Clearing must come before addCatalogStart, and every item must be added before
            // addCatalogOver. Null entries and entries that are not EBK3 chapters are skipped.
            layoutCore.clearCatalogList();
            layoutCore.addCatalogStart(book.getCatalogTitle(), book.getCatalogExtra());
            for (int i = 0; i < size; i++) {
                ChapterItem chapterItem = (ChapterItem) list.get(i);
                if (chapterItem == null) {
                    continue;
                }
                if (chapterItem instanceof EBK3ChapterItem) {
                    EBK3ChapterItem ebk3Item = (EBK3ChapterItem) chapterItem;
                    layoutCore.addCatalogItem(ebk3Item.mName,
                            ebk3Item.mWordCount, ebk3Item.getChapIndex(),
                            ebk3Item.getEditVersion(), ebk3Item.isDeleted());
                }
            }
            layoutCore.addCatalogOver();
            return true;
        }
        return false;
    }


    private boolean serialCatalogAdded;

    /**
     * Serial EPUB counterpart of addEbkCatalog. It runs only for EPUB books, and on success sets
     * serialCatalogAdded.
     */
    private boolean addSerialEpubCatalog() {
        if (layoutCore == null) {
            return false;
        }
        if (isEpubBook()) {
            List list = book.getChapterList(false);
            if (list != null) {
                int size = list.size();
                if (size <= 0) {
                    return false;
                }
                layoutCore.clearCatalogList();
                layoutCore.addCatalogStart(book.getCatalogTitle(), book.getCatalogExtra());
                for (int i = 0; i < size; i++) {
                    ChapterItem chapterItem = (ChapterItem) list.get(i);
                    if (chapterItem == null) {
                        continue;
                    }
                    if (chapterItem instanceof SerialEpubChapterItem) {
                        SerialEpubChapterItem ebk3Item = (SerialEpubChapterItem) chapterItem;
                        layoutCore.addCatalogItem(ebk3Item.mName,
                                ebk3Item.mWordCount, ebk3Item.getChapIndex(),
                                ebk3Item.getEditVersion(), ebk3Item.isDeleted());
                        // A null file list is replaced with "" so split cannot throw. "" then
                        // splits into a single empty entry, so the core always receives at least
                        // one file name.
                        if (ebk3Item.mChapFiles == null) {
                            ebk3Item.mChapFiles = "";
                        }
                        // Word counts and sizes are semicolon lists. An empty string is passed as
                        // null rather than as an empty array.
                        layoutCore.addCatalogData(ebk3Item.getChapIndex(), ebk3Item.mLevel, ebk3Item.mChapFiles.split(";"),
                                TextUtils.isEmpty(ebk3Item.mChapWords) ? null : parseIntArray(ebk3Item.mChapWords.split(";")),
                                TextUtils.isEmpty(ebk3Item.mChapSizes) ? null : parseIntArray(ebk3Item.mChapSizes.split(";")));
                    }
                }
                layoutCore.addCatalogOver();
                serialCatalogAdded = true;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns null for null or zero-length input. Entries are trimmed, and any entry that is not
     * an int becomes -1, so "12; 7;x" gives [12, 7, -1]. ";;" splits to nothing and also yields
     * null.
     */
    private static int[] parseIntArray(String[] strings) {
        if (strings == null || strings.length == 0) {
            return null;
        }
        int[] arrays = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            try {
                arrays[i] = Integer.parseInt(strings[i].trim());
            } catch (NumberFormatException e) {
                arrays[i] = -1;
            }
        }
        return arrays;
    }

    private String currentThemeId;
    private String extraInfo;
    //自定义背景点击
    private void showBackgroundThemeWindow() {
        // While the "guideOld19" guide is showing, message 910034 is posted before the window
        // opens.
        if (GuideHelper.isGuideShowing("guideOld19")) {
            Message msg = Message.obtain();
            msg.what = 910034;
            APP.sendMessage(msg);
        }
        WindowCustomBackgroundTheme window = new WindowCustomBackgroundTheme(getActivity().getApplicationContext());
        themeWindow = window;
        window.setOnViewClickListener(new WindowCustomBackgroundTheme.OnViewClickListener() {
            @Override
            public void onViewClick(View imageView, int position, ConfigSummary style) {
                switch (position) {
                    case 3: {
                        BEvent.event("bkmu_bkg");
                        // Any pending open is removed before posting again, so several quick taps
                        // within 200 ms open the image picker only once.
                        getHandler().removeCallbacks(openImageRunnable);
                        getHandler().postDelayed(openImageRunnable, 200);
                        EventMapData pageData = new EventMapData();
                        pageData.page_type = "reading";
                        pageData.page_name = "书籍阅读页";
                        pageData.page_key = getBookPageKey();
                        pageData.cli_res_type = "image";
                        pageData.block_type = "background";
                        pageData.block_name = "自定义背景";
                        Util.clickEvent(pageData);
                        break;
                    }
                    // Position 4 restores the saved user theme. The theme's night state is written
                    // first, then the background and font color from the user store are reapplied
                    // over the theme.
                    case 4: {
                        configChanger.themeTo(style.name);
                        //切换主题的时候，将状态写入到主题配置文件
                        if (style.name.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(style.name);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                        } else {
                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                        }
                        reloadFeePage(-2);
                        UserStoreConfig config = ConfigMgr.getInstance().getConfig_UserStore();
                        if (config.useBgImg) {
                            configChanger.useBgImg(true);
                            configChanger.bgImgTo(config.bgImg);
                        } else {
                            configChanger.bgColorTo(config.bgColor);
                        }
                        configChanger.fontColorTo(config.fontColor);
                        WindowReadFont fontWindow = (WindowReadFont) mControl.getWindow(900000001);
                        if (fontWindow != null) {
                            fontWindow.changeThemeSelected(style);
                        }
                        APP.showToast("设置成功");
                        EventMapData pageData = new EventMapData();
                        pageData.page_type = "reading";
                        pageData.page_name = "书籍阅读页";
                        pageData.page_key = getBookPageKey();
                        pageData.cli_res_type = "recovery";
                        pageData.block_type = "background";
                        pageData.block_name = "自定义背景";
                        Util.clickEvent(pageData);
                        break;
                    }
                }

            }

            @Override
            public void onItemClick(View imageView, int position, ConfigSummary style) {
                WindowReadFont fontWindow = (WindowReadFont) mControl.getWindow(900000001);
                if (fontWindow != null) {
                    fontWindow.changeThemeSelected(style);
                }
                configChanger.themeTo(style.name);

                switch (position) {
                    case 1: {
                        // For position 1 the clicked view's tag must be an Integer font color.
                        int fontColor = (int) imageView.getTag();
                        configChanger.fontColorTo(fontColor);

                        ArrayMap<String, String> arrayMap = new ArrayMap<>();
                        arrayMap.put("ztys", String.valueOf(fontColor));
                        BEvent.event("bkmu060301", arrayMap);
                        break;
                    }
                    case 2: {
                        //切换主题的时候，将状态写入到主题配置文件
                        if (style.name.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(style.name);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                        } else {
                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                        }
                        // For position 2 the tag is either an Integer background color or a
                        // BgImageConfig image; anything else fails the cast.
                        Object object = imageView.getTag();
                        if (object instanceof Integer) {
                            int bgColor = (int) object;
                            configChanger.bgColorTo(bgColor);
                            break;
                        }
                        BgImageConfig config = (BgImageConfig) imageView.getTag();
                        configChanger.useBgImg(true);
                        configChanger.bgImgTo(config.imagePath);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        window.setWindowInfo(APP.isScreenPortrait, isImmersiveMode(), windowInfoWidth, windowInfoHeight);
        mControl.show(900000002, window);
    }

    private void changeScrollSpeed(int dir) {
        int speed = ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed;
        // The speed is clamped to 1..100. The toast shows 101 minus the stored value, so a stored
        // 1 shows as 100 and a stored 100 shows as 1.
        int rs = speed + dir;
        rs = rs > 100 ? 100 : rs;
        rs = rs < 1 ? 1 : rs;
        configChanger.autoScrollSpeedTo(rs);
        layoutCore.setConfigScrollSpeed(rs);
        APP.showToast(APP.getString(com.vellelor.iReader.dj.zhdu.R.string.tip_scroll_speed) + (101 - rs));
    }


    private void showCustomDistanceWindow(final ConfigSummary style) {
        if (GuideHelper.isGuideShowing("guideOld19")) {
            Message msg = Message.obtain();
            msg.what = 910034;
            APP.sendMessage(msg);
        }
        final WindowReadCustomDistance window = new WindowReadCustomDistance(getActivity().getApplicationContext());
        annotationWindow = window;
        window.isImmersive = isImmersiveMode();
        window.setCustomSummary(style);
        window.setListenerSeek(new ListenerSeek() {

            @Override
            public void onSeek(View seekBar, int position, int max) {
            }

            @Override
            public void adjust(View seekBar, int process, int max) {
                // Each adjustment first reapplies the custom style and layout, then changes only
                // the value of the seek bar that moved.
                ConfigSummary style = window.getCustomSummary();
                if (null != style) {
                    configChanger.styleTo(style.name);
                    configChanger.layoutTo(style.name, 0, isFullscreen, isBookInvalid());
                }
                if (window.mDuanLine_SeekBar == seekBar) {
                    // Spacing bars work in tenths, so a position of 15 becomes 1.5.
                    configChanger.sectSpaceTo(process / 10.0f);
                } else if (window.mLineLine_SeekBar == seekBar) {
                    configChanger.lineSpaceTo(process / 10.0f);
                } else if (window.mUDLine_SeekBar == seekBar) {
                    // Padding bars work in hundredths of an inch: a position of 50 is 0.5 in,
                    // which is then converted to pixels.
                    int value = Util.inToPixel(getActivity()
                            .getApplicationContext(), process / 100.0f);
                    configChanger.paddingTBTo(value, isBookInvalid());
                } else if (window.mLRLine_SeekBar == seekBar) {
                    int value = Util.inToPixel(getActivity()
                            .getApplicationContext(), process / 100.0f);
                    configChanger.paddingLRTo(value, isBookInvalid());
                }
                WindowReadFont fontWindow = (WindowReadFont) mControl
                        .getWindow(900000001);
                if (fontWindow != null) {
                    fontWindow.changeStyleSelected(style);
                }
                BEvent.event("bkmu0605");
            }
        });
        window.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onClosed(int dstStatus) {
                annotationWindow = null;
            }

            @Override
            public void onOpened(int i) {
            }
        });
        window.setOnResetListener(new Runnable() {
            public void run() {
                ConfigSummary style = window.getCustomSummary();
                if (null != style) {
                    configChanger.styleTo(style.name);
                    // This requires the window registered under 900000001 to be showing; its
                    // style-to-layout mapping picks the layout to restore.
                    ConfigSummary layout = ((WindowReadFont) mControl.getWindow(900000001)).getStyle2Layout(style.name);
                    configChanger.layoutTo(layout.name, 0, isFullscreen,
                            isBookInvalid());
                    refreshIdeas();
                }
                EventMapData pageData = new EventMapData();
                pageData.page_type = "reading";
                pageData.page_name = "书籍阅读页";
                pageData.page_key = getBookPageKey();
                pageData.cli_res_type = "recovery";
                pageData.block_type = "distance";
                pageData.block_name = "自定义间距";
                Util.clickEvent(pageData);
            }
        });
        mControl.show(900000002, window);

        StyleConfig styleConfig = StyleConfig
                .load(ConfigMgr.getInstance().getReadConfig().mUseStyle);

        LayoutConfig layoutConfig = LayoutConfig
                .load(ConfigMgr.getInstance().getReadConfig().mUseLayout, 0);
        // Initial bar positions use the same scales as adjust(). For example, paddingTB 0.123
        // becomes 12.3 and rounds to 12. Math.rint rounds halves to the even neighbour.
        float topAndBottom = layoutConfig.paddingTB * 100.0f;
        float leftAndRight = layoutConfig.paddingLR * 100.0f;
        int topAndBottomIntValue = (int) Math.rint(topAndBottom);
        int leftAndRightIntValue = (int) Math.rint(leftAndRight);
        float lineValue = styleConfig.lineSpace * 10.0f;
        float duanValue = styleConfig.sectSpace * 10.0f;
        int lineIntValue = (int) Math.rint(lineValue);
        int duanIntValue = (int) Math.rint(duanValue);
        // Maximums are scaled the same way but truncated, not rounded.
        window.setLRDistance((int) (LayoutConfig.maxPaddingLR * 100.0f), 0, 1, leftAndRightIntValue);
        window.setUDDistance((int) (LayoutConfig.maxPaddingTB * 100.0f), 0, 1, topAndBottomIntValue);
        window.setLineDistance((int) (StyleConfig.maxLineSpace * 10.0f), 0, 1, lineIntValue);
        window.setDuanDistance((int) (StyleConfig.maxSectSpace * 10.0f), 0, 1, duanIntValue);
        // The window is marked inited only after all four bars hold their starting values.
        window.setInited(true);
    }


    boolean isFirstPage = false;

    private final void openBookIfReady() {
        if (book != null) {
            // The layout core must be bound before open(). A book that is already open is not
            // reopened; only its touch and key listeners are installed again.
            book.setLayoutCore(layoutCore);
            if (!book.isOpened()) {
                book.open();
            } else {
                initTouchListener();
                initKeyListener();
            }
        }
    }

    private final void exitTxtBrowser() {
        txtActivity.exit();
    }

    private final void finishWithMode(boolean isFirstin) {
        // Closes with result 4 on a first entry and 1 otherwise, then finishes.
        closeBookWithResult(isFirstin ? 4 : 1);
        finish();
    }

    private final void reloadContent() {
        // Reuses the open path with the marker value -9527 instead of a real open result.
        onBookOpened(-9527);
    }
}
