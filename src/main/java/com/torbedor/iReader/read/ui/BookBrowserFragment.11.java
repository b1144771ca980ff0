package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.listener.ListenerSeekChange;
import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSTimeout;
import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSWindow;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerAutoScroll;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowAutoScroll;
import com.torbedor.iReader.ui.window.WindowReadBrightNew;
import com.torbedor.iReader.ui.window.WindowReadProgress;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.iReader.ui.window.WindowReadTTSTimeOut;
import com.torbedor.iReader.voice.entity.Relation;
import app.adapter.AdController;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorHelper;
import privilege.PrivilegeManager;
import ting.TingHelper;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * 阅读界面交互控制器
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIEventCallback,
                JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

        /**
         * 分页回调
         */
        private JNIDividePageCallback dividePageCallback;

        private static class IdeaChangeListener implements IdeaManager.OnIdeaChangeListener {

                private WeakReference<BookBrowserFragment> fragmentRef;

                public IdeaChangeListener(BookBrowserFragment fragment) {
                        fragmentRef = new WeakReference<>(fragment);
                }

                @Override
                public void onIdeaListChanged(boolean isServerDel, ArrayList<Integer> chapIds) {
                        // The fragment is held weakly so this listener does not keep it alive.
                        // Changes are ignored once the fragment or its layout core is gone.
                        if(fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null){
                                return;
                        }
                        // Only a change that touches the current idea id triggers work. The config
                        // is applied before the ideas are refreshed.
                        if(chapIds.contains(fragmentRef.get().currentIdeaId)){
                                fragmentRef.get().layoutCore.applyConfigChange();
                                fragmentRef.get().refreshIdeas();
                        }

                }
        }

        /**
         * 使用导航章节跳转回调
         */
        private JNINavigationCallback navigationCallback;
        public static boolean isDebugMode = false;
        public static final String DICT_DIR = "dict";
        public static final String DICT_FILE_NAME = "dict.utf8.xdb";
        public boolean isAutoScroll;
        public LayoutCore layoutCore;
        public ReadBook book;
        public ConfigChanger configChanger;
        public BookView bookView;
        public static boolean sNightMode;
        private long drmStartTime;
        private long mStartTime;
        private boolean bookOpened;// 是否已经打开书籍
        private String bookId;
        private boolean hasTingRelation;
        private boolean needReload;
        private boolean isLoaded;
        private boolean isReady;
        private MenuHandler lifecycleHelper;
        private AbsWindow autoScrollWindow, searchWindow, brightnessWindow;
        private int brightnessLevel;

        /**
         * One Rect is kept and reused, so no new one is made on each call.
         */
        private Rect visibleRect;// 作为重用引用
        private int pendingIndex = -1;
        private Relation relation;

        private TtsController ttsController;

        private static int sPendingAction;
        private ViewHighLight highLightView;

        private AdController configListener;
        private LayoutInflater layoutInflater;

        private Activity_BookBrowser_TXT txtActivity;
        private boolean isBrightnessChanged = false;
        private NightShadowBookBrowserFrameLayout nightShadowLayout;
        public MotionEvent lastMotionEvent = null;
        private boolean needRefresh = true;

        public String bookType = "";

        boolean isHandled = false;

        static class ButtonBrightnessHelper {
                private static Field buttonBrightnessField;

                static boolean isButtonBrightnessSupported()
                {
                        // The field is looked up by reflection once and cached in a static. If the
                        // lookup fails it stays null, so the next call tries again.
                        if (buttonBrightnessField != null)
                                return true;
                        try {
                                Class localClass = Class
                                                .forName("android.view.WindowManager$LayoutParams");
                                buttonBrightnessField = localClass
                                                .getField("buttonBrightness");
                                return true;
                        } catch (ClassNotFoundException localClassNotFoundException) {
                                localClassNotFoundException.printStackTrace();
                        } catch (NoSuchFieldException localNoSuchFieldException) {
                                localNoSuchFieldException.printStackTrace();
                        }
                        return false;
                }

                static void setButtonBrightness(WindowManager.LayoutParams params,
                                float paramFloat)
                {
                        // This does nothing until isButtonBrightnessSupported() has found the
                        // field. Reflection errors are printed, not thrown.
                        if (buttonBrightnessField == null)
                                return;
                        try {
                                buttonBrightnessField.setFloat(params, paramFloat);
                        } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                        } catch (IllegalAccessException e) {
                                e.printStackTrace();
                        }
                        return;
                }
        }

        private void showAutoScrollWindow() {
                // Scrolling is suspended while the window is open. onClosed resumes it only when
                // the id of the window being closed matches this one.
                layoutCore.onSuspendAutoScroll();
                final WindowAutoScroll autoScroll = new WindowAutoScroll(getActivity().getApplicationContext());

                autoScrollWindow = autoScroll;

                // The window's slider runs opposite to the stored speed. A stored speed s is shown
                // as 101 - s, so a stored 30 opens the slider at 71. changeSpeed applies the same
                // mapping to turn 71 back into 30.
                autoScroll.init(100, 1, 101
                                - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed);
                autoScroll.setListenerAutoScroll(new ListenerAutoScroll() {
                        @Override
                        public void changeScrollStatus(boolean mIsPlay) {
                                layoutCore.onStopAutoScroll();
                                autoScroll.close();

                                // Logging failures are swallowed, so the stop and close above
                                // never depend on them.
                                try {
                                        BEvent.event("bkmu0802");
                                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                                        map.put("tg", String.valueOf(0));
                                        map.put("val", String.valueOf(ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
                                        BEvent.event("bkmu08", map);
                                } catch (Exception e) {
                                }
                        }

                        @Override
                        public void changeSpeed(int speed, int speedChange) {
                                // This undoes the inversion used in init: slider 1 becomes speed
                                // 100 and slider 100 becomes speed 1. The value is written to the
                                // config and to the layout core, so the two stay equal.
                                int realSpeed = 101
                                                - speed;
                                configChanger.autoScrollSpeedTo(realSpeed);
                                layoutCore.setConfigScrollSpeed(realSpeed);

                                String action = speedChange == 1 ? "加速" : "减速";
                                // Only single steps (+1 or -1) are reported, and only when the
                                // book item is known. The action label above is built in every
                                // case.
                                if((speedChange == 1 || speedChange == -1) && book!=null && book.getBookItem() != null) {
                                        BehaviorHelper.reportEvent(
                                                "reading",
                                                book.getBookItem().mName,
                                                book.getBookItem().mBookID + "",
                                                speedChange == 1 ? "add" : "reduce",
                                                action,
                                                "window",
                                                "自动翻页弹窗",
                                                null
                                        );
                                }
                        }
                });
                autoScroll.setListenerWindowStatus(new ListenerWindowStatus() {
                        @Override
                        public void onOpened(int windowId) {

                        }

                        @Override
                        public void onClosed(int windowId) {
                                if (autoScroll.getId() == windowId) {
                                        layoutCore.onResumeAutoScroll();
                                }
                                autoScrollWindow = null;
                        }
                });

                final SharedPreferences sp = APP.getAppContext()
                                .getSharedPreferences("ReadSetting", APP.getPreferenceMode());
                autoScroll.setAutoScrollListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                int scrollMode = 0;
                                // The stored mode flips between 0 and 1. In the log, "2" stands
                                // for mode 0 and "1" for mode 1.
                                if (sp.getInt("AutoScrollMode", 0) == 0) {
                                        scrollMode = 1;
                                } else {
                                        scrollMode = 0;
                                }

                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("set", scrollMode == 0 ? "2" : "1");
                                BEvent.event("autoflipMode", map);

                                // The new mode is saved, pushed to the layout core and reloaded
                                // before the label changes and the window is dismissed.
                                configChanger.autoScrollEffectTo(scrollMode);
                                layoutCore.setConfigScrollMode(scrollMode);
                                layoutCore.reloadScrollEffect();
                                autoScroll.setAotoScrollText(scrollMode);
                                mControl.dissmiss(autoScroll.getId());
                        }
                });

                // Auto scroll, progress and brightness all use the same window id 900000001.
                mControl.show(900000001, autoScroll);

                // The label is set after show, from the stored mode, so it matches the preference
                // even before the mode is toggled.
                autoScroll.setAotoScrollText(sp.getInt("AutoScrollMode", 0));
        }

        private void showTtsWindow(int index) {
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("tg", String.valueOf(index));
                BEvent.event("bkmu1302", map);

                // The pause is issued with the pause flag cleared, and the flag is set only
                // afterwards. The window's onClosed resumes playback when this window is the one
                // closing.
                if (ttsController.isStatus(TTSStatus.Play)) {
                        // 正在朗读时先暂停
                        ttsController.setPauseFlag(false);
                        ttsController.pause();
                        ttsController.setPauseFlag(true);
                }
                Config_Read ttsConfig = ConfigMgr.getInstance().getReadConfig();
                // Any nonzero TTS mode is shown as 1 in the check text.
                int ttsModeFlag = ttsConfig.mTTSMode == 0 ? 0 : 1;

                WindowReadTTS mTtsWindow = new WindowReadTTS(getActivity().getApplicationContext());
                searchWindow = mTtsWindow;

                if (hasTingRelation) {
                        mTtsWindow.showRelationTing();
                }

                mTtsWindow.setListener(new ListenerTTSWindow() {

                        @Override
                        public void onStop() {
                                ttsController.stop(BID.TTSStopBy.menu, true);
                                // The close is posted to the handler, not called directly, so it
                                // runs after this listener call has returned.
                                getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                                mTtsWindow.close();
                                        }
                                });
                        }

                        @Override
                        public boolean onChangeMode(int player, String ttsVoice) {
                                // Online mode (1) is refused with no network (net type -1).
                                // Returning false leaves the config and the controller on the old
                                // mode.
                                if (player == 1 && Device.getNetType() == -1) {
                                        APP.showToast(R.string.tts_tip_auto_switch_local);
                                        return false;
                                }
                                configChanger.ttsModeTo(player);
                                ttsController.setMode(player);
                                return true;
                        }

                        @Override
                        public void onShowTimeout() {
                                WindowReadTTSTimeOut timeout = new WindowReadTTSTimeOut(
                                                BookBrowserFragment.this.getActivity());
                                timeout.init(ttsController.getTimeout());
                                timeout.setListener(new ListenerTTSTimeout() {
                                        @Override
                                        public void onChangeTTSTimeout(int position) {
                                                // The resume flag is true only for the resume call
                                                // itself and is cleared right after, the mirror of
                                                // the pause handling in showTtsWindow.
                                                ttsController.setTimeout(position);
                                                ttsController.setResumeFlag(true);
                                                ttsController.resume();
                                                ttsController.setResumeFlag(false);
                                                mTtsWindow.setTTSTimeout(position);
                                        }
                                });
                                mControl.show(900000002, timeout);
                        }

                        @Override
                        public void onChangeSpeed(int speed) {
                                configChanger.ttsSpeedTo(speed);
                                ttsController.setSpeed(speed);
                        }

                        @Override
                        public void onChangeVoice(int GoProBuy, String ttsVoice, String Name) {
                                // Only 0 (local) and 1 (online) update the stored voice and name.
                                // Any other value still changes the controller's voice and is
                                // logged under the online event id.
                                if (GoProBuy == 0) {
                                        // 切换本地音色
                                        configChanger.ttsVoiceLocalTo(ttsVoice);
                                        ConfigMgr.getInstance().getReadConfig().changeTTSVoiceNameLocalTo(
                                                        Name);
                                } else if (GoProBuy == 1) {
                                        // 切换在线音色
                                        configChanger.ttsVoiceOnlineTo(ttsVoice);

                                        ConfigMgr.getInstance().getReadConfig().changeTTSVoiceNameOnlineTo(
                                                        Name);
                                }
                                ttsController.setVoice(ttsVoice);
                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("val", Name);
                                BEvent.event(GoProBuy == 0 ? "bkmu13020101" : "bkmu130202", map);
                        }

                        @Override
                        public void onJumpTing() {

                                // TTS stops only when the relation actually opened. The TTS window
                                // is dismissed whether or not it did.
                                if (TingHelper.getInstance().openRelation(relation, 1,
                                                layoutCore.getPageMaxChapterIndex() + 1)) {
                                        ttsController.stop(BID.TTSStopBy.notRecord, true);
                                }
                                mControl.dissmiss(900000004);

                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("bid", "" + bookId);
                                BEvent.event("read_to_ting", map);
                        }
                });
                mTtsWindow.setListenerWindowStatus(new ListenerWindowStatus() {
                        @Override
                        public void onOpened(int windowId) {
                        }

                        @Override
                        public void onClosed(int windowId) {
                                if (mTtsWindow.getId() == windowId) {
                                        ttsController.resume();
                                }

                                SystemBarUtil.closeNavigationBar(getActivity());

                                searchWindow = null;
                        }
                });

                mTtsWindow.init(ttsConfig.mTTSSpeed, ttsController.getTimeout(),
                                ttsController.getLocalVoiceList(), ttsController.getOnlineVoiceList(),
                                ttsController.getLocalVoiceNames(), ttsController.getOnlineVoiceNames(),
                                ttsController.getCurrentVoice());
                // init must run before show. The mode check text is applied after the window is
                // shown.
                mControl.show(900000004, mTtsWindow);
                mTtsWindow.setTTSCheckText(ttsModeFlag, ttsConfig.mTTSVoiceL, ttsConfig.mTTSVoiceO);
                // getBookItem() or its name can fail here. Catching Throwable keeps the exposure
                // log from breaking the TTS window, which is already on screen.
                try {
                        ArrayMap<String, String> params = new ArrayMap<>();
                        params.put("page_type", "reading");
                        params.put("page_name", book.getBookItem().mName);
                        params.put("page_key", bookId);
                        params.put("cli_res_type", "expose");
                        params.put("block_type", "window");
                        params.put("block_name", "tts弹窗");
                        BEvent.showEvent(params, true, null);
                } catch (Throwable e) {
                }
        }

        private void showProgressWindow() {
                final boolean showByPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
                final WindowReadProgress progress = new WindowReadProgress(getActivity().getApplicationContext());
                progress.init(layoutCore, showByPage, 0,
                                layoutCore.isTwoPage() ? 2 : 1);
                // The position is taken once, when the window opens. Every seek, chapter button or
                // Pre/Next tap records this same spot, not wherever an earlier seek in this window
                // has landed.
                final String position = layoutCore.getPosition();

                progress.setListenerChangeSeek(new ListenerSeekChange() {
                        @Override
                        public void onSeekChange(View view, float value) {
                                book.recordPosition(position);
                                if (showByPage) {
                                        book.jumpToPage((int) value);
                                } else {
                                        // In percent mode the slider value is divided by 10000
                                        // before the jump, so a value of 2500 jumps to 0.25 and
                                        // 10000 jumps to 1.0.
                                        book.jumpToPercent(value / 10000);
                                }
                                BEvent.event("bkmu1002", (int) value);
                        }
                });

                progress.setListenerSeekBtnClick(new ListenerSeekBtnClick() {
                        @Override
                        public void onClick(int v, int offset, boolean isLast, boolean isFirst) {
                                book.recordPosition(position);
                                // Type 10 books go to the next section with nextChapter() and
                                // return early. Other types use jumpNextChapter(0, 0) for the last
                                // button. Page and percent stepping are the same for both.
                                if (book.getBookItem().mType != 10) {
                                        if (isFirst) {
                                                book.jumpPrevChapter(0, 0);
                                        } else if (isLast) {
                                                book.jumpNextChapter(0, 0);
                                        } else if (showByPage) {
                                                // 按页跳转
                                                book.jumpToPage(v + offset);
                                        } else {// 按百分比
                                                if (offset > 0) {// 向前一章
                                                        book.jumpNextChapter(0, 0);
                                                } else if (offset < 0) {// 向后一章
                                                        book.jumpPrevChapter(0, 0);
                                                }
                                        }
                                } else {
                                        if (isLast) {
                                                // 下一节
                                                book.nextChapter();
                                                return;
                                        }
                                        if (isFirst) {
                                                book.jumpPrevChapter(0, 0);
                                                return;
                                        }
                                        if (showByPage) {
                                                // 按页跳转
                                                book.jumpToPage(v + offset);
                                        } else {// 按百分比
                                                if (offset > 0) {// 向前一章
                                                        book.jumpNextChapter(0, 0);
                                                } else if (offset < 0) {// 向后一章
                                                        book.jumpPrevChapter(0, 0);
                                                }
                                        }
                                }
                        }
                });

                progress.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                String tag = (String) v.getTag();
                                // Every view routed to this listener must carry a String tag: a
                                // null tag throws here. A tag matching none of the three names
                                // does nothing.
                                if (tag.equalsIgnoreCase("Reset")) {
                                        String chapterName = book.getResetPosition();
                                        if (chapterName != null) {
                                                book.jumpToPosition(chapterName);
                                        }
                                } else if (tag.equalsIgnoreCase("Pre")) {
                                        BEvent.event("bkmu1001", String.valueOf(0));
                                        book.recordPosition(position);
                                        if (!book.hasPrevChapter()) {
                                                APP.showToast(R.string.read_pre_Chap_frist);
                                        } else {
                                                book.prevChapter();
                                        }
                                } else if (tag.equalsIgnoreCase("Next")) {
                                        book.recordPosition(position);
                                        BEvent.event("bkmu1001", String.valueOf(1));
                                        if (!book.hasNextChapter()) {
                                                APP.showToast(R.string.read_next_Chap_last);
                                        } else {
                                                book.nextChapter();
                                        }
                                }
                        }
                });

                // A paging callback exists only in page mode. In percent mode it is cleared, so no
                // paging progress reaches this window.
                if (showByPage) {
                        dividePageCallback = new JNIDividePageCallback() {
                                /**
                                 * 开始分页
                                 */
                                @Override
                                public void onStart() {
                                }

                                /**
                                 * 正在分页
                                 */
                                @Override
                                public void onChange(int index) {
                                        progress.onChangeDivideStatus(index);
                                }

                                /**
                                 * 分页结束
                                 */
                                @Override
                                public void onEnd() {
                                        // 99 is the value that marks paging as finished. A
                                        // successful navigation reports the same value.
                                        progress.onChangeDivideStatus(99);
                                }

                        };
                } else {
                        dividePageCallback = null;
                }

                // The navigation callback is replaced each time this window opens and keeps a
                // reference to the newest progress window.
                navigationCallback = new JNINavigationCallback() {

                        @Override
                        public void onNavigationSuccess() {
                                progress.onChangeDivideStatus(99);
                        }
                };

                mControl.show(900000001, progress);
        }

        private void showBrightnessWindow() {

                WindowReadBrightNew mBrightWindow = new WindowReadBrightNew(getActivity());

                brightnessWindow = mBrightWindow;
                mBrightWindow.isImmersive = isImmersive2();
                mBrightWindow.setListenerWindowStatus(new ListenerWindowStatus() {

                        @Override
                        public void onOpened(int windowId) {
                        }

                        @Override
                        public void onClosed(int windowId) {

                                SystemBarUtil.closeNavigationBar(getActivity());
                                // At most one click event is sent per window session, and only if
                                // the brightness was moved. The flag is reset for the next
                                // session.
                                if (isBrightnessChanged == true) {
                                        isBrightnessChanged = false;
                                        Map<String, String> params = new ArrayMap<String, String>();
                                        params.put("bar", "mutil");
                                        params.put("page_type", "reading");
                                        params.put("cli_res_type", "change_brightness");
                                        params.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                                        params.put("book_type", bookType);
                                        BEvent.clickEvent(params, true, null);
                                }
                                brightnessWindow = null;
                        }
                });
                // 全局配置
                boolean isAuto;
                int brightness;
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                        isAuto = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
                        // Brightness is stored as a fraction and shown as a whole percent,
                        // truncated: 0.357 opens the slider at 35. onChangeBright divides by 100
                        // again, so 35 is stored as 0.35.
                        brightness = (int) (ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100);
                } else {
                        isAuto = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
                        brightness = (int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100);
                }

                mBrightWindow.init(100, 10, brightness, 1, isAuto, true);
                // Night for the general config is decided by the theme name prefix, separately
                // from isNightMode().
                boolean isNight = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");

                ConfigMgr.getInstance().getGeneralConfig().changeNight(isNight);

                // The read theme is recorded for the general config only while in day mode.
                if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                        ConfigMgr.getInstance()
                                        .getGeneralConfig()
                                        .changeReadStyleRec(
                                                        ConfigMgr.getInstance().getReadConfig().mUseTheme);
                }

                mBrightWindow.setListenerBright(new ListenerBright() {

                        @Override
                        public void onSwitchSys(boolean isCheck) {
                                // 设置面板开关改变
                                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                                        configChanger.enableNeightAutoBrightness(isCheck);
                                } else {
                                        configChanger.enableAutoBrightness(isCheck);
                                }
                                // Turning auto on hands brightness to the system. Turning it off
                                // goes back to the configured value.
                                if (isCheck) {
                                        txtActivity.setBrightnessToSystem();
                                        ArrayMap<String, String> map = new ArrayMap<>();
                                        map.put("tg", "1");
                                        BEvent.event("bkmu0703", map);

                                } else {
                                        txtActivity.setBrightnessToConfig();
                                        ArrayMap<String, String> map = new ArrayMap<>();
                                        map.put("tg", "0");
                                        BEvent.event("bkmu0703", map);

                                }
                        }

                        @Override
                        public void onSwitchNight(boolean isCheck) {
                                // 设置面板夜间模式开关改变
                                configChanger.enableNightMode(isCheck, book.isOrientationLimited());
                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("tg", isCheck ? "1" : "0");
                                BEvent.event("bkmu0701", map);
                        }

                        @Override
                        public void onChangeBright(float value) {
                                // 切换亮度
                                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                                        // A manual brightness change turns off auto brightness for
                                        // the current day or night mode only.
                                        configChanger.neightBrightnessTo(value / 100);
                                        configChanger.enableNeightAutoBrightness(false);
                                } else {
                                        configChanger.brightnessTo(value / 100);
                                        configChanger.enableAutoBrightness(false);
                                }

                                isBrightnessChanged = true;

                                ArrayMap<String, String> map = new ArrayMap<>();
                                map.put("val", String.valueOf(value));
                                BEvent.event("bkmu0702", map);

                                // The new brightness is applied to the activity right away, not
                                // when the window closes.
                                txtActivity.setBrightnessToConfig();
                        }
                });
                mControl.show(900000001, mBrightWindow);
        }

        private void switchScreenDirection() {

                BehaviorHelper.reportScreenRotate(book.getBookItem().mName, bookId, PrivilegeManager.getInstance().isPrivilegeAvailable(false));

                // The rotate report above is sent even when multi-window mode blocks the change.
                // This early return also skips refreshAudioLayout.
                if (APP.isInMultiWindowMode) {
                        APP.showToast(R.string.tip_read_screendir_limit_m);
                        return;
                }
                if (!book.isOrientationLimited()) {
                        if (isOrientationLockable()) {
                                // The current requested orientation is saved to the config first,
                                // then the activity is forced to landscape. Swapping these two
                                // lines would save landscape instead.
                                configChanger.screenDirectionTo(txtActivity.getRequestedOrientation());
                                // 设置当前屏幕，为锁定水平
                                txtActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                } else {
                        APP.showToast(R.string.tip_read_screendir_limit);
                }

                // This runs on every path that gets past the multi-window check, including when
                // the book's orientation is limited and when locking was refused.
                refreshAudioLayout(true);
        }

        private boolean isOrientationLockable() {
                // The overlay check is treated as the paid state. When it is false, the privilege
                // page opens 300 ms later, even if DRM is ready. Locking goes ahead when either
                // the overlay check or the DRM check passes.
                boolean paySuccess = isOverlayShowing(false);

                if (!paySuccess) {
                        getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                        PrivilegeManager.getInstance().openPrivilegePage(0, false);
                                }
                        }, 300);
                }

                return paySuccess || isDrmReady();
        }

        private void openReaderSetting() {
                BEvent.event("bkmu12");

                // 显示设置页，首先更新一下bookView的状态
                bookView.requestRender();

                // The render is requested first, and the settings screen opens 300 ms later with
                // request code 17.
                getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                fixStatusBarForSdk18();

                                Intent intent = new Intent(getActivity(), ActivityReaderSetting.class);
                                intent.putExtra("setting_type", "default");
                                startActivityForResult(intent, 17);
                                Util.overridePendingTransition(getActivity(), R.anim.push_left_in,
                                                R.anim.push_left_out);
                        }
                }, 300);
        }

        /**
         * These names are the extra keys used in intents and bundles. They must stay unchanged for
         * readers of the same keys.
         */
        class ExtraKeys {
                /**
                 * 来自哪个地方
                 */
                static final String KEY_LOCATION = "location";

                /**
                 * 用于回调
                 */
                static final String KEY_CALLBACK = "callback";

                /**
                 * 用于回调返回的数据
                 */
                static final String KEY_DATA = "data";

                /**
                 * 退出前的操作
                 */
                static final String KEY_BEFORE_CLOSE = "before_close";
        }
}
