package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.support.v4.app.FragmentActivity;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.account.ui.ReadTimeCounter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.NotchUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import app.adapter.AdController;
import java.lang.reflect.Field;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Reading screen fragment. It owns the LayoutCore that lays out and draws pages on the BookView's
 * GL surface, and it routes touch, key, time and battery events into that core.
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

    public static boolean sIsOpen;
    // when set, the next drawn frame re-applies the read config to the layout core
    public static boolean sConfigChanged;
    private String bookId;
    private boolean hasNewChapters;
    private boolean bookOpened;
    private BroadcastReceiver receiver;

    public ReadBook book;
    public BookView bookView;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    private long bookLoadTime;

    private float brightnessValue;
    /**
     * -1 means no surface size has been reported yet. applyReadConfig then falls back to the
     * display size when placing the idea popup.
     */
    private int surfaceWidth = -1;
    private int surfaceHeight = -1;
    private Time time = new Time();
    private boolean isVerticalLayout;
    private boolean needReload;
    private GestureDetector gestureDetector;
    private ImagePreviewWindow imageViewer;
    private MotionEvent mLastTouchEvent = null;
    public MotionEvent lastMotionEvent = null;
    private MotionEvent mMoveEvent = null;
    private boolean galleryTouching = false;
    private Rect visibleRect;
    public String bookType = "";

    private View rootView;
    private Activity_BookBrowser_TXT txtActivity;
    private GalleryManager galleryManager;

    public boolean isAutoScroll;
    private TtsController ttsController;
    private AdController configListener;
    private IdeaManager ideaManager;
    private HighLighter highLighter;
    private Searcher searcher;
    private boolean pendingFlag;
    private long mStartTime;
    private BookPageHelper downloadView;
    private LinkClickHandler buyHelper;
    private View.OnKeyListener keyListener;
    private int[] insetPadding = {0, 0, 0, 0};
    private int paddingPx = Util.dipToPixel2(6);
    /**
     * Runs on the fragment handler. isRefreshPending is cleared only after the refresh, so
     * requests made in between are dropped rather than queued.
     */
    private Runnable refreshPageRunnable = new Runnable() {
        @Override
        public void run() {
            layoutCore.onRefreshPage(true);
            isRefreshPending = false;
        }
    };
    boolean isRefreshPending = false;

    class ExtraKeys {
        static final String KEY_DATA = "data";
        static final String KEY_CALLBACK = "callback";
        static final String KEY_LOCATION = "location";
        static final String KEY_BEFORE_CLOSE = "before_close";
    }

    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * Looks up the buttonBrightness field by reflection once and caches it, so later calls
         * return true without reflection. Returns false when the platform lacks the field.
         */
        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                buttonBrightnessField
                        = Class.forName("android.view.WindowManager$LayoutParams")
                        .getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Does nothing until isButtonBrightnessSupported has found the field. Reflection failures
         * are only logged.
         */
        static void setButtonBrightness(WindowManager.LayoutParams params, float buttonBrightness) {
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(params, buttonBrightness);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes keys to the layout core in its own key and action codes. The core's result tells the
     * view whether the key was consumed.
     */
    class ReadKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // volume keys are left to the shown window
            if (mControl.hasShowWindow()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                    default:
                        break;
                }
            }
            int jniKeyEventCode = Util.getJNIKeyEventCode(event);
            int jniKeyEventAction = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(jniKeyEventCode, jniKeyEventAction);
        }
    }

    // coalesces page refreshes requested within 200 ms into one
    private void postRefreshPage() {
        if (isRefreshPending) {
            return;
        }
        isRefreshPending = true;
        // Removing before posting keeps at most one copy of the runnable queued.
        getHandler().removeCallbacks(refreshPageRunnable);
        getHandler().postDelayed(refreshPageRunnable, 200L);
    }

    /**
     * Patch info is applied at once, but the core reload runs later on the application handler and
     * is skipped if the fragment is detached by then. Any exception from the reload is swallowed,
     * so the current page stays as it was.
     */
    public void reloadChapterPatch() {
        applyPatchInfo(book.getPatchInfo());
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                try {
                    layoutCore.reloadChapterPatchItem(false);
                    refreshBook();
                } catch (Exception e) {
                }

            }
        });
    }

    public void refreshBook() {
        bookView.requestLayout();
        postRefreshPage();
    }

    /**
     * Loads the saved read config and pushes every layout, font, margin and padding setting into
     * layoutCore. It runs when the core is first created, on every surface size change and on the
     * next frame after sConfigChanged, so it must stay repeatable. It also replaces configChanger
     * each time.
     */
    private void applyReadConfig() {
        ConfigMgr configMgr = ConfigMgr.getInstance();
        configMgr.load();
        Config_Read configRead = configMgr.getReadConfig();
        RenderConfig renderConfig = configRead.buildRenderConfig();

        // dispatch
        int touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
        // The minimum drag distance is 1.5 times the touch slop; a slop of 16 px gives 24 px.
        core.setMinMoveDistance((int) (1.5 * touchSlop));

        // layout
        layoutCore.setConfigEffectMode(configRead.mBookEffectMode);
        layoutCore.setConfigEnableFlag(configRead.getEnableFlag());
        layoutCore.setConfigBg(renderConfig.getBgColor(), renderConfig.getBgImgPath(), renderConfig.isUseBgImgPath());
        layoutCore.setConfigFontColor(renderConfig.getFontColor());
        // Inner line spacing is half the outer spacing; a spacing of 1.0 gives 0.5 inside.
        layoutCore.setConfigLineSpaceInnerPer(configRead.mRead_Style.mLineSpace * 0.5f);
        layoutCore.setConfigLineSpacePer(configRead.mRead_Style.mLineSpace);
        layoutCore.setConfigSectSpaceInnerPer(configRead.mRead_Style.mSectSpace);
        layoutCore.setConfigSectSpacePer(configRead.mRead_Style.mSectSpace);

        layoutCore.setConfigScrollMode(configRead.mAutoScrollMode);
        layoutCore.setConfigScrollSpeed(configRead.mAutoScrollSpeed);

        // font
        layoutCore.setConfigFontFamily(configRead.mFontFamily);
        // When the English family holds the fixed literal compared here, the main text family is
        // used for English text as well.
        layoutCore.setConfigFontEnFamily("\u8ddf\u968f\u4e2d\u6587".equals(configRead.mFontEnFamily) ? configRead.mFontFamily : configRead.mFontEnFamily);
        layoutCore.setConfigDefFontSize(renderConfig.getDefFontSize());
        layoutCore.setConfigFontSize(renderConfig.getFontSize());

        // infobar font
        layoutCore.setConfigInfobarFontSize(renderConfig.getInfobarFontSize());

        // image
        layoutCore.setConfigActiveImageBorder(3f);

        // margin
        layoutCore.setConfigMargin(renderConfig.getMarginLeft(), renderConfig.getMarginTop(), renderConfig.getMarginRight(),
                renderConfig.getMarginBottom());

        int paddingLeft = renderConfig.getPaddingLeft();
        int paddingTop = renderConfig.getPaddingTop();
        int paddingRight = renderConfig.getPaddingRight();
        int paddingBottom = renderConfig.getPaddingBottom();

        int topSpace, bottomSpace, leftRightSpace;
        FragmentActivity activity = getActivity();
        boolean showNav = false;
        boolean isPortrait = true;
        if (activity != null && activity instanceof ActivityBase) {
            showNav = ((ActivityBase) activity).phoneHasNav();
            isPortrait = APP.isScreenPortrait;
        }
        // On notch screens, top padding is replaced only when neither the top infobar nor the
        // status bar is shown and the book is valid, and only in portrait or in the non-bottom
        // window of multi-window mode.
        topSpace = ((NotchUtil.isNotchScreen && (!configRead.mEnableShowTopInfobar && !configRead.mEnableShowSysBar && !isBookInvalid() && (isPortrait || (APP.isInMultiWindowMode && !APP.isInMultiWindowBottom))))) ? 1 : 0;
        bottomSpace = NotchUtil.isNotchScreen && !configRead.mEnableShowBottomInfobar && !showNav && !isBookInvalid() && isPortrait ? 1 : 0;

        leftRightSpace = NotchUtil.isNotchScreen && !showNav && !isPortrait ? 1 : 0;
        // In landscape on notch screens, left padding is at least 1.2 times the left inset; an
        // inset of 80 px gives at least 96 px.
        paddingLeft = NotchUtil.isNotchScreen && !isPortrait ? (int) Math.max(paddingLeft, insetPadding[0] * 1.2) : paddingLeft;
        paddingTop = topSpace > 0 ? NotchUtil.notchHeight : paddingTop;
        // In landscape without a nav bar, right padding is at least two thirds of the notch
        // height; a notch of 90 px gives 60 px.
        paddingRight = leftRightSpace > 0 ? Math.max((NotchUtil.notchHeight * 2) / 3, paddingRight) : paddingRight;
        paddingBottom = bottomSpace > 0 ? NotchUtil.notchHeight : paddingBottom;
        layoutCore.setConfigPadding(
                paddingLeft,
                paddingTop,
                paddingRight,
                paddingBottom
        );

        layoutCore.setConfigMiddleRidge(Util.dipToPixel(APP.getAppContext(), configRead.mMiddleRidgeWidth));
        layoutCore.setConfigLowMemory(DeviceInfor.isLowMemory(getActivity()));
        // On notch screens in portrait without a nav bar, for phones matched by the Util model
        // check, the infobar gets a second height that is paddingPx (6 dp) larger.
        if (NotchUtil.isNotchScreen && Util.isVivoPhone() && isPortrait && !showNav) {
            layoutCore.setConfigInfobarH(renderConfig.getInfoBarHeight(), renderConfig.getInfoBarHeight() + paddingPx);
        } else {
            layoutCore.setConfigInfobarH(renderConfig.getInfoBarHeight());
        }

        // A per-book vertical layout setting overrides the global one.
        if (book != null && book.hasVerticalLayoutSetting()) {
            isVerticalLayout = book.isVerticalLayout();
        } else {
            isVerticalLayout = configRead.mIsVLayout;
        }
        layoutCore.setConfigIsVerticalLayout(isVerticalLayout);

        if (highLighter != null) {
            highLighter.setIsVertical(isVerticalLayout);
            highLighter.setCurrentWidth(surfaceWidth, surfaceHeight);
        }

        // A new ConfigChanger is built on every call, and the theme listener is attached again so
        // the ad theme follows later theme changes.
        configChanger = new ConfigChanger(layoutCore);
        applyAdTheme(configRead.mRead_Theme.mName);
        configChanger.setOnThemeChangeListener(new ConfigChanger.ThemeChangeListener() {
            @Override
            public void onThemeChanged(String themeName) {
                applyAdTheme(themeName);
            }
        });

        //设置心得弹窗位置
        float left;
        float top;
        float right;
        float bottom;
        // With a surface, the popup is centred: a width of 1080 and a popup of 360 give left 360
        // and right 720. Without a surface, left is half the display width.
        left = (surfaceWidth <= 0 ? DeviceInfor.DisplayWidth(getActivity())
                : surfaceWidth - APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) / 2;
        right = left + APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width);
        // Bottom is the surface height, or the display height minus the status bar when the system
        // bar is shown. Top is one infobar height above it.
        bottom = surfaceHeight <= 0 ? DeviceInfor.DisplayHeight(getActivity()) - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? Util.getStatusBarHeight() : 0) : surfaceHeight;
        top = bottom - renderConfig.getInfoBarHeight();
        layoutCore.setInformationIdeaRectParam(new RectF(left, top, right, bottom));
        // Full serial progress is enabled only when the custom progress mode is 0.
        layoutCore.setEnableSerialFullProgress(ConfigMgr.getInstance().getReadConfig().mCustomReadProgressMode != 0 ? false : true);
    }

    /**
     * The background is forced to fill the screen except in portrait with a height/width ratio
     * below 1.89. For example, 2160/1080 = 2.0 forces it, while 1920/1080 ≈ 1.78 does not.
     */
    private void updateForcedFullscreen() {
        float screenRatio = surfaceHeight * 1.0f / surfaceWidth;
        if (txtActivity.isScreenPortrait() && !(screenRatio >= 1.89f)) {
            layoutCore.setForceFullscreenBgContainLayout(false);
        } else {
            layoutCore.setForceFullscreenBgContainLayout(true);
        }
    }

    /**
     * layoutCore is created only once; later calls reuse it and its config. book and ttsController
     * must already be set.
     */
    private void initBookView() {
        bookView = (BookView) rootView.findViewById(R.id.bookview);
        if (layoutCore == null) {
            layoutCore = new LayoutCore(bookView);
            layoutCore.setEventCallback(this);
            layoutCore.setTokenLoader(this);
            applyReadConfig();
        }
        layoutCore.setFineBook(book.isFineBook());

        ttsController.setLayoutCore(layoutCore);
        if (searcher == null) {
            searcher = new Searcher(layoutCore);
            initSearchListener();
        }

        if (book.isFineBook()) {
            // epub
            layoutCore.setIsMainTextUseSystemFont(ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont);
        } else {
            layoutCore.setIsMainTextUseSystemFont(true);
        }

        // Clears any plain surface callback, so only the listener below reacts, dismissing
        // highlights on size changes.
        bookView.setSurfaceCallback((SurfaceHolder.Callback) null);
        bookView.setSurfaceListener(new BookView.SurfaceListener() {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                dismissHighlight(false);
            }

            @Override
            public void surfaceCreated() {

            }

            @Override
            public void surfaceDestroyed() {

            }
        });

        // The renderer is installed only once per view. Its callbacks run on the GL thread.
        if (!bookView.isRendererSet()) {
            bookView.setBookRenderer(new GLSurfaceView.Renderer() {

                @Override
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                    layoutCore.onSurfaceCreate();
                }

                @Override
                public void onSurfaceChanged(GL10 gl, int width, int height) {
                    // Config is reapplied only when the size really changes. sConfigChanged is
                    // cleared because the config has just been applied.
                    if (surfaceWidth != width || surfaceHeight != height) {
                        surfaceWidth = width;
                        surfaceHeight = height;
                        applyReadConfig();
                        updateForcedFullscreen();
                        layoutCore.onSurfaceChange(width, height);
                        sConfigChanged = false;
                        bookOpened = true;
                    }
                }

                @Override
                public void onDrawFrame(GL10 gl) {
                    // Pending config changes are applied on the GL thread before drawing, so
                    // layout and drawing never run on different threads.
                    if (layoutCore != null && sConfigChanged) {
                        applyReadConfig();
                        layoutCore.onSurfaceChange(surfaceWidth, surfaceHeight);
                        sConfigChanged = false;
                    }
                    layoutCore.onSurfaceDrawFrame();
                    bookView.onFrameDrawn();
                }
            });
        }
    }

    /**
     * Reuses any existing HighLighter and binds it to the current core, idea manager and
     * bookmarks.
     */
    private void initHighLighter() {
        if (highLighter == null) {
            highLighter = new HighLighter(getHandler());
        }
        highLighter.setIsVertical(isVerticalLayout);
        highLighter.setIdeaManager(ideaManager);
        highLighter.setCore(layoutCore);
        layoutCore.setCoreDrawCallback(highLighter);
        highLighter.setBookMarks(book.getBookMarks());
        highLighter.setInsertAdListener(this);
    }

    /**
     * The gesture detector is always created, but the touch listener is attached only when both
     * book and bookView exist.
     */
    private void initTouchListener() {
        gestureDetector = new GestureDetectorHelper(new GestureListener());
        if (book == null || bookView == null) {
            return;
        }

        bookView.setLongClickable(true);
        bookView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ttsController.onScreenTouched();
                int action = event.getAction() & MotionEvent.ACTION_MASK;
                int pointerCount = event.getPointerCount();
                // Multi-pointer events go to the image viewer zoom first, then the gallery zoom,
                // then the core's two-finger press.
                if (pointerCount > 1) {
                    // imageviewer zoom
                    if (imageViewer != null && (imageViewer.isZoomed() || imageViewer.isScaling())) {
                        // The saved pointer-down event is replayed once so the zoom target sees
                        // the start of the gesture, then it is recycled.
                        if (mLastTouchEvent != null) {
                            imageViewer.onTouch(v, mLastTouchEvent);
                            mLastTouchEvent.recycle();
                            mLastTouchEvent = null;
                        }
                        boolean consume = imageViewer.onTouch(v, event);
                        if (action == MotionEvent.ACTION_CANCEL
                                || action == MotionEvent.ACTION_DOWN
                                || action == MotionEvent.ACTION_UP
                                || action == MotionEvent.ACTION_POINTER_UP) {
                            imageViewer.setScaling(false);
                        }
                        return consume;
                    }
                    // gallery zoom
                    if (galleryManager != null && galleryManager.getZoomView() != null) {
                        if (lastMotionEvent != null) {
                            galleryManager.getZoomView().onTouchEvent(lastMotionEvent);
                            lastMotionEvent.recycle();
                            lastMotionEvent = null;
                        }
                        return galleryManager.getZoomView().onTouchEvent(event);
                    }
                    if (action == MotionEvent.ACTION_POINTER_DOWN && pointerCount == 2) {
                        if (layoutCore.onTwoFingerPress((int) event.getX(0), (int) event.getY(0), (int) event.getX(1),
                                (int) event.getY(1))) {
                            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                                // Cancels the single-finger gesture already running in the
                                // detector, before the event is copied as POINTER_DOWN for later
                                // replay.
                                event.setAction(MotionEvent.ACTION_CANCEL);
                                gestureDetector.onTouchEvent(event);
                            }
                            // Two copies are kept because the image viewer and the gallery each
                            // replay and recycle their own.
                            mLastTouchEvent = MotionEvent.obtain(event);
                            mLastTouchEvent.setAction(MotionEvent.ACTION_POINTER_DOWN);
                            lastMotionEvent = MotionEvent.obtain(event);
                            lastMotionEvent.setAction(MotionEvent.ACTION_POINTER_DOWN);
                            return true;
                        }
                    }
                }
                if (pointerCount == 1) {
                    // gallery
                    if (galleryManager != null && ((event.getAction() != MotionEvent.ACTION_DOWN && galleryTouching)
                            || galleryManager.isInGallery(event))) {
                        if (mMoveEvent != null) {
                            galleryManager.handleTouch(mMoveEvent);
                            mMoveEvent.recycle();
                            mMoveEvent = null;
                        }
                        boolean consume = galleryManager.handleTouch(event);
                        if (consume) {
                            galleryTouching = event.getAction() != MotionEvent.ACTION_CANCEL
                                    && event.getAction() != MotionEvent.ACTION_UP
                                    && event.getAction() != MotionEvent.ACTION_OUTSIDE;
                            return consume;
                        }
                    } else {
                        galleryTouching = false;
                    }
                    // Every down is saved so it can be replayed to the gallery if a later event of
                    // the gesture lands there.
                    if (action == MotionEvent.ACTION_DOWN && pointerCount == 1) {
                        mMoveEvent = MotionEvent.obtain(event);
                        mMoveEvent.setAction(MotionEvent.ACTION_DOWN);
                    }
                }
                // In immersive mode, touches not consumed above are left unhandled.
                if (isImmersiveActive()) {
                    return false;
                } else {
                    return gestureDetector.onTouchEvent(event);
                }
            }
        });
    }

    private void initKeyListener() {
        keyListener = new ReadKeyListener();
    }

    /**
     * Registers only once; further calls do nothing while a receiver is set. Registration errors
     * are only logged.
     */
    private void registerTimeBatteryReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Arrives once a minute. Each tick updates the clock and adds 1 to the book's
                    // read time.
                    if (Intent.ACTION_TIME_TICK.equals(action)) {
                        time.setToNow();
                        // Before the core exists, the value goes to the static core setter
                        // instead.
                        if (layoutCore == null) {
                            core.setInformationTimeStatic(time.format("%H:%M"));
                        } else {
                            layoutCore.setInformationTimeParam(time.format("%H:%M"));
                        }
                        if (book != null) {
                            BookItem bookItem = book.getBookItem();
                            if (bookItem != null) {
                                ReadTimeCounter.getInstance().addReadTime(bookItem.mName, bookItem.mFile, bookItem.mBookID, 1);
                            }
                        }
                        if (configListener != null) {
                            configListener.onTimeTick();
                        }
                    } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        // Power is level divided by scale, so 45 of 100 gives 0.45. If the extras
                        // are missing, the defaults 0 and 100 give 0.
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                        if (layoutCore == null) {
                            core.setInformationPowerStatic((float) level / (float) scale);
                        } else {
                            layoutCore.setInformationPowerParam((float) level / (float) scale);
                        }
                    }
                }
            };
            IntentFilter ift = new IntentFilter();
            ift.addAction(Intent.ACTION_TIME_TICK);
            ift.addAction(Intent.ACTION_BATTERY_CHANGED);
            try {
                this.getActivity().registerReceiver(receiver, ift);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    /**
     * receiver is cleared even if unregistering fails, so the next register call creates a new
     * receiver.
     */
    private void unregisterTimeBatteryReceiver() {
        try {
            this.getActivity().unregisterReceiver(receiver);
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            receiver = null;
        }
    }


}
