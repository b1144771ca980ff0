package com.torbedor.iReader.read.ui;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShareCard;
import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideView;
import com.torbedor.iReader.idea.ActionPanel;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.plugin.PluginManager2;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.voice.entity.Relation;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;
import dt.DeviceStatsReporter;
import dt.DownloadHelper;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONObject;

/**
 * 阅读页
 */

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIEventCallback,
                                                                              JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback
{
    public static boolean isDebugMode;
    public static boolean sNightMode;
    public static final String DICT_FILE_NAME = "dict.utf8.xdb";
    private static int sPendingAction;

    public boolean isAutoScroll;
    private boolean isFullscreen;
    private Relation relation;
    private boolean bookOpened;

    private int adCounter;

    private String bookId;
    private ReadMenu_Bar readMenuBar;
    private AbsWindow menuWindow;
    private boolean menuWindowShown;

    private boolean timersSuspended;
    private Activity_BookBrowser_TXT txtActivity;
    private long mStartTime;
    private boolean drmTimeStampOk;
    private long drmStartTime;
    private boolean isPaused;

    public ReadBook book;

    public LayoutCore layoutCore;
    // //////////////////////////////////////////////////////
    private boolean isExcerpt = true;
    private ActionPanel ideaDialog;
    public String bookPath;
    public String bookType = "";

    private int chapterIndex;
    private int bookPosition;
    private BookHighLight bookHighLight;
    private long bookLoadTime;

    private HighLighter highLighter;
    private TtsController ttsController;
    private SystemBarTintManager tintManager;
    private NightShadowBookBrowserFrameLayout nightShadowLayout;
    private MenuHandler lifecycleHelper;
    private KeyHandler bookPresenterHelper;
    private ImageViewer imageViewer;
    private GuideView guideHelper;
    private PluginManager2 pluginManager;
    private boolean layoutReady;
    private int pendingChapter;
    private boolean hasPendingChapter;
    private boolean restorePending;
    private boolean keepScreenOn;
    private boolean fontSwitchPending;

    private String currentThemeId;

    private static class IdeaChangeCallback implements IdeaManager.IdeaChangeListener {

        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaChangeCallback(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onIdeaListChanged(boolean isTail, ArrayList<Integer> ideaIds) {
            // Held through a WeakReference so the idea manager's listener never keeps a closed
            // fragment alive. Events arriving after the fragment or its layout core is gone are
            // dropped.
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null) {
                return;
            }
            // Relayout only when the idea currently shown is among the changed ids. Other changes
            // are ignored.
            if (ideaIds.contains(fragmentRef.get().currentIdeaId)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().refreshIdeas();
            }
        }

    }

    private IdeaChangeCallback ideaCallback;
    private IdeaManager ideaManager;


    private String bookKey;
    private int chapterIndexCache = -1;

    private boolean isExiting = false;

    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * The reflective field lookup is cached in a static, so later calls skip reflection. A
         * failed lookup returns false and is retried on the next call.
         */
        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField(
                    "buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Does nothing until isButtonBrightnessSupported has found the field.
         */
        static void setButtonBrightness(WindowManager.LayoutParams params, float brightness) {
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(params, brightness);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean autoPlayNext = false;
    private int lastChapterIndex = -1;

    class BookCancelListener implements APP.CancelListener {
        @Override
        public void onCancel(Object o) {
            // The book is closed before the activity finishes.
            BookBrowserFragment.this.closeBook(2);
            BookBrowserFragment.this.getActivity().finish();
        }
    }


    /**
     * The feedback body is a form string. chap is always 0, and type is the chosen list position.
     */
    private void submitErrorFeedback(int errId, String errChapter) {
        String mBookName = book.getBookItem().mName;

        StringBuffer sb = new StringBuffer();
        sb.append("time=" + System.currentTimeMillis());
        sb.append("&user=" + Account.getInstance().getUserName());
        sb.append("&book=" + mBookName);
        sb.append("&bookid=" + book.getBookItem().mBookID);
        sb.append("&chap=" + 0);
        sb.append("&type=" + errId);
        sb.append("&message=" + errChapter);

        HttpChannel ch = new HttpChannel();
        ch.setListener(new HttpEventListener2() {

            @Override
            public void onHttpEvent(HttpEvent event, int what, Object msg) {
                // Event 0 is a failed request and event 5 a string reply. Success is any reply
                // containing "ok" in any case.
                switch (what) {
                    // 请求失败
                    case 0: {
                        APP.showToast(R.string.feedback_false);
                        break;
                    }
                    // 返回字符串结果
                    case 5: {
                        String ret = (String) msg;
                        if (ret.toLowerCase().indexOf("ok") >= 0) {
                            APP.showToast(R.string.feedback_ok);
                        } else {
                            APP.showToast(R.string.feedback_false);
                        }
                        break;
                    }
                }
            }
        });

        try {
            ch.post(URL.appendURLParam(URL.URL_FIND_ERROR), sb.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.E("ireader2", "findErrHttpChannel getBytes error");
        }

        // The highlight is reset as soon as the post is sent, without waiting for the reply.
        resetHighlight();
    }

    private void copyNoteToClipboard() {
        String summary;
        if (bookHighLight != null) {
            summary = bookHighLight.summary;
        } else {
            // With no saved highlight, the text comes from the layout core's current selection.
            summary = layoutCore.getHighlightContent(-1, 0);
        }

        String s_to_read = summary;
        // When the reader's mLanguage setting is on, the text is converted with convertStrFanJian
        // before copying.
        if (ConfigMgr.getInstance().getReadConfig().mLanguage)
            s_to_read = core.convertStrFanJian(summary, 1);
        try {
            Activity activity = getActivity();
            ClipboardManager cm = (ClipboardManager) activity.getApplicationContext().getSystemService(
                Context.CLIPBOARD_SERVICE);
            cm.setText(s_to_read);
            APP.showToast(getResources().getString(R.string.content_copy));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        resetHighlight();
    }


    /**
     * Without a saved highlight, one is created in the stored color (default -36352). Its returned
     * id is kept in bookLoadTime, and the record is then re-read from the database by that id.
     */
    private void editBookNote() {
        long itemId;
        if (bookHighLight == null) {
            int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
            bookLoadTime = book.addHighlight(null, color);
            itemId = bookLoadTime;
        } else {
            itemId = bookHighLight.id;
        }

        TaskMgr.getInstance().addFeatureTask(16);

        bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(itemId);

        dismissHighlight(true);
        // 新增和编辑想法依赖HighLight，如果没有记录，即为划线不成功，直接返回
        if (bookHighLight == null && bookLoadTime <= 0) {
            APP.showToast(R.string.add_bookNote_isExist);
            return;
        }


        String idea = bookHighLight.remark;
        String summary = bookHighLight.summary;
        if (ConfigMgr.getInstance().getReadConfig().mLanguage && !TextUtils.isEmpty(summary))
            summary = core.convertStrFanJian(summary, 1);
        boolean originIsPirvate;

        // Captured before the dialog opens so saveIdeaNote compares the edit against the idea as
        // it was. With no earlier idea, privacy falls back to the reader config default.
        boolean isIdeaEmpty = TextUtils.isEmpty(idea);  // 原始想法是否为空
        if (isIdeaEmpty || null == bookHighLight) {
            originIsPirvate = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
        } else {
            originIsPirvate = bookHighLight.isPrivate();
        }

        // The last flag is true only when the book has an item with a positive book id.
        Bundle args = ActionPanel.createArgs(summary, idea, originIsPirvate, (!(book == null || book.getBookItem() == null || book.getBookItem().mBookID <= 0)));
        saveIdeaBundle(args);


        ideaDialog = new ActionPanel(getActivity(), new ActionPanel.IdeaEditListener() {
            @Override
            public void onIdeaEdited(String newTheme, String newIdea, boolean newChoosePrivate) {
                // Only the new theme reaches saveIdeaNote, with the original idea as the
                // comparison value. newIdea is only kept by setIdeaContent.
                saveIdeaNote(newTheme, newChoosePrivate, idea, originIsPirvate, isIdeaEmpty);
                setIdeaContent(newTheme, newIdea, newChoosePrivate);
                ArrayMap<String, String> eventItems = new ArrayMap<>();
                eventItems.put("bid", getBookId3());
                eventItems.put("cid", String.valueOf(getChapterId()));
                eventItems.put("type", isExcerpt ? "shuzhai" : "xiangfa");
                eventItems.put("scope", newChoosePrivate ? "private" : "all");
                BEvent.event("cpl_xiangfa", eventItems);
            }
        }, args);
        ideaDialog.show();

    }

    private void setIdeaContent(String theme, String idea, boolean newChoosePrivate) {
        bookKey =  idea;
        currentThemeId = theme;
        // An empty theme marks the entry as an excerpt. That choice later sets the event type to
        // "shuzhai" instead of "xiangfa".
        isExcerpt = TextUtils.isEmpty(currentThemeId);
    }

    private void saveIdeaNote(String theme, boolean newChoosePrivate, String idea, boolean originIsPirvate, boolean isIdeaEmpty) {
        // Nothing to save when both the new theme and the old idea are empty. Nothing changes when
        // the text and the privacy choice both match the previous ones.
        if (TextUtils.isEmpty(theme) && TextUtils.isEmpty(idea)) {
            return;
        }
        if (!TextUtils.isEmpty(theme) && theme.equals(idea) && originIsPirvate == newChoosePrivate) {
            // 想法和上次相同，不处理
            return;
        }

        boolean themeEmpty = TextUtils.isEmpty(theme);

        if (!TextUtils.isEmpty(theme)) {
            BEvent.event("ps_note01");
        }

        if (bookHighLight == null) {
            bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(bookLoadTime);
        }

        if (bookHighLight != null && bookHighLight.mIdea != null) {
            // noteType is 1 for private and 2 for public. unique is rebuilt from the book key and
            // the highlight's start and end positions.
            bookHighLight.mIdea.noteType = newChoosePrivate ? 1 : 2;
            bookHighLight.unique = DownloadHelper.getHighlightUnique(DownloadHelper.getBookKey(book.getBookItem()), bookHighLight.positionS, bookHighLight.positionE);

            // A chapterId of 0 means the idea has no location yet. It is filled from the layout
            // core, with the chapter stored 1-based (index + 1).
            if (bookHighLight.mIdea.chapterId == 0) {
                bookHighLight.mIdea.chapterId = layoutCore.getHighlightParagraphChapterIndex() + 1;
                bookHighLight.mIdea.paragraphId = layoutCore.getHighlightParagraphID();
                bookHighLight.mIdea.paragraphOffset = layoutCore.getHighlightParagraphSrcOff();
                bookHighLight.mIdea.notesId = bookHighLight.id;
                String chatName = layoutCore.getChapterNameCur();
                // With no chapter name, a label is formatted from the 1-based current chapter
                // index. Example: index 4 is shown as chapter 5.
                bookHighLight.mIdea.chapterName = (TextUtils.isEmpty(chatName)) ? String.format(APP.getString(R.string.idea_from_chapter),
                    layoutCore.getChapIndexCur() + 1) : chatName;
                ideaManager.saveIdea(bookHighLight);
            }
        }

        // The note text is written through the book before any publish, remove or save call on the
        // idea manager.
        book.saveHighlightNote(bookHighLight, theme);

        // && binds tighter than ||, so this reads as (was public and has new text and had an old
        // idea) or is now public. Every other case stores the idea locally only, through the else
        // branch.
        if (!originIsPirvate && !TextUtils.isEmpty(theme) && !isIdeaEmpty || !newChoosePrivate) {
            // An emptied theme withdraws an existing idea. It is synced only if that idea had been
            // public.
            if (TextUtils.isEmpty(theme)) {
                if (!isIdeaEmpty) {
                    ideaManager.removeIdea(bookHighLight);
                    if (!originIsPirvate) {
                        ideaManager.syncIdea(bookHighLight, false);
                    }
                }
            } else if (!newChoosePrivate) {
                // Example: an originally private idea made public gives keepPublic true, so
                // publishIdea gets false. A public idea with earlier text that stays public gives
                // keepPublic false, so it gets true.
                boolean keepPublic = isIdeaEmpty && !themeEmpty || originIsPirvate;
                ideaManager.publishIdea(bookHighLight, !keepPublic, null);
            } else {
                // Reached only when the note stays private after being public with text on both
                // sides. So themeEmpty and isIdeaEmpty are both false, the second argument is
                // always true, and the sync below always runs.
                ideaManager.publishIdea(bookHighLight, themeEmpty == isIdeaEmpty, null);
                if (!themeEmpty) {
                    ideaManager.syncIdea(bookHighLight, false);
                }
            }
        } else {
            ideaManager.saveIdea(bookHighLight);
        }

        resetHighlight();
        refreshIdeas();
        mControl.dissmiss(900000002);
        showIdeaGuide(newChoosePrivate);
    }


    private void showIdeaGuide(boolean newChoosePrivate) {
        // The guide and the per-book counter apply only to public ideas.
        if (!newChoosePrivate) {
            int recentCount = SPHelper.getInstance().getInt("circle_recent_count" + book.getBookItem().mBookID, 0);
            SPHelper.getInstance().setInt("circle_recent_count" + book.getBookItem().mBookID, recentCount + 1);
            if (mControl.hasShowMenu()) {
                if(null == guideHelper) {
                    guideHelper = new GuideView();
                }
                guideHelper.show(getActivity(), nightShadowLayout, "guide_idea_circel_communication");
            } else {

                // With the menu closed, it is opened first and the guide shown 300 ms later, only
                // if GuideHelper allows it.
                if (GuideHelper.shouldShow("guide_idea_circel_communication", 1001)){
                    openMenu();

                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(null == guideHelper) {
                                guideHelper = new GuideView();
                            }
                            guideHelper.show(getActivity(), nightShadowLayout, "guide_idea_circel_communication");
                        }
                    }, 300);
                }
            }
        }
    }

    private void shareNote(String summary_, String theme, int idea_id) {
        resetHighlight();
        int netType = DeviceInfor.getNetTypeImmediately(APP.getAppContext());
        // A net type of -1 means no connection, so nothing is shared.
        if (netType == -1) {
            APP.showToast(R.string.share_note_network_disconnect_tips);
        } else {
            BookItem b = book.getBookItem();
            MessageReqNote msg = new MessageReqNote(
                getString(R.string.share_note_remark),
                summary_, theme,
                ShareUtil.getPosReading(),
                ShareUtil.getTypeNote(), "");
            msg.mShareType = UIShareCard.ShareContentType.SHARE_TYPE_IDEA;
            msg.mBookName = b.mName;
            msg.mAuthor = StringUtils.isEmpty(b.mAuthor) ? "" : b.mAuthor;
            msg.isHideEdit = false;
            msg.mIconPath = PATH.getBookCoverPath(b.mFile);
            msg.mBookId = getBookId3();
            msg.mChapterId = String.valueOf(getChapterId());
            msg.mImageURL = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + book.getBookItem().mBookID);
            msg.mNoteType = idea_id;

            // Statistic failures are swallowed so sharing still proceeds.
            try {
                JSONObject json__ = new JSONObject();
                json__.put("pos", ShareUtil.getPosReading());
                BEvent.event("share", json__.toString());
            } catch (Exception e1) {
            }
            try {
                JSONObject json__ = new JSONObject();
                json__.put("id", String.valueOf(b.mBookID));
                // remark is true only when the note has a theme.
                json__.put("remark", (StringUtils.isEmpty(theme) ? false : true));
                msg.add(json__.toString());
            } catch (Exception e1) {
            }

            EventMapData map = new EventMapData();
            map.page_type = "reading";
            map.page_name = getBookName2();
            map.page_key = bookId;
            map.cli_res_type = "line_share";
            Util.clickEvent(map);
            EventMapData theme_Data = new EventMapData();
            theme_Data.page_type = "reading";
            theme_Data.page_name = getBookName2();
            theme_Data.page_key = bookId;
            theme_Data.cli_res_type = "line_theme";
            theme_Data.cli_res_id = String.valueOf(0);
            theme_Data.cli_res_name = "style-0";
            Util.clickEvent(theme_Data);

            Share.getInstance().onShare(getActivity(), ShareEnum.NOTE, msg, new ShareStatus());
        }
    }

    /**
     * A no-op while a saved highlight is selected. The feature task is counted even when the add
     * fails.
     */
    private void createHighlight() {
        if (bookHighLight != null) {
            return;
        }

        int color = SPHelper.getInstance().getInt("HighlightColor", -36352);

        long result = book.addHighlight(null, color);
        TaskMgr.getInstance().addFeatureTask(16);
        if (result < 0) {
            APP.showToast(R.string.add_bookNote_isExist);
        } else {
            ArrayMap<String, String> itemVal = new ArrayMap<>();
            itemVal.put("color", String.valueOf(color));
            itemVal.put("tg", "pan");
            BEvent.event("ps_color", itemVal);
        }
        resetHighlight();
    }

    /**
     * A saved highlight is removed and its unique key reported, but only when the book key is not
     * blank. Without one, only the selection is cleared.
     */
    private void deleteHighlight() {
        if (bookHighLight != null) {
            book.removeHighlight(bookHighLight);
            if (bookHighLight != null) {
                String bookKey = DownloadHelper.getBookKey(book.getBookItem());
                if (!StringUtils.isBlank(bookKey)) {
                    String uniq = DownloadHelper.getHighlightUnique(bookKey, bookHighLight.positionS, bookHighLight.positionE);
                    ArrayList<String> arrayList = new ArrayList<String>();
                    arrayList.add(uniq);
                    DeviceStatsReporter.getInstance().report(2, bookKey, arrayList);
                }
                bookHighLight = null;
            }
        } else {
            book.clearHighlightSelection();
        }
        resetHighlight();
    }

    /**
     * Returns "0" when the book or its item is missing.
     */
    public String getBookId3() {
        return (book != null && book.getBookItem() != null) ? String.valueOf(book.getBookItem().mBookID) : "0";
    }

    /**
     * Returns an empty name when the book or its item is missing.
     */
    public String getBookName2() {
        return (book != null && book.getBookItem() != null) ? book.getBookItem().mName : "";
    }

    /**
     * Returns 0 when the book or its item is missing.
     */
    private int getBookIdNumber() {
        return (book != null && book.getBookItem() != null) ? book.getBookItem().mBookID : 0;
    }

    private void applyHighlightColor(int color) {
        applyHighlightColorInternal(color, true);
    }

    private void applyHighlightColorWithStat(int color, boolean needOpStat) {
        applyHighlightColorInternal(color, needOpStat);
    }

    /**
     * The color is persisted first, so later addHighlight calls and the selector use it.
     */
    private void applyHighlightColorInternal(int color, boolean needOpStat) {
        SPHelper.getInstance().setInt("HighlightColor", color);
        if (highLighter != null) {
            highLighter.setSelectColor(color);
        }
        // An existing highlight is recolored in place and its idea updated. Otherwise a new
        // highlight is created in this color, and a negative result means it already exists.
        if (bookHighLight != null) {
            book.setHighlightColor(bookHighLight, color);
            layoutCore.editHighlightItem(bookHighLight.id, bookHighLight.getType(),
                bookHighLight.getType());
            layoutCore.onRefreshPage(false);
            ideaManager.updateIdea(bookHighLight);
            resetHighlight();
        } else {
            long result = book.addHighlight(null, color);
            if (result < 0) {
                APP.showToast(R.string.add_bookNote_isExist);
            }
            resetHighlight();
        }

        // Stats and the feature task are recorded only when asked for. applyHighlightColor always
        // asks.
        if (needOpStat) {
            ArrayMap<String, String> itemVal = new ArrayMap<>();
            itemVal.put("color", String.valueOf(color));
            BEvent.event("ps_color", itemVal);

            TaskMgr.getInstance().addFeatureTask(16);
        }
    }

    /**
     * 纠错弹框，选择纠错选项
     */
    private void showErrorReportDialog() {
        // The key of the chosen row is sent as the error type, so keys 0 to 5 must stay in list
        // order.
        Map<Integer, String> mapErrorMsg;
        mapErrorMsg = new ArrayMap<>();
        mapErrorMsg.put(0, APP.getString(R.string.book_error_font));
        mapErrorMsg.put(1, APP.getString(R.string.book_error_content));
        mapErrorMsg.put(2, APP.getString(R.string.book_error_chapSort));
        mapErrorMsg.put(3, APP.getString(R.string.book_error_ad));
        mapErrorMsg.put(4, APP.getString(R.string.book_error_contentTitle));
        mapErrorMsg.put(5, APP.getString(R.string.book_error_other));

        mListDialogHelper = new ListDialogHelper(getActivity(), mapErrorMsg);
        OnZYItemClickListener listener_ = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog mZYDialog, AdapterView<?> parent, View view, int position, long id) {
                mListDialogHelper.updateView(position);
                if (bookHighLight != null) {
                    submitErrorFeedback(position, bookHighLight.summary);
                } else {
                    submitErrorFeedback(position, layoutCore.getHighlightContent(-1, 0));
                }
            }
        };
        mListDialogHelper.buildDialogSys(getActivity(), listener_, new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing by any route clears the selection and restores the navigation bar.
                resetHighlight();
                closeNavigationBarIfNoMenu();
            }
        }).show();
    }

    class ExtraKeys {
        final static String KEY_DATA = "data";
        final static String KEY_BEFORE_CLOSE = "before_close";
        final static String KEY_LOCATION = "location";
        final static String KEY_CALLBACK = "callback";
    }

    /**
     * With no book loaded, it is treated as not internal. Returns true only after finish() has
     * been called.
     */
    private boolean checkSdcardBook() {
        boolean result = false;
        boolean hasSdcardBook = book != null ? !PATH.isInternalBook(book.getBookItem().mFile) : true;
        if (hasSdcardBook) {
            if (Util.toastSdcard()) {
                finish();
                result = true;
            }
        }
        return result;
    }

    private boolean isImmersiveActive() {
        return imageViewer != null && imageViewer.isShowing();
    }

    private void updateSystemBar() {
        // The system bar is left alone while the menu is shown.
        if (mControl.hasShowMenu()) {
            return;
        }

        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            // Each branch clears the opposite fullscreen flag before setting its own, so the two
            // never stay set together.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            tintManager = SystemBarUtil.getSystemBar(getActivity(),true);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            SystemBarUtil.setSystemBarNoFull(getActivity());
        }
    }

    private boolean isImmersive2() {
        return ConfigMgr.getInstance().getReadConfig().isImmersive();
    }

    private void startRestTimers() {
        scheduleRestReminder();
        startTimeoutTimer();
        try {
            // The system screen-off timeout is read for the activity. A failure leaves the timers
            // running.
            txtActivity.mScreenTimeOut = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            txtActivity.restScreenOn();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void stopRestTimers() {
        cancelRestReminder();
    }

    /**
     * Any pending 454 message is removed first, so at most one is queued. It is not scheduled
     * while TTS plays or timers are suspended.
     */
    private void startTimeoutTimer() {
        if (timersSuspended) {
            return;
        }
        getHandler().removeMessages(454);
        if (ttsController.isPlaying())
            return;
        getHandler().sendEmptyMessageDelayed(454, 10 * 60 * 1000); // 10mins
    }

    private void stopTimeoutTimer() {
        getHandler().removeMessages(454);
    }

    private void scheduleRestReminder() {
        if (timersSuspended) {
            return;
        }

        getHandler().removeMessages(451);
        // 休息提醒间隔，单位为分钟
        long delay = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
        if (delay > 0 && !ttsController.isPlaying()) {
            getHandler().sendEmptyMessageDelayed(451, delay * 60 * 1000);
        }
    }

    private void cancelRestReminder() {
        getHandler().removeMessages(451);
    }

    private void scheduleProgressSave() {
        if (timersSuspended || isPaused) {
            return;
        }
        getHandler().removeMessages(456);
        // The delay is 10 minutes in milliseconds minus drmStartTime, clamped at zero. Example:
        // drmStartTime 240000 gives 600000 - 240000 = 360000 ms.
        long delayNext = 10 * 60 * 1000 - drmStartTime;
        if (delayNext < 0) {
            delayNext = 0;
        }
        if (delayNext > (10 * 60 * 1000 - drmStartTime)) {
            delayNext = (10 * 60 * 1000 - drmStartTime);
        }
        if (!ttsController.isPlaying())
            getHandler().sendEmptyMessageDelayed(456, delayNext);
    }

    private void cancelProgressSave() {
        getHandler().removeMessages(456);
    }

    private void releaseSpeech() {
        if (bookPresenterHelper != null && bookPresenterHelper.isShowing()) {
            // Release only runs while showing, but the reference is always dropped.
            bookPresenterHelper.release();
        }
        bookPresenterHelper = null;

    }

    private void pauseSpeech() {
        if (bookPresenterHelper != null && bookPresenterHelper.isShowing()) {
            bookPresenterHelper.pause();
        }
    }

    private void releaseLifecycle() {
        if (lifecycleHelper != null) {
            lifecycleHelper.release();
        }
        // The reference is dropped even when it was already null.
        lifecycleHelper = null;
    }
}
