package com.torbedor.iReader.read.ui;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.DB.SettingsDb;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.SerialNotifyHelper;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.voice.entity.Relation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import listen.ListenPermission;
import marksync.MarkKeys;
import marksync.MarkSyncManager;
import notes.IdeaStore;
import org.json.JSONException;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter>
        implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {
    class ExtraKeys {
        static final String KEY_CALLBACK = "callback";
        static final String KEY_DATA = "data";
        static final String KEY_BEFORE_CLOSE = "before_close";
        static final String KEY_LOCATION = "location";
    }

    public static boolean isDebugMode;
    private boolean bookOpened;
    private boolean isBrightnessChanged = false;
    private long mStartTime;
    public ReadBook book;
    private Activity_BookBrowser_TXT txtActivity;
    public BookView bookView;
    public LayoutCore layoutCore;
    private ReadMenu_Bar readMenuBar;
    public TtsController ttsController;
    private GestureDetector gestureDetector;
    public ConfigChanger configChanger;
    public static boolean sNightMode;
    private Dialog dialog;
    private Relation relation;
    private HighLighter highLighter;
    public boolean isAutoScroll;
    public String bookType = "";
    public String bookPath;
    private String bookId;
    private boolean mUpdateNotifyOn;
    private boolean mNightMode;
    private BroadcastReceiver receiver;
    private IdeaManager ideaManager;
    private KeyHandler bookPresenterHelper;
    private static int sDefaultFlag = -1;
    private JNINavigationCallback navigationCallback;
    boolean isFirstPage = false;

    public int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the resource is missing, so the height falls back to 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public void showPushPermissionDialog() {
        AlertDialogController controller = new AlertDialogController();
        String message = getString(R.string.warn_push_permission);
        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object msg) {
                // Code 12 only logs the cancel click. It returns before the activity check, so the
                // click is recorded even when the fragment has no activity.
                if (what == 12) {
                    if (null != book && null != book.getBookItem()) {

                        ArrayMap<String, String> arg = new ArrayMap<>();
                        arg.put("page_type", "reading");
                        arg.put("page_name", book.getBookItem().mName);
                        arg.put("page_key", String.valueOf(book.getBookItem().mBookID));
                        arg.put("cli_res_type", "cancel");
                        arg.put("block_type", "window");
                        arg.put("block_name", "禁用提示弹窗");
                        arg.put("block_id", "");
                        arg.put("block_pos", "");
                        PluginRely.clickEvent(arg, true, null);
                    }
                    return;
                }

                if (getActivity() == null) {
                    return;
                }

                //跳转到通用设置
                if (what == 11) {
                    // Opens the settings screen for a result. Codes other than 11 and 12 do
                    // nothing.
                    Intent setting = new Intent(getActivity(), ActivityMySetting.class);
                    getActivity().startActivityForResult(setting, 36866);
                    PluginRely.overridePendingTransition();
                    if (null != book && null != book.getBookItem()) {

                        ArrayMap<String, String> arg = new ArrayMap<>();
                        arg.put("page_type", "reading");
                        arg.put("page_name", book.getBookItem().mName);
                        arg.put("page_key", String.valueOf(book.getBookItem().mBookID));
                        arg.put("cli_res_type", "set");
                        arg.put("block_type", "window");
                        arg.put("block_name", "禁用提示弹窗");
                        arg.put("block_id", "");
                        arg.put("block_pos", "");
                        PluginRely.clickEvent(arg, true, null);
                    }
                }
            }
        });
        controller.showDialog(getActivity(), message, "", getString(R.string.op_no), getString(R.string.op_go_to_settings), true, true);
        // The exposure event is logged right after showDialog, and only when the book and its item
        // are present.
        if (null != book && null != book.getBookItem()) {

            ArrayMap<String, String> arg = new ArrayMap<>();
            arg.put("page_type", "reading");
            arg.put("page_name", book.getBookItem().mName);
            arg.put("page_key", String.valueOf(book.getBookItem().mBookID));
            arg.put("cli_res_type", "expose");
            arg.put("block_type", "window");
            arg.put("block_name", "禁用提示弹窗");
            arg.put("block_id", "");
            arg.put("block_pos", "");
            PluginRely.showEvent(arg, true, null);
        }
    }

    /**
     * 打开或者关闭书籍更新通知
     */
    public void toggleUpdateNotify() {
        // Without a book id nothing is requested and no toast is shown.
        if (StringUtils.isEmptyNull(bookId))
            return;

        // The set parameter asks for the opposite of the current state: 0 when notifications are
        // on, 1 when they are off. The new state is taken from the server's reply, not flipped
        // locally.
        String url = URL.URL_CHANGE_UPDATE_NOTIFY + "&bookId=" + bookId + "&set=" + (mUpdateNotifyOn ? 0 : 1);
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int what, Object ret, Object... params) {
                // A null ret becomes the text "null", which fails JSON parsing and ends in the
                // failure toast.
                String response = String.valueOf(ret);
                switch (what) {
                    case 0:
                        // Toasts are posted to the application handler rather than shown directly
                        // from the HTTP callback.
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                APP.showToast(R.string.open_book_drm_no_net);
                            }
                        });
                        break;
                    case 5:
                        if (response != null) {
                            try {
                                JSONObject object = new JSONObject(response);
                                if (object.optInt("code") == 0) {
                                    JSONObject objBody = object.optJSONObject("body");
                                    if (objBody != null) {
                                        // optBoolean gives false when "state" is missing. When
                                        // body is absent, the success toast still shows and is
                                        // based on the unchanged state.
                                        mUpdateNotifyOn = objBody.optBoolean("state");
                                        SerialNotifyHelper.setUpdateNotify(bookId, mUpdateNotifyOn);
                                        if (null != book && null != book.getBookItem()) {
                                            logUpdateNotifyEvent(bookId, book.getBookItem().mName, mUpdateNotifyOn);
                                        }
                                    }
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(mUpdateNotifyOn ? R.string.toast_update_notify_on : R.string.toast_update_notify_off);
                                        }
                                    });
                                } else {
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(R.string.toast_update_notify_failed);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        APP.showToast(R.string.toast_update_notify_failed);
                                    }
                                });
                            }
                        }
                        break;
                }
            }
        };
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), listener, null);
    }

    /**
     * Logs the new state as "open" or "close" under the update_notice click type.
     */
    public static void logUpdateNotifyEvent(String bookId, String bookName, boolean openUpdateNotice) {
        EventMapData data = new EventMapData();
        data.page_type = "reading";
        data.page_name = bookName;
        data.page_key = bookId;
        data.cli_res_type = "update_notice";
        ArrayMap extMap = new ArrayMap<>();
        extMap.put("type", openUpdateNotice ? "open" : "close");
        data.ext = extMap;
        Util.clickEvent(data);
    }

    public void fetchUpdateNotify() {
        // When Device.getNetType() returns -1, the state comes from the locally stored list
        // instead of the server.
        if (Device.getNetType() == -1) {
            loadUpdateNotifySetting();
            return;
        }
        String url = URL.URL_GET_UPDATE_NOTIFY + "&bookId=" + bookId;
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int what, Object ret, Object... params) {
                String response = String.valueOf(ret);
                // Only callback code 5 is read. Any other code, or a reply whose code is not 0,
                // leaves mUpdateNotifyOn unchanged and shows nothing.
                if (what == 5) {
                    if (response != null) {
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.optInt("code") == 0) {
                                JSONObject objBody = object.optJSONObject("body");
                                if (objBody != null) {
                                    mUpdateNotifyOn = objBody.optBoolean("state");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), listener, null);
    }

    private void loadUpdateNotifySetting() {
        String serialNotify = SPHelperTemp.getInstance().getString("serialNotify", "");
        if (StringUtils.isEmptyNull(serialNotify)) {
            mUpdateNotifyOn = false;
            return;
        }

        String[] ids = serialNotify.split(",");
        // split drops trailing empty strings, so a value made only of commas, such as ",,", yields
        // an empty array and counts as off.
        if (ids.length == 0) {
            mUpdateNotifyOn = false;
            return;
        }

        String userId = Account.getInstance().getUserName();
        // Without a user name or book id the method returns before any assignment, so
        // mUpdateNotifyOn keeps the value it already had.
        if (StringUtils.isEmptyNull(userId) || StringUtils.isEmptyNull(bookId))
            return;

        // The stored list holds the decimal text of String.hashCode() of bookId followed by the
        // user name, so a match needs that same order. For example, "ab".hashCode() is 97*31+98 =
        // 3105 and is stored as "3105"; a negative hash keeps its leading minus sign.
        int flag = (bookId + userId).hashCode();
        for (String item : ids) {
            if (item.equals(String.valueOf(flag))) {
                mUpdateNotifyOn = true;
                return;
            }
        }
        mUpdateNotifyOn = false;
    }

    /**
     * At most one dialog is shown at a time. It is built once and reused while set; a selection
     * dismisses it and clears the field, so the next call builds a fresh one.
     */
    private void showReadTypeDialog() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        if (dialog == null) {
            ReadTypeDialogView dialogView = new ReadTypeDialogView(getActivity(), new ReadTypeDialogView.ReadTypeListener() {
                @Override
                public void onTypeSelected(int type) {
                    switch (type) {
                        case 1:
                            startTts();

                            // Building the event throws if book or its item is null. Any throwable
                            // is swallowed so the selection still reaches the counter update and
                            // the dismissal.
                            try {
                                ArrayMap<String, String> extMap = new ArrayMap<>();
                                extMap.put("page_type", "reading");
                                extMap.put("page_name", book.getBookItem().mName);
                                extMap.put("page_key", bookId);
                                extMap.put("cli_res_type", "tts");
                                extMap.put("cli_res_name", "语音朗读");
                                extMap.put("block_type", "window");
                                extMap.put("block_name", "阅读方式弹窗");
                                BEvent.clickEvent(extMap, true, null);
                            } catch (Throwable e) {

                            }
                            break;
                        case 2:
                            // The chapter number passed on is one-based, so page chapter index 0
                            // is sent as 1. TTS is stopped only when access is granted.
                            if (ListenPermission.instance().checkAccess(relation, 1, layoutCore.getPageMaxChapterIndex() + 1)) {
                                ttsController.stopTts(BID.TTSStopBy.notRecord, true);
                            }

                            try {
                                ArrayMap<String, String> extMap = new ArrayMap<>();
                                extMap.put("page_type", "reading");
                                extMap.put("page_name", book.getBookItem().mName);
                                extMap.put("page_key", bookId);
                                extMap.put("cli_res_type", "treader");
                                extMap.put("cli_res_name", "真人朗读");
                                extMap.put("block_type", "window");
                                extMap.put("block_name", "阅读方式弹窗");
                                BEvent.clickEvent(extMap, true, null);
                            } catch (Throwable e) {

                            }
                            break;
                        default:
                            break;
                    }

                    // The per-book counter grows on every selection, including types other than 1
                    // and 2.
                    int times = SettingsDb.getInstance().getInt("bookRelation" + bookId, 0);
                    SettingsDb.getInstance().setInt("bookRelation" + bookId, times + 1);

                    dialog.dismiss();
                    dialog = null;
                }
            });
            dialog = ZYDialog.newDialog(getActivity()).setRootView(dialogView).setGravity(Gravity.CENTER).create();
        }

        dialog.show();

        try {
            ArrayMap<String, String> extMap = new ArrayMap<>();
            extMap.put("page_type", "reading");
            extMap.put("page_name", book.getBookItem().mName);
            extMap.put("page_key", bookId);
            extMap.put("cli_res_type", "expose");
            extMap.put("block_type", "window");
            extMap.put("block_name", "阅读方式弹窗");
            BEvent.showEvent(extMap, true, null);
        } catch(Throwable e) {

        }
    }

    private void addIdea(String text, String abstractText, boolean isAbstract) {
        PercentIdeaBean bean = new PercentIdeaBean();
        bean.bookId = book.getBookItem().mID;
        bean.percent = layoutCore.getPageMaxPercentInChapter();
        // Stored chapter ids are one-based, so index 0 becomes 1. The fallback chapter name below
        // does the same and formats index 4 as 5.
        bean.chapterId = layoutCore.getPageMaxChapterIndex() + 1;
        bean.positionS = layoutCore.getPageMinPosition();
        bean.positionE = layoutCore.getPageMaxPosition();
        bean.style = System.currentTimeMillis();
        bean.chapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur()) ?
                String.format(APP.getString(R.string.idea_from_chapter), (layoutCore.getChapIndexCur() + 1))
                : layoutCore.getChapterNameCur();
        bean.remark = text;
        bean.noteType = isAbstract ? 1 : 2;
        // The random UUID keeps two ideas saved at the same percent distinct.
        bean.unique = bean.percent + "_" + UUID.randomUUID().toString();
        bean.summary = abstractText;

        // Order: save through the manager, insert into the local store, notify listeners, and then
        // refresh the info bar.
        ideaManager.saveIdea(bean, false, null);
        IdeaStore.getInstance().insert(bean);
        ideaManager.notifyIdeaAdded(bean);

        layoutCore.onRefreshInfobar();
        showIdeaGuide(isAbstract);
    }

    /**
     * 提交本书书签对应的同步记录；类型为3、4的书不处理
     */
    private void syncBookMarks(ArrayList<BookMark> marks) {
        if (book.getBookItem().mType != 3 && book.getBookItem().mType != 4) {
            String bookKey = MarkKeys.getBookKey(book.getBookItem());
            if (StringUtils.isEmpty(bookKey)) {
                return;
            }
            ArrayList<String> markKeys = new ArrayList<>();
            // A null list counts as empty, so a sync record with no mark keys is still submitted
            // for the book.
            int count = marks == null ? 0 : marks.size();
            for (int index = 0; index < count; index++) {
                markKeys.add(MarkKeys.getMarkKey(bookKey, marks.get(index).mPositon));
            }
            MarkSyncManager.getInstance().submit(1, bookKey, markKeys);
            return;
        }
    }

    private void toggleNightMode() {
        runAction(new Runnable() {
            @Override
            public void run() {
                // The flag flips first so the highlighter, config and menu bar all receive the new
                // mode. The click event reads the mode back from ConfigMgr after enableNightMode
                // has run.
                mNightMode = !mNightMode;
                if (highLighter != null) {
                    highLighter.setNightMode(mNightMode);
                }
                configChanger.enableNightMode(mNightMode, book.nightModeOption());
                if (readMenuBar != null) {
                    readMenuBar.refreshWhenNightChanged();
                }
                txtActivity.setBrightnessToConfig();
                ArrayMap<String, String> eventMap = new ArrayMap<>();
                eventMap.put("tg", mNightMode ? "1" : "0");
                BEvent.event("bkmu0701", eventMap);
                Map<String, String> clickMap = new ArrayMap<>();
                clickMap.put("bar", "mutil");
                clickMap.put("page_type", "reading");
                clickMap.put("cli_res_type", "switch_day_and_night");
                clickMap.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                clickMap.put("book_type", bookType);
                BEvent.clickEvent(clickMap, true, null);
                updateReadState(-2);
            }
        });
    }

    private static class IdeaChangeListener implements IdeaManager.IdeaChangeListener {
        /**
         * The fragment is held weakly so a registered listener does not keep it reachable. Every
         * callback checks that the fragment and its layoutCore still exist.
         */
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onIdeaListChanged(boolean isId, ArrayList<Integer> chapterList) {
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null) {
                return;
            }

            // The layout is reapplied and ideas are refreshed only when currentIdeaId is in the
            // changed list.
            if (chapterList.contains(fragmentRef.get().currentIdeaId)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().refreshIdeas();
            }
        }
    }


    private static class IdeaViewHolder {
        public ViewGroup container;
        public TextView titleView;
        public AnimateCircleImageView avatarView;
        public ImageView backIcon;
        public ImageView leftIcon;
        public ImageView rightIcon;
        public ImageView authorIconView;
        public TextView authorView;
        public TextView subtitleView;
        public TextView countView;
        public View divider;
        public TextView authorView2;
        public String avatarUrl;
    }

    /**
     * Reaches WindowManager.LayoutParams.buttonBrightness by reflection and caches the Field after
     * the first successful lookup. A failed lookup is not cached, so each call tries again.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField != null) {
                return true;
            }

            try {
                Class windowParentClass = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = windowParentClass
                        .getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            return false;
        }

        static void setButtonBrightness(WindowManager.LayoutParams lp,
                                        float buttonBrightness) {
            // Does nothing until isButtonBrightnessSupported() has found the field at least once.
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(lp, buttonBrightness);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
