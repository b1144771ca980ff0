package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.adThird.TDHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppState;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.item.ShelfAnimTarget;
import com.torbedor.iReader.bookshelf.manager.ShelfDataManager;
import com.torbedor.iReader.bookshelf.manager.ShelfLimitManager;
import com.torbedor.iReader.bookshelf.manager.ShelfRecordManager;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.core.ebk3.ChapDownloadListener;
import com.torbedor.iReader.core.ebk3.ChapDownload_Block;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.office.OfficeLauncher;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.DyncPlugin;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.SdcardUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.voice.media.VoicePlayer;

import ff.BookShelfView;
import dj.FolderContainerProvider;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bookshelf screen: opens shelf items in the matching reader, plugin or player, with or without an
 * opening animation, and moves selected books between the shelf and folders.
 */
public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements BookShelfView {

    public static boolean sEnabled = true;
	private OpenBookView openBookView;
    private ShelfDataManager editManager;
    private ViewGridBookShelf shelfGrid;
    private BookImageView editingBookView;
    private boolean isBusy;
    private static final Object lock = new Object();
    public ShelfMode shelfMode = ShelfMode.Normal;
	private static final int PADDING_LARGE = Util.dipToPixel2(APP.getAppContext(), 10);
    private static final int PADDING_LARGE_PX = Util.dipToPixel2(APP.getAppContext(), 52);


    private ProgressDialogHelper mProgressDialog;
    protected ZYDialog confirmDialog;
    protected ZYDialog optionDialog;

    private TextView countText;

    protected WindowControl mWindowControl;

    private ViewShelfHeadParent mHeadParent;

    private BookItem2 mSelectedItem = null;

    private FolderContainerProvider containerProvider;

    // guards against starting the open animation twice
    private boolean defaultBack = false;

    private boolean isPushingBooks = false;

    private ShelfAnimTarget folderItem;

    private Point dragPoint;
    private BookShelfFrameLayout bottomShelfFrame;
    private BookShelfFrameLayout edit_bar_content;

    private int currentState;

    FolderPagerAdapter folderPagerAdapter;

    private LinearLayout actionBarLayout;
    private LinearLayout editBarLayout;
    private LinearLayout folderContentLayout;

    private ShelfSelection.SelectListener selectListener = new ShelfSelection.SelectListener() {
        @Override
        public void onSelectChanged(int count) {
            // Any change in the selection count redraws the whole shelf.
            BookShelfFragment.this.refreshShelf();
        }
    };

    interface ShelfCallback {
        void onConfirm();

        void onCancel();
    }

    /**
     * 打开模式定义
     **/
    public enum OpenMode {
        NONE,
        Animation,
    }

    public enum ShelfMode {
        /**
         * 常规模式
         */
        Normal,
        /**
         * 编辑常规模式
         */
        Edit_Normal,
        /**
         * 拖拽模式
         */
        Eidt_Drag
    }

    private void handleItemClick(BookItem2 item) {
        // Items with the placeholder path "Net_Book_Path" are ignored on tap and long press.
        if (isNetBook(item)) {
            return;
        }
        if (canOpenItem(item)) {
            if (item != null && item.type == 12 && SlideManager.getInstance().hasPdfUpdate()) {
                String info = APP.getString(R.string.tip_confirm_update_pdf);
                APP.showDialog(APP.getString(R.string.ask_tital), info, R.array.alert_btn_d, new IDefaultFooterListener() {

                    @Override
                    public void onEvent(int id, Object data) {
                        // Id 1 does nothing, id 11 starts the PDF plugin, and any other id opens
                        // the book without updating.
                        if (id == 1) {
                            return;
                        } else if (id == 11) {
                            Plugin.startPluginPDF(APP.getCurrActivity());
                        } else {
                            openItem(item, null, BookShelfFragment.OpenMode.NONE);
                        }
                    }
                }, null);

            } else {
                openItem(item, null, BookShelfFragment.OpenMode.NONE);
            }
        }
    }



    /**
     * Also stores item in mSelectedItem even when it returns false. startReader reads
     * mSelectedItem rather than its argument, so this must run before openItem.
     */
    private boolean canOpenItem(BookItem2 item) {
        mSelectedItem = item;

        // A non-zero download status means the item is still downloading. A tap toggles that
        // download instead of opening the item.
        if (mSelectedItem != null && mSelectedItem.downloadInfo.status != 0) {
            DownloadManager.getInstance().toggleDownload(mSelectedItem.filePath);
            refreshBookState(mSelectedItem.filePath, false);
            return false;
        } else if (mSelectedItem != null && !TextUtils.isEmpty(mSelectedItem.filePath) && !new File(mSelectedItem.filePath).exists() && !CartoonHelper.isCartoon(mSelectedItem.resourceType) && mSelectedItem.type != 26 &&
                mSelectedItem.type != 27) {
            // 路径错误
            if (item.bookId == 0 && mSelectedItem.type != 29) {
                showDeleteBookDialog(mSelectedItem.filePath, mSelectedItem.bookName, mSelectedItem.bookId);
            } else {
                mPresenter.addShelfItem(item);
                refreshBookState(item.filePath, false);
            }
            return false;
        } else if (mSelectedItem != null
                && mSelectedItem.type == 12 && !PluginManager.isInstall("pluginwebdiff_pdf")) {
            BookShelfLauncher.showInstallPdfPlugin();
            return false;
        } else if (mSelectedItem != null
                   && FileItem.isOffice(mSelectedItem.type)
                   && !PluginFactory.createPlugin("plugin_office").isInstall(0.0, false)) {
            BookShelfLauncher.showInstallOfficePlugin();
            return false;
        }
        return true;
    }

    private void openItem(BookItem2 item, View srcView, OpenMode openMode) {
        if(item ==null){
            return;
        }
        // Only types 9 and 10 are checked for a leftover open-failure marker file. When one
        // exists, the user chooses between a repair and opening anyway.
        if ((item.type != 9 &&
                item.type != 10)
                || !FILE.isExist(PATH.getBookNameCheckOpenFail(item.filePath))) {
            doOpenItem(item, srcView, openMode);
        } else {

            APP.showDialog(getString(R.string.title_fix_lastopen), getString(R.string.tips_lastopen_fail), R.array.alert_btn_fix_openfail,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int id, Object data) {

                            if (id == 11) {

                                // Repair needs a network, because it downloads chapter 1 again.
                                if (Device.getNetType() == -1) { //网络不可用
                                    APP.showToast(R.string.tips_cannot_fix_net_invalid);
                                    return;
                                } else {
                                    // The cache and the book file are deleted before the database
                                    // lookup, so on the "cannot fix" path below they are already
                                    // gone.
                                    FILE.delete(PATH.getBookCachePathNamePostfix(item.filePath));
                                    FILE.delete(item.filePath);
                                    BookItem queryBook = DBAdapter.getInstance().queryBook(item.filePath);
                                    if (queryBook != null && queryBook.mBookID > 0) {
                                        final String curFileName = PATH.getChapPathName(queryBook.mBookID, 1);
                                        final String urlString = URL.appendURLParam(Util.getBookChapTmpDownloadURL(queryBook.mBookID, 1));

                                        final ChapDownload_Block mDownloader = new ChapDownload_Block(urlString, item.filePath, curFileName, queryBook.mBookID, 1);

                                        final APP.CancelCallback cancelCallback = new APP.CancelCallback() {
                                            @Override
                                            public void onCancel(Object obj) {
                                                mDownloader.cancel();
                                            }
                                        };
                                        mDownloader.setListener(new ChapDownloadListener() {
                                            @Override
                                            public void onStart() {
                                                APP.showProgressDialog("", cancelCallback, mDownloader);
                                            }

                                            @Override
                                            public void onSuccess() {
                                                APP.hideProgressDialog();
                                                // The marker is removed only on success, so a failed
                                                // repair asks again on the next open.
                                                FILE.delete(PATH.getBookNameCheckOpenFail(item.filePath));
                                                APP.showToast(R.string.tips_fix_success);
                                            }

                                            @Override
                                            public void onFail() {
                                                APP.hideProgressDialog();
                                                APP.showToast(R.string.tips_fix_fail);
                                            }
                                        });

                                        mDownloader.start();
                                    } else {
                                        APP.showToast(R.string.tips_cannot_fix);
                                    }
                                }
                            } else {

                                doOpenItem(item, srcView, openMode);
                            }
                        }
                    }, null);
        }
    }

    private void doOpenItem(BookItem2 item, View srcView, OpenMode openMode) {
        // Multi-window mode and types 26/27 always open without animation, whatever openMode asks
        // for.
        OpenMode mode = APP.isInMultiWindowMode || item != null && (item.type == 26 || item.type == 27)
                ? OpenMode.NONE : openMode;
        switch (mode) {
            case NONE:
                dragPoint = new Point();
                if (shelfGrid != null && shelfGrid.getChildCount() > 0) {
                    BookImageView child = (BookImageView) shelfGrid.getChildAt(0);
                    // The start point is the first grid slot, not the tapped view. y adds the grid
                    // and header offsets and subtracts the header scroll, so scrolling the header
                    // by 40px moves the point 40px up.
                    dragPoint.x = computeViewLeft(child);
                }
                dragPoint.y = shelfGrid.getTop() + shelfGrid.getPaddingTop() + mHeadParent.getTop()
                        + BookImageView.TOP_MARGIN
                        + BookImageView.TOP_PADDING
                        - mHeadParent.getScrollY();
                if (openBookView != null) {
                    openBookView.setFirstPoint(dragPoint);
                }
                launchReader(false);
                break;
            case Animation:
                startOpenAnimation(item, srcView);
                break;
            default:
                break;
        }
    }

    private void launchReader(boolean animated) {
        startReader(animated, true);
    }

    private void startReader(boolean animated, boolean recordOpen) {
        if (mSelectedItem == null) {
            return;
        }
        // The item id and time are saved before launching, so the open book can be recovered if
        // the process restarts.
        AppState.setState(2);
        SPHelperTemp.getInstance().setLong("state_recover_key_id", mSelectedItem.id);
        SPHelperTemp.getInstance().setLong("state_recover_time", System.currentTimeMillis());
        folderItem = null;
        int requestCode;
        // Request code 4 is used only for an animated open outside multi-window mode; every other
        // open uses 6.
        if (APP.isInMultiWindowMode ? false : animated) {
            requestCode = 4;
        } else {
            requestCode = 6;
        }
        // Cartoons return early with their own open call and event, and never reach the intent
        // below.
        if (CartoonHelper.isCartoon(mSelectedItem.resourceType)) {
            int[] position = CartoonHelper.parseReadPosition(mSelectedItem.readPosition);
            CartoonHelper.openCartoon(mSelectedItem.bookId, position[0], position[1], requestCode);
            Util.overridePendingTransition(getActivity(), 0, 0);
            if (recordOpen) {
                ShelfRecordManager.getInstance().recordOpen(String.valueOf(mSelectedItem.bookId));
            }
            afterOpenBook(500L);
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("bid", String.valueOf(mSelectedItem.bookId));
            map.put("src", String.valueOf(mSelectedItem.source));
            map.put("bookname", mSelectedItem.bookName);
            BEvent.event("bkCartoon", map);
            return;
        }
        ArrayMap<String, String> map = new ArrayMap<>();
        int type = mSelectedItem.type;
        Intent intent;
        boolean isAudio = false;
        switch (type) {
            case 12:
                map.put("tg", "pdf");
                try {
                    // The PDF reader class lives in a plugin, so it is loaded by name after the
                    // newest plugin version is loaded. Any failure is reported as a crash and the
                    // opening overlay is closed.
                    PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                    Class<?> readerClass = IreaderApplication.getInstance().getClassLoader()
                            .loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                    intent = new Intent(getActivity(), readerClass);
                } catch (Throwable e) {
                    e.printStackTrace();
                    CrashHandler.throwCustomCrash(e);
                    if (openBookView != null) {
                        closeOpenBookView(false, false);
                    }
                    return;
                }
                break;
            case 3:
                intent = new Intent(getActivity(), Activity_BookBrowser_HTML.class);
                map.put("tg", "chm");
                break;
            case 4:
                intent = new Intent(getActivity(), Activity_BookBrowser_HTML.class);
                map.put("tg", "htm");
                break;
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                // Office types 14 to 22 set state 1 and return at once, with no event, no open
                // record and no afterOpenBook.
                AppState.setState(1);
                OfficeLauncher.open(mSelectedItem.filePath, mSelectedItem.source);
                return;
            case 26:
            case 27:
                isAudio = mSelectedItem.type == 26;
                intent = new Intent(getActivity(), ClubPlayerActivity.class);
                intent.putExtra("reqType", mSelectedItem.type);
                intent.putExtra("albumId", mSelectedItem.bookId);
                intent.putExtra("isPlay", true);
                intent.putExtra("plugin_version", 0);
                break;
            default:
                intent = new Intent(getActivity(), Activity_BookBrowser_TXT.class);
                break;
        }
        // Only PDF, CHM, HTM and audio opens log an event; the default reader path leaves map
        // empty.
        if (map.size() > 0 || isAudio) {
            // Books with relationType 1 are reported under bindId rather than bookId.
            if (mSelectedItem.relationType == 1) {
                map.put("bid", String.valueOf(mSelectedItem.bindId));
            } else {
                map.put("bid", String.valueOf(mSelectedItem.bookId));
            }
            map.put("src", String.valueOf(mSelectedItem.source));
            map.put("bookname", mSelectedItem.bookName);
            BEvent.event(isAudio ? "openTing" : "bk", map);
        }
        intent.putExtra("FilePath", mSelectedItem.filePath);
        try {
            // Types 26/27 are started as a plugin fragment. For them the intent only carries
            // extras.
            if (mSelectedItem.type != 26 && mSelectedItem.type != 27) {
                if (mSelectedItem.relationType == 0) {
                    PluginRely.fetchSameAudioInfo(String.valueOf(mSelectedItem.bookId));
                }
                startActivityForResult(intent, requestCode);
                Util.overridePendingTransition(getActivity(), 0, 0);
                // ShelfLimitManager records the open only when ShelfRecordManager.recordOpen
                // returns false.
                if (recordOpen && !ShelfRecordManager.getInstance().recordOpen(String.valueOf(mSelectedItem.bookId))) {
                    ShelfLimitManager.getInstance().recordOpen(String.valueOf(mSelectedItem.bookId));
                }
                TDHelper.onEvent(getActivity(), "bkshelf2reading");
            } else {
                DyncPlugin.startFragment(getActivity(),
                        DyncPlugin.getPluginPath("pluginwebdiff_djbookstore") + "/ClubPlayerFragment",
                        intent.getExtras());
            }
            afterOpenBook(500L);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private boolean isNetBook(BookItem2 item) {
        return item != null && item.filePath != null && item.filePath.equals("Net_Book_Path");
    }

    private void handleItemLongClick(BookItem2 item) {
        if (shelfMode == ShelfMode.Eidt_Drag) {
            return;
        }
        if (item != null && item.filePath != null && !item.filePath.equals("Net_Book_Path")) {
            mSelectedItem = null;
            mSelectedItem = item;
            BEvent.event("mu0204");
            if (mSelectedItem != null) {
                showBookMenu();
            }
        }
    }

    private void ensureOpenBookView() {
        if (openBookView == null) {
            openBookView = new OpenBookView(APP.getAppContext());
            // The overlay goes into the provider's container when there is one, otherwise into the
            // activity's decor view. After that it is reused and only made visible again.
            ViewGroup containerParent = containerProvider == null ? null : containerProvider.getContainer();
			if (containerParent == null) {
				containerParent = (ViewGroup) getActivity().getWindow().getDecorView();
			}
            containerParent.addView(openBookView,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
        } else if(openBookView.getVisibility()!=View.VISIBLE){
            openBookView.setVisibility(View.VISIBLE);
        }
    }

    private void startOpenAnimation(final BookItem2 item, View targetView) {
        // When animations are not disabled in the config, this only sends message 203 to the
        // handler and returns.
        if (!ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation) {
            getHandler().sendEmptyMessage(203);
            return;
        }
        if (defaultBack) {
            return;
        }
        ensureOpenBookView();
        BookImageView iv = (BookImageView) targetView;
        editingBookView = iv;
        int[] location = getViewLocation(iv);
        // With time sorting, the animation starts from the first grid slot; otherwise it starts
        // from the tapped view's own screen location.
        if(BookSHUtil.isTimeSort()) {
            dragPoint = new Point();
            if (shelfGrid != null && shelfGrid.getChildCount() > 0) {
                BookImageView child = (BookImageView) shelfGrid.getChildAt(0);
                dragPoint.x = computeViewLeft(child);
            }
            dragPoint.y = shelfGrid.getTop() + shelfGrid.getPaddingTop() + mHeadParent.getTop()
                    + BookImageView.TOP_MARGIN
                    + BookImageView.TOP_PADDING
                    - mHeadParent.getScrollY();

            openBookView.setFirstPoint(dragPoint);
        }else{
            dragPoint = new Point();
            dragPoint.x = location[0];
            dragPoint.y = location[1];
            openBookView.setFirstPoint(dragPoint);
        }

        defaultBack = true;

        final BookImageDrawables drawables = iv.getDrawables();
        openBookView.startAnim(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                launchReader(true);
                // The guard is released 200ms after the animation ends rather than at once, so a
                // second tap in that window is ignored.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        defaultBack = false;
                    }
                }, 200);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        }, drawables.getCover(), drawables.getBackground(), drawables.getFrame(), location[0], location[1],
                item.coverPath);
    }

    private int computeViewLeft(BookImageView view) {
        return shelfGrid.getLeft() + view.getLeft()
                + BookImageView.LEFT_MARGIN;
    }

    private void showSdcardTip(Activity activity, final boolean checkSdcard,
                               int oper) {
        SdcardTipHelper.show(activity, new IDefaultFooterListener() {
            @Override
            public void onEvent(int id, Object data) {
                // The import starts only for id 11 with non-null data and checkSdcard set. data is
                // taken as a Boolean that chooses the sdcard.
                if (id == 11 && data != null) {
                    if (checkSdcard) {
                        startImportTask(((Boolean) data).booleanValue());
                    }
                }
            }
        });
    }

    private void startImportTask(boolean useSdcard) {
        if (!SdcardUtil.hasSdcard() && useSdcard) {
            showOkDialog(APP.getString(R.string.no_sdcard),
                    APP.getString(R.string.tip_sdcard_file_not_can), null);
            return;
        }
        // Audio or voice playback is stopped before the import starts.
        if (ShelfSelection.getInstance().hasPlayingAudio() || ShelfSelection.getInstance().hasPlayingVoice()) {
            VoicePlayer.getInstance().stop();
        }
        mProgressDialog.setDialogListener(new APP.CancelCallback() {
            @Override
            public void onCancel(Object tag) {
                // lock is the tag given to the progress dialog, so only that dialog's cancel stops
                // the manager. editManager is cleared on every cancel.
                if (tag.equals(lock)) {
                    if (editManager != null) {
                        editManager.cancel();
                    }
                }
                editManager = null;
            }
        }, lock);

        editManager = new ShelfDataManager(getHandler(), useSdcard);
        editManager.start();
    }

    private void showOkDialog(String title, String message,
                              IDefaultFooterListener listener) {
        // The progress dialog is dismissed first so the two dialogs never show together.
        mProgressDialog.dismissDialog();
        APP.showDialog_OK_new(title, message, listener, true);
    }

    private void showProgress(String msg,
                              DialogInterface.OnDismissListener listener) {
        mProgressDialog.showDialog(msg, listener);
    }

    /**
     * Moves the selected books into the given folder, or back onto the shelf when the
     * "all" class is given, then reports the moved count to the target view.
     */
    private void pushSelectedBooksToFolder(BookImageView targetView, String className, Runnable onFinish) {
        // Runs on a new thread because every step is a database call; only the final count goes
        // back to the UI thread through the handler, since targetView is a view.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean toShelf = APP.getString(R.string.bksh_all_class).equals(className);
                int count = 0;
                if (toShelf) {
                    ConcurrentHashMap<Long, BookItem2> map = ShelfSelection.getInstance().getSelectedMap();
                    Iterator<Map.Entry<Long, BookItem2>> iterator = map.entrySet().iterator();
                    // New orders count down from one below the current first order, so moved books
                    // sort ahead of everything already there. For example, a first order of 5
                    // gives 4, 3, 2 to three moved books.
                    int order = DBAdapter.getInstance().queryFirstOrder() - 1;
                    LinkedList<String> classList = new LinkedList<>();
                    isPushingBooks = true;
                    // The loop goes on only while isPushingBooks stays true, so clearing it stops
                    // the move part way, and count then holds only the books already moved.
                    while (iterator.hasNext() && isPushingBooks) {
                        Long key = iterator.next().getKey();
                        BookItem2 shelfItem = map.get(key);
                        String oldClass = DBAdapter.getInstance().queryShelfItemClassById(key);
                        // Old classes are collected so clearInvalidClass can drop any that were
                        // left empty. Folder-type classes are not collected on this path.
                        if (!DBAdapter.isFolderTypeBookShelf(oldClass) && !classList.contains(oldClass)) {
                            classList.add(oldClass);
                        }
                        // Books moved back to the shelf stay selected; only their class name is
                        // updated in the selection.
                        shelfItem.className = "\u4e66\u67b6";
                        ShelfSelection.getInstance().updateItem(shelfItem);
                        DBAdapter.getInstance().updateBookClass(key, "\u4e66\u67b6");
                        // The shelf path passes the new order in the fourth argument and -1 in the
                        // third; the folder path below does the reverse.
                        DBAdapter.getInstance().updateShelfItemAll(key, "\u4e66\u67b6", -1, order, 1);
                        count++;
                        order--;
                    }
                    notifyShelfChanged();
                    DBAdapter.getInstance().clearInvalidClass(classList);
                    // A copy is needed because the posted Runnable can only capture an effectively
                    // final local.
                    final int movedCount = count;
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            targetView.setPushFolderBookCount(movedCount, onFinish);
                        }
                    });
                } else {
                    ConcurrentHashMap<Long, BookItem2> map = ShelfSelection.getInstance().getSelectedMap();
                    Iterator<Map.Entry<Long, BookItem2>> iterator = map.entrySet().iterator();
                    int order = DBAdapter.getInstance().queryFirstInFolderOrder(className) - 1;
                    LinkedList<String> classList = new LinkedList<>();
                    isPushingBooks = true;
                    while (iterator.hasNext() && isPushingBooks) {
                        Long key = iterator.next().getKey();
                        BookItem2 shelfItem = map.get(key);
                        String oldClass = DBAdapter.getInstance().queryShelfItemClassById(key);
                        if (!classList.contains(oldClass)) {
                            classList.add(oldClass);
                        }
                        // Removing from a ConcurrentHashMap while iterating over it throws no
                        // ConcurrentModificationException.
                        ShelfSelection.getInstance().removeItem(key);
                        DBAdapter.getInstance().updateBookClass(key, className);
                        DBAdapter.getInstance().updateShelfItemAll(key, className, order, -1, 3);
                        count++;
                        order--;
                    }
                    notifyShelfChanged();
                    DBAdapter.getInstance().clearInvalidClass(classList);
                    // Runs after every book is moved, so the target folder itself sorts first.
                    DBAdapter.getInstance().pushFolderToFirstOrder(className);
                    final int movedCount = count;
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            targetView.setPushFolderBookCount(movedCount, onFinish);
                        }
                    });
                }
            }
        }).start();
    }

}
