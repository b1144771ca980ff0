package com.torbedor.iReader.read.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.StyleItem;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.listener.StyleListener;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerFont;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowReadBright;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.voice.entity.Relation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver,
        ReadUiCallback {
    private boolean isBrightnessChanged = false;
    public boolean isAutoScroll;
    private String currentThemeId;
    private Searcher searcher;
    private float brightnessValue;
    private boolean isBookLoadSuccess, isFirstLoad = true, isVerticalLayout, hasPendingUpdate;
    private HighLighter highLighter;
    private String bookFileName;
    private com.torbedor.iReader.guide.GuideView guideHelper;
    private boolean bookOpened;
    private Rect visibleRect;
    private Relation relation;
    private BrowserDelegate browserDelegate;
    public ReadBook book;
    public BookView bookView;
    private WindowBase activeWindow;// 页面中激活的窗口对象
    private boolean mIsExperience;
    private boolean isFullscreen;

    public String bookType = "";

    public LayoutCore layoutCore;
    public ConfigChanger configChanger;

    private NightShadowBookBrowserFrameLayout nightShadowLayout;
    private Activity_BookBrowser_TXT txtActivity;

    private long mStartTime;
    private String bookId;
    private boolean isPaused;


    /**
     * Shows nothing unless the config has at least one layout, one theme and one style, because
     * the window is built from all three lists.
     */
    private void showFontWindow() {
        if (ConfigMgr.getInstance().getLayouts().size() == 0) {
            return;
        }

        if (ConfigMgr.getInstance().getThemes().size() == 0) {
            return;
        }

        if (ConfigMgr.getInstance().getStyles().size() == 0) {
            return;
        }
        // 0 means no simplified/traditional switch, 1 means a partial switch and 2 means a full
        // switch.
        int supportedLanguages = 0;
        //判断是否支持繁简转换
        if (book.isLanguageSwitchSupported()) {
            if (book.isFullLanguageSwitchSupported()) {
                supportedLanguages = 2;
            } else {
                supportedLanguages = 1;
            }
        }
        final WindowReadFont fontWindow = new WindowReadFont(getActivity(), book, layoutCore.getLanguageMode(),
                supportedLanguages);
        fontWindow.setBookVip(isBookVip());
        activeWindow = fontWindow;
        String fontName = configChanger.getRenderConfig().getFontFamily();
        boolean isValid = false;
        if (fontName != null && !fontName.equals("")) {
            isValid = true;
        }
        {
            fontWindow.isImmersive = isImmersive2();
        }

        fontWindow.setListener(configChanger.getRenderConfig().getFontSize(),
                new ListenerFont() {

                    @Override
                    public void tryLoadFont() {

                        // Closes the window shown under the same id at the end of this method. The
                        // font plugin starts 300 ms later, once the window is gone.
                        mControl.dissmiss(900000001);
                        getHandler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                BEvent.event("more_fonts", 2);
                                Plugin.startFont(getActivity(), null, 18);
                            }
                        }, 300);
                    }

                    @Override
                    public void onChangeFontSize(int size) {
                        configChanger.sizeTo(size);
                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                        map.put("val", String.valueOf(size));
                        BEvent.event("bkmu0501", map);
                    }

                    @Override
                    public void onChangeFont(String fontName) {
                        configChanger.fontFamilyTo(fontName, 0);
                        BEvent.event("bkmu0502", fontName);
                    }

                    @Override
                    public boolean changeLanguage(boolean simpleToTraditional) {

                        // Returns false when the book forbids the switch, and then nothing is
                        // changed or reported.
                        if (book != null && !book.canChangeLanguage()) {
                            APP.showToast(R.string.book_forbiden_fjc);
                            return false;
                        }
                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                        map.put("bid", String.valueOf(book.getBookItem().mBookID));
                        // "tg" is "0" for simplified to traditional and "1" for the reverse.
                        map.put("tg", simpleToTraditional ? "0" : "1");
                        BEvent.event("bkmu060302", map);
                        configChanger.changeLauguage(simpleToTraditional);
                        // Search state is reset after the switch, so later searches run on the
                        // converted text.
                        if (searcher != null) {
                            searcher.reset();
                        }
                        return true;
                    }

                    @Override
                    public void gotoSettings() {
                        mControl.dissmiss(fontWindow.getId());
                        openReaderSetting();
                    }

                    @Override
                    public boolean changeHVLayout(boolean vLayout) {
                        // Only books with layout type 0 may switch between horizontal and vertical
                        // layout.
                        if (book != null && book.getLayoutType() != 0) {
                            APP.showToast(R.string.book_forbiden_layout_type_change);
                            return false;
                        }
                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                        map.put("tg", vLayout ? "0" : "1");
                        BEvent.event("verTyp", map);
                        configChanger.changeHVLayout(vLayout);
                        // Keeps the highlighter's direction in step with the new layout.
                        isVerticalLayout = vLayout;
                        if (highLighter != null) {
                            highLighter.setIsVertical(isVerticalLayout);
                        }

                        // The turn effect is re-applied and ideas refreshed only when the effect
                        // mode is 3.
                        if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
                            layoutCore.setConfigEffectMode(ConfigMgr
                                    .getInstance().getReadConfig().mBookEffectMode);
                            layoutCore.reloadTurnEffect();
                            refreshIdeas();
                        }
                        if (searcher != null) {
                            searcher.reset();
                        }
                        return true;
                    }

                });

        fontWindow.setUserSet(ConfigMgr.getInstance().getReadConfig().mUseTheme,
                ConfigMgr.getInstance().getReadConfig().mUseLayout,
                ConfigMgr.getInstance().getReadConfig().mUseStyle);
        fontWindow.setSummaryMap(ConfigMgr.getInstance().getThemes(),
                ConfigMgr.getInstance().getStyles(),
                ConfigMgr.getInstance().getLayouts());

        fontWindow.setListenerStyleItem(new StyleListener() {
            @Override
            public void onStyleItemSelected(final StyleItem styleItem, int type) {
                // A null item is ignored. In the switch below, type 1 picks a theme and type 2
                // picks a style together with its layout.
                if (styleItem == null) return;
                switch (type) {
                    case 1:
                        // The theme change runs under a snapshot cross-fade, so the old page fades
                        // out over the newly themed one.
                        runWithBitmapFade(new Runnable() {
                            @Override
                            public void run() {
                                if (styleItem.id.equalsIgnoreCase("theme_user")) {
                                    showBackgroundThemeWindow();
                                    EventMapData data = new EventMapData();
                                    data.page_type = "reading";
                                    data.page_name = "书籍阅读页";
                                    data.page_key = getBookId3();
                                    data.cli_res_type = "background";
                                    Util.clickEvent(data);
                                } else {
                                    configChanger.themeTo(styleItem.id);
                                    // A theme id starting with "theme_bg_yejian" turns the global
                                    // night flag on. Any other theme turns it off and is recorded
                                    // as the day reading style.
                                    if (styleItem.id.startsWith("theme_bg_yejian")) {
                                        ConfigMgr.getInstance().getReadConfig().changeReadNight(styleItem.id);
                                        ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                                    } else {
                                        ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                                        ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                                    }
                                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                                    map.put("val", styleItem.id);
                                    BEvent.event("bkmu0601", map);
                                }
                                // Runs after both branches, including the custom-background one.
                                reloadFeePage(-2);
                            }
                        });
                        break;
                    case 2:
                        if (styleItem.id.equalsIgnoreCase("theme_user")) {
                            showCustomDistanceWindow(styleItem);
                            EventMapData data = new EventMapData();
                            data.page_type = "reading";
                            data.page_name = "书籍阅读页";
                            data.page_key = getBookId3();
                            data.cli_res_type = "distance";
                            Util.clickEvent(data);
                        } else {
                            configChanger.styleTo(styleItem.id);
                            // Each style has a matching layout, which is applied right after the
                            // style.
                            StyleItem item = fontWindow.getStyle2Layout(styleItem.id);
                            configChanger.layoutTo(item.id, 0, isFullscreen, isBookInvalid());
                            refreshIdeas();
                            ArrayMap<String, String> map = new ArrayMap<String, String>();
                            map.put("val", styleItem.id);
                            BEvent.event("bkmu0604", map);
                        }
                        break;
                }
            }
        });

        // The font window also acts as the brightness window, so brightness listeners and slider
        // setup are attached to it as well.
        showBrightWindow(fontWindow);

        fontWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {


            }

            @Override
            public void onClosed(int id) {
                // Reports at most one brightness event per opening, and only if the slider moved.
                // The flag is cleared so the next opening starts fresh.
                if (isBrightnessChanged) {
                    isBrightnessChanged = false;
                    Map<String, String> map = new ArrayMap<String, String>();
                    map.put("bar", "mutil");
                    map.put("page_type", "reading");
                    map.put("cli_res_type", "change_brightness");
                    map.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                    map.put("book_type", bookType);
                    BEvent.clickEvent(map, true, null);
                }
                SystemBarUtil.closeNavigationBar(getActivity());
                if (guideHelper != null) {
                    if (guideHelper.getGuideId() == 19) {
                        guideHelper.dismiss();
                    }
                }
                // Cleared only here, so activeWindow refers to the font window while it is open.
                activeWindow = null;
            }
        });

        // This id must match the one dismissed in tryLoadFont.
        mControl.show(900000001, fontWindow);

        setupScreenMenu(fontWindow.getWindowReadType());
        showOldGuide("guideOld19");
    }

    /**
     * Lays snapshots of the current background and text over bookView, runs the change underneath
     * them and then fades the snapshots out. If either bitmap is null, the runnable runs at once
     * with no fade. The runnable may be null.
     */
    private void runWithBitmapFade(final Runnable runnable) {
        final Bitmap bgBitmap = layoutCore.getBgBitmap();
        final Bitmap fontBitmap = layoutCore.getFontBitmap();
        if (bgBitmap == null || fontBitmap == null) {
            if (runnable != null) runnable.run();
            return;
        }
        final ImageView bgView = new ImageView(getActivity());
        final ImageView fontView = new ImageView(getActivity());

        bgView.setScaleType(ImageView.ScaleType.FIT_XY);
        fontView.setScaleType(ImageView.ScaleType.FIT_XY);

        bgView.setImageBitmap(bgBitmap);
        fontView.setImageBitmap(fontBitmap);

        int index = nightShadowLayout.indexOfChild(bookView);
        // Inserted directly above bookView. The text layer is only as tall as its bitmap.
        nightShadowLayout.addView(bgView, index + 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        nightShadowLayout.addView(fontView, index + 2, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, fontBitmap.getHeight()));

        // The change runs 100 ms after the overlays are added. The overlays then fade from alpha 1
        // to 0 over 250 ms; at an animated value of 0.4 both are at alpha 0.6.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (runnable != null) runnable.run();
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        bgView.setAlpha(1f - (float) animation.getAnimatedValue());
                        fontView.setAlpha(1f - (float) animation.getAnimatedValue());
                    }
                });
                valueAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The overlays are removed on a later handler turn, after the animation
                        // end callback has returned.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                BookSHUtil.removeView(bgView);
                                BookSHUtil.removeView(fontView);
                            }
                        });
                    }
                });
                valueAnimator.setDuration(250);
                valueAnimator.start();
            }
        }, 100);
    }


    /**
     * Sets up the brightness part of a window: night-mode sync, auto-brightness switch, slider and
     * eye-protection toggle.
     */
    private void showBrightWindow(final WindowReadBright brightWindow) {
        {
            brightWindow.isImmersive = isImmersive2();
        }

        brightWindow.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {

            }

            @Override
            public void onClosed(int id) {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });

        /**
         * 根据日间，夜间模式，取对应的自动亮度开关和亮度值
         */
        int mode;
        // Brightness is stored as a fraction and shown in whole percent, truncated. For example,
        // 0.456 becomes 45.
        float level;
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            mode = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight ? 1
                    : 0;
            level = ConfigMgr.getInstance().getReadConfig().mBrightnessForNight;
            level *= 100;
            level = (int) level;
        } else {
            mode = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness ? 1 : 0;
            level = ConfigMgr.getInstance().getReadConfig().mBrightness;
            level *= 100;
            level = (int) level;
        }

        /**
         * 初始化亮度窗口
         */
        brightWindow.init(100, 10, (int) level, 1, mode == 1);
        // Each opening syncs the global night flag from the current theme id. When not in night
        // mode, it also records the theme as the day reading style.
        boolean isNightMode = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
        ConfigMgr.getInstance().getGeneralConfig().changeNight(isNightMode);
        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }

        brightWindow.setListenerBright(new ListenerBright() {
            @Override
            public void onSwitchSys(boolean onOff) {

                /**
                 * 保存自动亮度开关
                 */
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.enableNeightAutoBrightness(onOff);
                } else {
                    configChanger.enableAutoBrightness(onOff);
                }
                /**
                 * 系统亮度设置
                 */
                if (onOff) {
                    // With auto on, the system brightness is used; with it off, the brightness
                    // from the config is used.
                    txtActivity.setBrightnessToSystem();
                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("tg", "1");
                    BEvent.event("bkmu0703", map);
                } else {
                    txtActivity.setBrightnessToConfig();
                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    map.put("tg", "0");
                    BEvent.event("bkmu0703", map);
                }
            }

            @Override
            public void onSwitchNight(boolean night) {
                /**
                 * 切换夜间模式
                 */
                configChanger.enableNightMode(night, book.getNightModeArg());
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("tg", night ? "1" : "0");
                BEvent.event("bkmu0701", map);
            }

            @Override
            public void onChangeBright(float value) {
                // Converts the slider value back to a fraction, so 45 becomes 0.45. Moving the
                // slider turns auto brightness off for the current mode, and the switch is updated
                // to match.
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.neightBrightnessTo(value / 100);
                    configChanger.enableNeightAutoBrightness(false);
                    brightWindow.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight);
                } else {
                    configChanger.brightnessTo(value / 100);
                    configChanger.enableAutoBrightness(false);
                    brightWindow.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
                }
                brightWindow.setEnableSysBright(false);
                isBrightnessChanged = true;
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("val", String.valueOf(value));
                BEvent.event("bkmu0702", map);
                // Applied last, after the config holds the new value and auto brightness is off.
                txtActivity.setBrightnessToConfig();
            }

        });

        brightWindow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArrayMap<String, String> data = new ArrayMap<>();
                // "tg" records the state being switched to, which is the inverse of the current
                // flag.
                data.put("tg", !ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "1" : "0");
                data.put("pos", "2");
                BEvent.event("mu05080101", data);

                /**
                 * 护眼模式开关
                 */
                Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                // The flag is read again after the toggle, so the icon and colour show the new
                // state.
                if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                    brightWindow.setEyeProctectBg(R.drawable.menu_eyes_icon2, "#888bb900");
                } else {
                    brightWindow.setEyeProctectBg(R.drawable.menu_eyes_icon1, "#666666");
                }
            }
        });
        brightWindow.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                /**
                 * 打开护眼模式设置页
                 */
                mControl.dissmiss(brightWindow.getId());
                APP.startActivity(new Intent(getActivity(),
                        ActivitySettingProtectEyes.class));
                Util.overridePendingTransition(getActivity(),
                        R.anim.push_left_in,
                        R.anim.push_left_out);
                // Returning false leaves the long press unconsumed by this listener.
                return false;
            }
        });

    }

    public static boolean isDebugMode;
    public static boolean sNightMode;

    class ExtraKeys {
        static final String KEY_CALLBACK = "callback";
        static final String KEY_DATA = "data";
        static final String KEY_BEFORE_CLOSE = "before_close";
        static final String KEY_LOCATION = "location";
    }

    /**
     * Looks up WindowManager.LayoutParams.buttonBrightness by reflection. The field is cached only
     * once found. After a failed lookup it stays null, and the next call tries again.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField != null) return true;
            try {
                Class<?> lpClass = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = lpClass.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            return false;
        }

        static void setButtonBrightness(WindowManager.LayoutParams lp, float brightness) {
            // Does nothing until isButtonBrightnessSupported has found the field.
            if (buttonBrightnessField == null) return;
            try {
                buttonBrightnessField.setFloat(lp, brightness);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the fragment through a weak reference, so a registered listener does not keep the
     * fragment alive. It does nothing once the fragment or its layoutCore is gone.
     */
    private static class IdeaChangeListener implements IdeaManager.OnIdeaChangeListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onIdeaListChanged(boolean isIdea, ArrayList<Integer> formIds) {
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null) {
                return;
            }

            // Reacts only when the changed ids include the idea currently shown. It then applies
            // the config change before refreshing ideas.
            if (formIds.contains(fragmentRef.get().currentIdeaId)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().refreshIdeas();
            }
        }
    }

}
