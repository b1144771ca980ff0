package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import app.adapter.AdController;
import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorHelper;
import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.core.fee.FeeChecker;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideView;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.listener.ListenerChangeSeek;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowReadType;
import com.torbedor.iReader.voice.entity.Relation;
import extension.ExtensionController;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import privilege.PrivilegeManager;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIEventCallback,
        JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {
    public static final String DICT_FILE_NAME = "dict.utf8.xdb";
    public static boolean sNightMode = false;
    public static boolean isDebugMode = false;

    public BookView bookView;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public boolean isAutoScroll;
    private AdController adController;
    private ExtensionController extensionController;
    private long mStartTime;
    public ReadBook book;
    private String bookId;


    private Activity_BookBrowser_TXT txtActivity;
    private boolean isFinishedFlag = false;
    private boolean bookOpened = false;
    private int lastIndex = -1;
    private Rect visibleRect;

    private KeyHandler bookPresenterHelper;
    private TtsController ttsController;
    private LayoutInflater layoutInflater;

    private GuideView guideHelper;
    private Relation relation;
    private NightShadowBookBrowserFrameLayout nightShadowLayout;

    private JNIDividePageCallback dividePageCallback;
    private JNINavigationCallback navigationCallback;

    private boolean flagN;
    private boolean flagP;
    private boolean flagO;
    private boolean flagM;
    private boolean flagAq = true;
    private boolean flagU;
    class ExtraKeys{

        static final String KEY_DATA = "data";
        static final String KEY_LOCATION = "location";
        static final String KEY_BEFORE_CLOSE = "before_close";
        static final String KEY_CALLBACK = "callback";
    }

    boolean isFirstPage = false;

    private static class IdeaChangeListener implements IdeaManager.IdeaChangeListener {
        private WeakReference<BookBrowserFragment> fragmentRef;
        public IdeaChangeListener(BookBrowserFragment fragment){
            fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        public void onIdeaListChanged(boolean isAdd, ArrayList<Integer> list) {
            // The fragment is held weakly, so this listener does not keep it alive. A cleared
            // reference or a missing layout core ends the call.
            if (fragmentRef == null || fragmentRef.get() == null
                    || fragmentRef.get().layoutCore == null) {
                return;
            }

            // Only a change that touches the idea currently shown re-applies the layout config and
            // refreshes ideas.
            if (list.contains(fragmentRef.get().currentIdeaId)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().refreshIdeas();
            }
        }
    }

    /**
     * Wires the read-type panel: page-turn effect buttons, the
     * TTS/AUTO/SCREEN/PROTECT_EYES/FULL_SCREEN_FLIP/SETTING toggles, and the long press on eye
     * protection.
     */
    private void setupReadTypeMenu(final WindowReadFont windowReadFont) {
        final WindowReadType readType = windowReadFont.getWindowReadType();
        readType.isImmersive = isImmersive2();
        readType.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });
        readType.setOnReadTypeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The effect id comes from the button tag. Type 3 is the scroll effect; every
                // other type maps to the normal Read mode below.
                int type = (Integer) (v.getTag());

                boolean isDouble = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
                Configuration configuration = getResources()
                        .getConfiguration();
                // A null configuration counts as portrait, so the two-page guard below never
                // blocks in that case.
                boolean isLandscape = configuration == null ? false
                        : configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
                // In landscape with two-page layout, only type 1 is accepted. Any other effect is
                // refused before the scroll checks run.
                if ((type != 1) && isLandscape && isDouble) {
                    APP.showToast(APP.getString(R.string.hs_two_page_not_scroll_page));
                    return;
                } else if (type == 3) {
                    BehaviorHelper.onScrollModeClick(
                            book.getBookItem().mName,
                            bookId, isOverlayShowing(false),
                            v.isSelected());
                    if (book.isVerticalLayout()) {
                        APP.showToast(APP.getString(R.string.vertical_layout_not_import_Flipreading));
                        return;
                    }

                    if (layoutCore.isHtmlFeePageCur()) {
                        APP.showToast(APP.getString(R.string.book_pre_read_scroll_page));
                        return;
                    }
                    if (book.isScrollDisabled()) {
                        APP.showToast(APP.getString(R.string.book_not_scroll_page));
                        return;
                    }
                    // If the orientation cannot be locked, the panel just closes and the effect
                    // stays unchanged.
                    if (!isOrientationLockable()) {
                        windowReadFont.closeWithoutAnimation();
                        return;
                    }
                }
                // Selection and analytics come first. The effect and read mode are set before the
                // layout core reloads, so the reload sees both.
                readType.setPageItemSelector(v);
                ArrayMap<String, String> maps = new ArrayMap<>();
                maps.put("set", String.valueOf(type));
                BEvent.event("mu050804", maps);

                configChanger.turnBookEffectTo(type);
                if (type == 3) {
                    configChanger.readModeTo(Config_Read.ReadMode.Scroll);
                } else {
                    configChanger.readModeTo(Config_Read.ReadMode.Read);
                }
                layoutCore.setConfigEffectMode(type);
                layoutCore.reloadTurnEffect();

                // Ideas and the audio layout depend on the new effect, so they are refreshed last.
                refreshIdeas();
                refreshAudioLayout(false);
            }
        });

        readType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String tag = (String) v.getTag();
                if ("TTS".equals(tag)) {
                    startTts();
                } else if ("AUTO".equals(tag)) {
                    BehaviorHelper.onAutoScrollClick(book.getBookItem().mName,
                            bookId, PrivilegeManager.getInstance().isPrivilegeAvailable(false));

                    if (layoutCore.isHtmlFeePageCur()) {
                        APP.showToast(R.string.book_pre_read_auto_scroll);
                        return;
                    }

                    // The panel closes before the checks, so it is gone even when auto scroll is
                    // refused. The fee-page case above returns earlier and leaves it open.
                    windowReadFont.closeWithoutAnimation();
                    if (layoutCore.isTwoPage()) {
                        APP.showToast(APP.getString(R.string.double_flip_not_import_autoreading));
                    } else if (book.isVerticalLayout()) {
                        APP.showToast(APP.getString(R.string.vertical_layout_not_import_autoreading));
                    } else if (isOrientationLockable()) {
                        // The feature task is only recorded when auto scroll is really attempted.
                        TaskMgr.getInstance().addFeatureTask(11);
                        showAutoScrollTip();
                        layoutCore.onTryStartAutoScroll();
                    }
                } else if ("SCREEN".equals(tag)) {
                    windowReadFont.closeWithoutAnimation();
                    switchScreenDirection();
                } else if ("PROTECT_EYES".equals(tag)) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    // The event logs the value being switched to: "1" when eye protection is about
                    // to turn on.
                    map.put("tg", !(ConfigMgr.getInstance().getReadConfig().mProtectEyes) ? "1"
                            : "0");
                    BEvent.event("ep_cartoon", map);
                    Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                    // The icon follows the config as it stands after the toggle call, not the
                    // value computed for the event.
                    if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                        readType.setEyeProctectBg(R.drawable.menu_eyes_icon2);
                        Util.setContentDesc(v, "eye_protect/on");
                    } else {
                        readType.setEyeProctectBg(R.drawable.menu_eyes_icon1);
                        Util.setContentDesc(v, "eye_protect/off");
                    }
                } else if ("FULL_SCREEN_FLIP".equals(tag)) { 
                	// The new value is computed once, so the icon, the content description, the
                	// event and the stored config all agree.
                	final boolean value = !ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage;
                	if (value) {
                		readType.setFullScreenNextPage(R.drawable.menu_fullscreen_flip_y);
                		Util.setContentDesc(v, "full_screen_paging/on");
                    } else {
                    	readType.setFullScreenNextPage(R.drawable.menu_fullscreen_flip);
                    	Util.setContentDesc(v, "full_screen_paging/off");
                    }
                    
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", value ? "1" : "0");
                    BEvent.event("mu050813", map);
                    
                    // The config is changed last, after the UI already shows the new state.
                    configChanger.enableFullScreenNextPage(value);
                } 
                else if ("SETTING".equals(tag)) {
                    BEvent.event("moreSetup");
                    windowReadFont.close();
                    openReaderSetting();
                }
            }

        });
        readType.setOnViewLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final String tag = (String) v.getTag();
                // Returning true consumes the long press only for eye protection. Other buttons
                // fall through to their normal click.
                if ("PROTECT_EYES".equals(tag)) {
                    mControl.dissmiss(windowReadFont.getId());
                    BEvent.event("mu050801");
                    Intent proctectEyesIntent = new Intent(getActivity(),
                            ActivitySettingProtectEyes.class);
                    getActivity().startActivity(proctectEyesIntent);
                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in,
                            R.anim.push_left_out);
                    return true;
                }
                return false;
            }
        });

    }

    private void setupScreenMenu(WindowReadType readType) {
        final boolean isHor = txtActivity.isScreenPortrait();
        // The icon uses its vip variant while the overlay is showing. The label text depends only
        // on isHor.
        readType.setAdjustScreenStatus(isHor, isOverlayShowing(false) ? R.drawable.menu_screen_icon_h_vip : R.drawable.menu_screen_icon_h,
                APP.getString(isHor ? R.string.dialog_menu_read_screen_H : R.string.dialog_menu_read_screen_V));
        readType.setPageItemSelector(ConfigMgr.getInstance().getReadConfig().mBookEffectMode);
    }

    /**
     * Checks run in order: fee page, book TTS permission, plugin too old, plugin update. TTS only
     * starts if none of them returns first.
     */
    private void startTts() {
        if (layoutCore.isHtmlFeePageCur()) {
            APP.showToast(R.string.book_pre_read_tts);
            return;
        }

        // With no book loaded, the permission check is skipped rather than failing.
        if ((book != null) && !book.isTtsEnabled()) {
            APP.showToast(R.string.book_forbiden_tts);
            return;
        }

        /*
         * 检查插件
         */
        String ttsPluginKey = "plugin_tts";
        String ttsPlugPath = FileDownloadConfig.getDownloadFullPath(ttsPluginKey);
        FileDownload task = FileDownloadManager
                .getInstance().getTask(ttsPlugPath);
        float ttsPlugVersion = SPHelperTemp.getInstance().getFloat("tts_plug_version", 0);
        PluginRely ttsPlugRely = new PluginRely(ttsPluginKey);
        if (ttsPlugRely.isInstall(0, false)) {
            // An installed plugin older than 2.0 is never started; the controller is told it is
            // too old instead.
            if (ttsPlugRely.getCurrVersion() < 2.0) {
                ttsController.onPluginTooOld();
                return;
            }
        }

        double newVersion = PluginUtil.getPluginNewestVersion(ttsPluginKey);
        // The update prompt needs an existing download task, a newer published version than the
        // last one prompted, and the plugin to report that update. Storing newVersion means each
        // version prompts only once. The stored default of 0 means the first published version
        // above 0 can prompt.
        if ((task != null) && (ttsPlugVersion < newVersion)
                && ttsPlugRely.hasUpdate(newVersion)) {
            SPHelperTemp.getInstance().seFloat("tts_plug_version", (float) newVersion);
            ttsController.onPluginUpdate();
            return;
        }

        ttsController.start();
    }

    /**
     * 初始化底部栏
     */
    private void setupReadMenu(final ReadMenu_Bar readMenu) {
        // 进度调整
        boolean isShowByPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
        readMenu.initWindowReadProgress(layoutCore, isShowByPage, 0,
                layoutCore.isTwoPage() ? 2 : 1);
        // The position is captured once when the bar is set up. Every seek or chapter jump records
        // it as the reset point, so "Reset" returns to where the menu was opened.
        final String position = layoutCore.getPosition();

        readMenu.setListenerChangeSeek(new ListenerChangeSeek() {

            @Override
            public void onChangeSeek(View view, float progress) {
                book.setResetPosition(position);

                if (isShowByPage) {
                    book.jumpToPage((int) progress);
                } else {
                    // In percent mode the seek value is scaled down by 10000: a progress of 2500
                    // is passed as 0.25.
                    book.jumpToPercent(progress / 10000);
                }
                schedulePostCheckAudio();
                BEvent.event("bkmu1002");
            }
        });
        readMenu.setListenerSeekBtnClick(new ListenerSeekBtnClick() {

            @Override
            public void onClick(int max, int increment, boolean isForceRefresh, boolean isFirst) {
                book.setResetPosition(position);

                // Books of type 10 check isForceRefresh before isFirst and use openNextChapter.
                // Other types check isFirst first and use nextChapter(0, 0).
                if (book.getBookItem().mType != 10) {
                    if (isFirst) {
                        book.prevChapter(0, 0);
                    } else if (isForceRefresh) {
                        book.nextChapter(0, 0);
                    } else {
                        if (isShowByPage) {
                            // The target page is max plus the signed increment: max 12 with
                            // increment -1 jumps to page 11.
                            book.jumpToPage(max + increment);
                        } else {
                            // In chapter mode an increment of 0 moves nowhere.
                            if (increment > 0) {
                                book.nextChapter(0, 0);
                            } else if (increment < 0) {
                                book.prevChapter(0, 0);
                            }
                        }
                    }
                } else {
                    if (isForceRefresh) {
                        book.openNextChapter();
                        return;
                    } else if (isFirst) {
                        book.prevChapter(0, 0);
                        return;
                    } else {
                        if (isShowByPage) {
                            book.jumpToPage(max + increment);
                        } else {
                            if (increment > 0) {
                                book.nextChapter(0, 0);
                            } else if (increment < 0) {
                                book.prevChapter(0, 0);
                            }
                        }
                    }
                }
            }
        });
        readMenu.setPreNextClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadVipInfo();
                String tag = (String) v.getTag();
                // Tags are compared case-insensitively. loadVipInfo runs before every Reset, Pre
                // or Next click.
                if (tag.equalsIgnoreCase("Reset")) {
                    String pointPos = book.getResetPosition();
                    // Reset does nothing until some seek or chapter jump has stored a reset
                    // position.
                    if (pointPos != null) {
                        book.jumpToPosition(pointPos);
                        schedulePostCheckAudio();
                    }
                    updateIdeaEntrance(readMenu);
                } else if (tag.equalsIgnoreCase("Pre")) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", String.valueOf(0));
                    map.put("cid", String.valueOf(book.getBookItem().mBookID));
                    BEvent.event("bkmu1001", map);
                    book.setResetPosition(position);
                    if (book.hasPrevChapter()) {
                        book.openPrevChapter();
                        schedulePostCheckAudio();
                    } else {
                        APP.showToast(R.string.read_pre_Chap_frist);
                    }
                    updateIdeaEntrance(readMenu);
                } else if (tag.equalsIgnoreCase("Next")) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", String.valueOf(1));
                    map.put("cid", String.valueOf(book.getBookItem().mBookID));
                    BEvent.event("bkmu1001", map);
                    book.setResetPosition(position);
                    // The fee source is set before opening the next chapter, so any fee check it
                    // triggers is credited to this menu button.
                    FeeChecker.getInstance().setSource("CLI_bkmu1001", "ReadMenu");

                    if (book.hasNextChapter()) {
                        book.openNextChapter();
                    } else {
                        APP.showToast(R.string.read_next_Chap_last);
                    }
                    updateIdeaEntrance(readMenu);
                }
            }
        });

        // The divide-page callback exists only when progress is shown by page. Otherwise it is
        // cleared, so a later setup in percent mode drops the earlier one.
        if (isShowByPage) {
            dividePageCallback = new JNIDividePageCallback() {

                @Override
                public void onStart() {
                }

                @Override
                public void onEnd() {
                    // Finishing page division and a successful navigation both send 99, the same
                    // status.
                    readMenu.onChangeDivideStatus(99);
                }

                @Override
                public void onChange(int pageCount) {
                    readMenu.onChangeDivideStatus(pageCount);
                }
            };
        } else {
            dividePageCallback = null;
        }
        navigationCallback = new JNINavigationCallback() {
            @Override
            public void onNavigationSuccess() {
                readMenu.onChangeDivideStatus(99);
            }
        };
    }

    private void updateIdeaEntrance(ReadMenu_Bar readMenu) {
        final boolean isFanYe = layoutCore.isCurtPageSupportWriteIdea();
        // INVISIBLE keeps the entrance's space in the layout when the current page does not allow
        // ideas.
        readMenu.setIdeaEntranceVisibility(isFanYe ? View.VISIBLE : View.INVISIBLE);
        // The guide is only considered for a book with a positive id.
        if (isFanYe && book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0) {
            nightShadowLayout.post(new Runnable() {
                @Override
                public void run() {
                    // The page can change before the posted task runs, so support is checked
                    // again.
                    if (!layoutCore.isCurtPageSupportWriteIdea()) return;
                    if (!GuideHelper.canShow("guide_idea_menu_bottom", 1001)) {
                        return;
                    }
                    // One GuideView is created lazily and then reused.
                    if (guideHelper == null) {
                        guideHelper = new GuideView();
                    }
                    guideHelper.show(getActivity(), nightShadowLayout, "guide_idea_menu_bottom");
                }
            });
        }
    }

    /**
     * Reaches WindowManager.LayoutParams.buttonBrightness by reflection. getField sees only public
     * fields.
     */
    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        static boolean isButtonBrightnessSupported() {
            // A found field is cached in a static for the whole process. A failed lookup is not
            // cached and is retried on every call.
            if (buttonBrightnessField != null) {
                return true;
            }

            try {
                buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams")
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
         * Does nothing unless isButtonBrightnessSupported has already found the field. Reflection
         * errors are printed and ignored.
         */
        static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float brightness) {
            if (buttonBrightnessField == null) {
                return;
            }

            try {
                buttonBrightnessField.setFloat(layoutParams, brightness);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
