package com.torbedor.iReader.read.ui;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.SettingsDb;
import com.torbedor.iReader.Entrance.EntranceRouter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.fee.FeeChecker;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.idea.ActionPanel;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.read.Book.CatalogBook;
import com.torbedor.iReader.read.Book.ReadBook;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import app.adapter.AdController;
import config.UrlConfig;
import fee.ChapterFeeManager;
import fee.DownloadLayout;
import fee.ReadSessionTracker;
import log.DebugLogger;
import order.OrderResult;
import order.OrderResultListener;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter>
        implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {
    public static boolean isDebugMode;
    public static boolean sNightMode;
    private static int sBookOpenCount;
    private BookHighLight bookHighLight;
    private long mStartTime;
    private boolean isLoaded;
    private boolean isPaused;
    private TTSController ttsController;
    private ReadMenu_Bar readMenuBar;
    private AbsWindow currentWindow;
    private boolean isToastShowing;
    private int bottomOffset;
    private LinkClickHandler buyHelper;
    private AdController configListener;
    private WindowBase activeWindow;
    private WindowCustomBackgroundTheme themeWindow;
    private AbsWindow annotationWindow;
    public boolean isAutoScroll;
    private DownloadLayout.IDownloadLayoutProgressListener downloadProgressListener;
    private boolean isBookOpened;
    private String mOrderSource;
    private boolean goToVip;
    private Activity_BookBrowser_TXT txtActivity;
    private AbsWindow autoScrollWindow;
    private AbsWindow searchWindow;
    private AbsWindow brightnessWindow;
    private AdProxy adProxy;
    private boolean singleButtonDialog;
    public LayoutCore layoutCore;
    public BookView bookView;
    public ReadBook book;
    public String bookPath;
    private boolean isStarted;
    private long bookLoadTime;
    private long drmStartTime;
    private boolean isShowing;
    private Rect visibleRect;
    private int highlightStart = -1;
    private int highlightEnd = -1;
    public MotionEvent lastMotionEvent = null;
    private boolean isBuyingBook = false;
    private boolean autoPlayNext = false;
    private int downloadChapId = -1;
    private int[] insetPadding = {0, 0, 0, 0};
    private int paddingPx = Util.dipToPixel2(6);
    private int pendingIndex = -1;
    private boolean deleteDialogShown = false;

    /**
     * Holds the fragment weakly so a registered listener does not keep it alive. It applies a
     * change only when the changed ids include this fragment's configId.
     */
    private static class IdeaConfigListener implements IdeaManager.OnConfigChangeListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public IdeaConfigListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onConfigChange(boolean changed, ArrayList<Integer> list) {
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null) {
                if (list.contains(fragmentRef.get().configId)) {
                    fragmentRef.get().layoutCore.applyConfigChange();
                    fragmentRef.get().onConfigApplied();
                }
            }
        }
    }

    class ExtraKeys {
        static final String KEY_CALLBACK = "callback";
        static final String KEY_DATA = "data";
        static final String KEY_BEFORE_CLOSE = "before_close";
        static final String KEY_LOCATION = "location";
    }

    private static class IdeaViewHolder {
        public ViewGroup container;
        public TextView authorView;
        public AnimateCircleImageView avatarView;
        public ImageView backIcon;
        public ImageView leftIcon;
        public ImageView rightIcon;
        public ImageView authorIconView;
        public TextView titleView;
        public TextView subtitleView;
        public TextView countView;
        public View divider;
        public TextView authorView2;
        public String avatarUrl;
    }

    /**
     * Looks up LayoutParams.buttonBrightness by reflection and caches the field statically. After
     * one successful lookup, later checks return true without using reflection.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField != null) {
                return true;
            }
            try {
                Class layoutParamsClazz = Class.forName("android.view.WindowManager$LayoutParams");
                buttonBrightnessField = layoutParamsClazz.getField("buttonBrightness");
                return true;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Does nothing until isButtonBrightnessSupported has found the field. Reflection errors
         * are printed and ignored.
         */
        static void setButtonBrightness(WindowManager.LayoutParams params, float value) {
            if (buttonBrightnessField == null) {
                return;
            }
            try {
                buttonBrightnessField.setFloat(params, value);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Closes the book with result 2 before finishing the activity.
     */
    class CancelFinishListener implements APP.CancelCallback {
        @Override
        public void onCancel(Object data) {
            closeBookWithResult(2);
            getActivity().finish();
        }
    }

    /**
     * Handles a DRM failure raised while opening or paging a book. Books set to auto-order place
     * the chapter order straight away and show no dialog. All other books get a dialog whose
     * button result decides between reloading, buying, going to VIP, or closing.
     */
    private void handleDrmError(final DrmResultInfo drmResult) {
        APP.hideProgressDialog();
        if (isEpubBook() && FeeChecker.isAutoOrder(drmResult.bookId)) {
            // Runs after the automatic order finishes. If the book was never opened, it reloads
            // from scratch. If it is open, it reopens the paid chapter. Otherwise it falls back to
            // the fee page.
            OrderResultListener onCompleteCallback = new OrderResultListener() {

                @Override
                public void onResult(OrderResult orderResult, boolean isPay, Object obj) {
                    APP.hideProgressDialog();
                    if (isPay) {
                        if (!isBookOpened) {
                            reloadContent();
                        } else if (book != null && book.getBookItem() != null) {
                            openChapterWithDrm(book.getBookItem().mBookID, drmResult.chapterId, true);
                        } else {
                            mOrderSource = "MSG_BOOKOPEN_DRM_ERROR_NEED_BUY.isAutoOrder";
                            onChapterDownloaded(drmResult.bookId, drmResult.chapterId, false);
                            reloadFeePage(drmResult.chapterId);
                        }
                    } else {
                        // The order was not paid, so auto scroll stops and the layout core is told
                        // the chapter download failed.
                        layoutCore.onStopAutoScroll();
                        layoutCore.notifyDownLoadChapFinish(false);
                    }
                }
            };
            DebugLogger.getInstance().log("chapFee,handleDrmErrorNeedBuy,isAutoOrder,bookId=" + drmResult.bookId + ",chapter="
                    + drmResult.chapterId);
            ChapterFeeManager.getInstance().requestOrder(drmResult.bookId, drmResult.chapterId, onCompleteCallback, false);
        } else {
            // An empty server message falls back to the local DRM failure text.
            String Msg = StringUtils.isEmpty(drmResult.msg) ? getString(R.string.tip_openbook_fail_drm_usr_invalid)
                    : drmResult.msg;
            final ActivityBase activity = (ActivityBase) getActivity();
            // This listener runs only when a button is pressed, after the code below has set
            // singleButtonDialog. It therefore sees the value for this dialog and not the one at
            // registration time.
            activity.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object obj) {
                    // Button 13 with a status other than 1 or 3 reopens the book at its start
                    // instead of leading to VIP.
                    if (which == 13 && 1 != drmResult.mStatus && 3 != drmResult.mStatus) {
                        Map<String, String> map = new ArrayMap<String, String>();
                        map.put("page_type", "reading");
                        map.put("page_key", getPageKey());
                        map.put("page_name", getPageName());
                        map.put("cli_res_type", "read");
                        map.put("cli_res_id", String.valueOf(drmResult.msgType));
                        map.put("cli_res_name", "drm弹窗");
                        BEvent.clickEvent(map, true, null);
                        if (isEpubBook()) {
                            // The position is moved to the start only when the core returns one; a
                            // null keeps the old position.
                            String position = core.createPosition(0, 0, false);
                            if (position != null) {
                                book.setPosition(position);
                            }
                            reloadContent();
                        } else if (book.getBookType() == 5) {
                            txtActivity.reopenBook(book.getBookItem().mBookID, bookPath);
                        }
                        return;
                    }
                    if (which == 13) {
                        Map<String, String> map = new ArrayMap<String, String>();
                        map.put("page_type", "reading");
                        map.put("page_key", getPageKey());
                        map.put("page_name", getPageName());
                        map.put("cli_res_type", "buy_vip");
                        map.put("cli_res_id", String.valueOf(drmResult.msgType));
                        map.put("cli_res_name", "drm弹窗");
                        BEvent.clickEvent(map, true, null);
                        goToVip = true;
                        if (isEpubBook()) {
                            // The chapter is remembered so resumeDrm can open it again after
                            // returning from the VIP page.
                            downloadChapId = drmResult.chapterId;
                        }
                        String url = URL.appendURLParamNoSign(UrlConfig.URL_VIP);
                        url = Util.pinUrlParam(url, "pk=CLI_my_vip&pca=reading");
                        EntranceRouter.openUrl(getActivity(), url, false, false);
                        return;
                    }
                    Boolean isPositive = which == 11;
                    if (isPositive && !singleButtonDialog) {
                        Map<String, String> map = new ArrayMap<String, String>();
                        map.put("page_type", "reading");
                        map.put("page_key", getPageKey());
                        map.put("page_name", getPageName());
                        map.put("cli_res_type", "buy");
                        map.put("cli_res_id", String.valueOf(drmResult.msgType));
                        map.put("cli_res_name", "drm弹窗");
                        BEvent.clickEvent(map, true, null);
                        // With no network, an order cannot be placed. The book closes with result
                        // 10, and the screen is left only when the epub is already open.
                        if (Device.getNetType() == -1) {
                            closeBookWithResult(10);
                            if (!isEpubBook() || !isBookOpened) {
                                finish();
                            }
                            return;
                        }
                        autoPlayNext = true;
                        if (isEpubBook()) {
                            downloadChapId = drmResult.chapterId;
                            // Cancelling the order progress leaves the reader only when the book
                            // never opened, so an open book stays readable.
                            APP.showProgressDialog(
                                    APP.getString(R.string.loading_order),
                                    new ChapterFeeManager.ProgressListener() {
                                        @Override
                                        public void onCancel(Object obj) {
                                            super.onCancel(obj);
                                            if (!isBookOpened) {
                                                BookBrowserFragment.this.finish();
                                            }
                                        }
                                    }, null);
                            DebugLogger.getInstance().log("chapFee,handleDrmErrorNeedBuy,showDialog,bookId=" + drmResult.bookId
                                    + ",chapter=" + drmResult.chapterId);
                            ChapterFeeManager.getInstance().requestOrder(drmResult.bookId, drmResult.chapterId, null, false);
                        } else {
                            // Non-epub books are bought as a whole through the link handler
                            // instead of per chapter.
                            isBuyingBook = true;
                            if (book != null && book.getBookItem() != null) {
                                String url = "iReaderEpub://book?bookid=" + book.getBookItem().mBookID;
                                buyHelper.handleLink(getActivity(), book, url);
                            }
                        }
                    } else {
                        if (isPositive && singleButtonDialog) {
                            Map<String, String> map = new ArrayMap<String, String>();
                            map.put("page_type", "reading");
                            map.put("page_key", getPageKey());
                            map.put("page_name", getPageName());
                            map.put("cli_res_type", "know");
                            map.put("cli_res_id", String.valueOf(drmResult.msgType));
                            map.put("cli_res_name", "drm弹窗");
                            BEvent.clickEvent(map, true, null);
                        } else {
                            Map<String, String> map = new ArrayMap<String, String>();
                            map.put("page_type", "reading");
                            map.put("page_key", getPageKey());
                            map.put("page_name", getPageName());
                            map.put("cli_res_type", "cancel");
                            map.put("cli_res_id", String.valueOf(drmResult.msgType));
                            map.put("cli_res_name", "drm弹窗");
                            BEvent.clickEvent(map, true, null);
                        }
                        // An epub that is already open stays on screen, while everything else
                        // closes on cancel or acknowledge.
                        if (!isEpubBook() || !isBookOpened) {
                            finish();
                        }
                        // Reading aloud must stop so it does not continue into the chapter that
                        // was not paid for.
                        if (ttsController != null) {
                            ttsController.stop(BID.TTSStopBy.fee, true);
                        }
                        if (readMenuBar != null && readMenuBar.isShown()) {
                            readMenuBar.refreshChapUI();
                        }
                    }
                }

            });

            String cancel = getString(R.string.btn_cancel);
            String positive = getString(R.string.drm_error_dialog_positive);
            // Reset on every call so a previous single-button dialog does not carry over. Only
            // status 3 sets it to true.
            singleButtonDialog = false;
            String neutral;
            // Status 1 adds a neutral button. Status 3 clears cancel and neutral, leaving one
            // button. Any other status shows cancel and positive.
            if (1 == drmResult.mStatus) {
                neutral = getString(R.string.drm_error_dialog_neutral);
            } else if (3 == drmResult.mStatus) {
                cancel = "";
                positive = getString(R.string.drm_error_dialog_single_btn);
                singleButtonDialog = true;
                neutral = "";
            } else {
                if (!isBookOpened) {
                    book.getBookItem().isMagazine();
                }
                neutral = "";
            }
            Map<String, String> map = new ArrayMap<String, String>();
            map.put("page_type", "reading");
            map.put("page_key", getPageKey());
            map.put("page_name", getPageName());
            map.put("cli_res_type", "expose");
            map.put("cli_res_id", String.valueOf(drmResult.msgType));
            map.put("cli_res_name", "drm弹窗");
            BEvent.showEvent(map, true, null);

            activity.getAlertDialogController()
                    .showDialog(activity, Msg, getString(R.string.ask_tital), cancel, neutral, positive, true, false);
        }
    }

    /**
     * Continues after the DRM step is resolved. An epub that never opened is opened at
     * downloadChapId, and an open one requests that chapter again. Other book types are passed to
     * the handler as message 410.
     */
    private void resumeDrm() {
        if (isEpubBook()) {
            if (!isBookOpened) {
                onBookOpened(downloadChapId);
            } else {
                DebugLogger.getInstance().reset();
                DebugLogger.getInstance()
                        .log("chapFee,resumeDrm,bookId=" + getBookIdNumber() + ",chapter=" + downloadChapId);
                openChapterWithDrm(getBookIdNumber(), downloadChapId, true);
            }
        } else {
            getHandler().sendEmptyMessage(410);
        }
    }

    /**
     * Never returns null; the list is empty when there is no menu top view.
     */
    public ArrayList<View> getTopViews() {
        ArrayList<View> views = new ArrayList<View>();
        if (readMenuBar != null && readMenuBar.getTopView() != null) {
            views.add(readMenuBar.getTopView());
        }
        return views;
    }

    /**
     * Unlike getTopViews, this returns null instead of an empty list when no window has a bottom
     * view, so callers must check for null.
     */
    public ArrayList<View> getBottomViews() {
        ArrayList<View> views = new ArrayList<View>();
        if (readMenuBar != null && readMenuBar.getBottomView() != null) {
            views.add(readMenuBar.getBottomView());
        }
        if (activeWindow != null && activeWindow.getBottomView() != null) {
            views.add(activeWindow.getBottomView());
        }
        if (autoScrollWindow != null && autoScrollWindow.getBottomView() != null) {
            views.add(autoScrollWindow.getBottomView());
        }
        if (searchWindow != null && searchWindow.getBottomView() != null) {
            views.add(searchWindow.getBottomView());
        }
        if (themeWindow != null && themeWindow.getBottomView() != null) {
            views.add(themeWindow.getBottomView());
        }
        if (annotationWindow != null && annotationWindow.getBottomView() != null) {
            views.add(annotationWindow.getBottomView());
        }
        if (brightnessWindow != null && brightnessWindow.getBottomView() != null) {
            views.add(brightnessWindow.getBottomView());
        }
        return views.size() > 0 ? views : null;
    }

    /**
     * Keeps the current window's bottom view at a fixed gap above the window bottom, and only
     * while the toast is showing. The gap is measured on first use: window bottom 1000 and view
     * bottom 900 give 100. If the window bottom later becomes 1200, the offset is 1100 and the
     * view moves down by 200. A measured gap of 0 is measured again on each call.
     */
    public void adjustBottomWindow(View rootView) {
        if (rootView != null && rootView.findViewById(android.R.id.content) != null) {
            if (currentWindow != null && currentWindow.getBottomView() != null && isToastShowing) {
                if (bottomOffset == 0) {
                    bottomOffset = currentWindow.getBottom() - currentWindow.getBottomView().getBottom();
                }
                int bottomOldPos = currentWindow.getBottomView().getBottom();
                int offset = currentWindow.getBottom() - bottomOffset;
                currentWindow.getBottomView().offsetTopAndBottom(offset - bottomOldPos);
            }
        }
    }

    private void saveIdeaBundle(Bundle bundle) {
        if (book != null && book.getBookItem() != null) {
            ActionPanel.putBookInfo(bundle, String.valueOf(book.getBookItem().mBookID), book.getBookItem().mName);
        }
    }

    /**
     * Offers to delete downloaded chapter files. It shows at most once per fragment, only while
     * the per-book settings flag is true, and only for catalog books that are not local.
     */
    public void showDeleteContentDialog() {
        if (deleteDialogShown) {
            return;
        }
        if (!SettingsDb.getInstance().getBoolean("chapter_content_delete_dialog" + getBookIdNumber(), false)) {
            return;
        }
        if (getActivity() == null || !(getActivity() instanceof ActivityBase) || !(book instanceof CatalogBook) || book.isLocalBook()) {
            return;
        }
        // Set before the dialog is built so repeated calls cannot stack dialogs.
        deleteDialogShown = true;
        AlertDialogController adc = ((ActivityBase) getActivity()).getAlertDialogController();
        ViewGroup contentView = (ViewGroup) View.inflate(getActivity(), R.layout.delete_content_check, null);
        Util.applyAlertDialogCenterMargin(contentView);
        TextView contentShowTv = (TextView) contentView.findViewById(R.id.delete_content_show);
        contentShowTv.setText(R.string.read_chap_error_delete_content);
        final CheckBox checkBox = (CheckBox) contentView.findViewById(R.id.delete_source_checkbox);
        // A CheckBox toggles itself before onClick runs, so a true value here means it has just
        // been checked.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    reportClickEvent("unshow");
                }
            }
        });
        contentView.findViewById(R.id.checkbox_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The container toggles the box by hand after this check. A false value here
                // therefore means it is about to become checked, and it reports the same "unshow"
                // as the box itself.
                if (!checkBox.isChecked()) {
                    reportClickEvent("unshow");
                }
                checkBox.setChecked(!checkBox.isChecked());
            }
        });


        adc.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object msg) {
                // Result 1 is ignored and leaves the flag in place, so the dialog can be offered
                // again.
                if (which == 1) {
                    return;
                } else if (which == 11) {
                    finish();
                    // Only files ending in .zycp in the book's serialized directory are deleted.
                    File directory = new File(PATH.getSerializedEpubBookDir(getBookIdNumber()));
                    if (directory.isDirectory()) {
                        File[] files = directory.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                return !TextUtils.isEmpty(filename) && filename.endsWith(".zycp");
                            }
                        });
                        for (File file : files) {
                            file.delete();
                            if (directory.isFile() && directory.exists()) {
                                directory.delete();
                            }
                        }
                    }
                    // Clearing the flag stops the dialog from being offered again for this book.
                    SettingsDb.getInstance().remove("chapter_content_delete_dialog" + getBookIdNumber());
                    reportClickEvent("confirm");
                } else {
                    // Cancel clears the flag only when "don't show again" is ticked.
                    if (checkBox.isChecked()) {
                        SettingsDb.getInstance().remove("chapter_content_delete_dialog" + getBookIdNumber());
                    }
                    reportClickEvent("cancel");
                }
            }
        });

        adc.showDialogSingle(getActivity(), contentView, APP.getString(R.string.ask_tital), APP.getString(R.string.btn_cancel), "", APP.getString(R.string.btn_ok), false, true);
    }

    /**
     * Does nothing without a book item. It uses the book name and id as page name and key instead
     * of getPageName and getPageKey.
     */
    private void reportClickEvent(String id) {
        if (book != null && book.getBookItem() != null) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", book.getBookItem().mName);
            map.put("page_key", String.valueOf(book.getBookItem().mBookID));
            map.put("cli_res_type", id);
            BEvent.clickEvent(map, true, null);
        }
    }

    /**
     * Keeps the caller's array itself, so later changes to that array show up here.
     */
    public void setPaddings(int[] sidePadding) {
        this.insetPadding = sidePadding;
    }

    /**
     * Sets both progress values to 0. Nothing happens when no book is loaded.
     */
    public void resetBookPosition() {
        if (book != null) {
            book.setReadProgress(0.0F, 0.0F);
        }
    }

    /**
     * True for a missing book or item, a local book, a book whose mBookOverStatus is 1, or a book
     * id of 0.
     */
    private boolean isBookUnavailable() {
        return book == null || book.getBookItem() == null || book.isLocalBook() || book.getBookItem().mBookOverStatus == 1 || book.getBookItem().mBookID == 0;
    }

    /**
     * The token is returned directly. The order source filled in by the tracker is passed to
     * runOnUiThread, so mOrderSource is written there and may not be set yet when this returns.
     */
    @Override
    public byte[] loadToken(int pageIndex, int offsetDelta) {
        final StringBuilder builder = new StringBuilder();
        byte[] token = ReadSessionTracker.loadToken(pageIndex, offsetDelta, builder);
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOrderSource = builder.toString();
            }
        });
        return token;
    }

    /**
     * Created once and reused, so every caller gets the same listener instance.
     */
    public DownloadLayout.IDownloadLayoutProgressListener getProgressListener() {
        if (downloadProgressListener == null) {
            downloadProgressListener = new DownloadLayout.IDownloadLayoutProgressListener() {
                @Override
                public void onEventProgress(DownloadLayout.ProgressEvent event, boolean restore) {
                    onDownloadComplete(restore);
                }
            };
        }
        return downloadProgressListener;
    }

    /**
     * Null when no ad controller is set.
     */
    public OrderResultListener getFeeCallback() {
        return configListener != null ? configListener.getOrderListener() : null;
    }
}
