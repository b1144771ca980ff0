package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.WifiSendActivity;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.widget.BSCircleTagTextView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.BookShelfMenuHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements shelfcontract.BookShelfView {

    interface ShelfCallback {
        void onStart();

        void onDone();
    }

    public static enum ShelfMode {
        Normal, Edit_Normal, Eidt_Drag
    }

    private ArrayList<MenuItem> menuItems = null;

    private static final int smallPadding = Util.dipToPixel2(APP.getAppContext(), 8);
    private static final int PADDING_LARGE = Util.dipToPixel2(APP.getAppContext(), 10);
    private static final int PADDING_LARGE_PX = Util.dipToPixel2(APP.getAppContext(), 52);

    private static final int paddingTiny = Util.dipToPixel2(APP.getAppContext(), 5);

    protected WindowControl windowControl;

    public static boolean sEnabled = true;

    protected ZYDialog confirmDialog;

    protected ZYDialog alertDialog;

    private ProgressDialogHelper progressDialog;

    private TitleBar titleBar;
    private ViewGridBookShelf shelfGrid;
    private ViewShelfHeadParent headParent;
    private FolderViewPager folderPager;
    private android.view.MenuItem editMenuItem;
    private EditText folderNameEdit;
    private View clearSearchView;
    private LinearLayout dragLayout;
    private LinearLayout editLayout;
    private View dragView;

    private PlayTrendsView playTrendsView;// Gif处理

    private View bottomView;

    private BottomRelativeLayout bottomBar;
    private BookImageView editingBookView;

    private View cloudSlideBar;
    private View dimView;
    private TextView titleText;
    private com.torbedor.iReader.bookshelf.item.ShelfAnimTarget folderItem;
    private ArrayList<String> classNames;

    private BookShelfFrameLayout folderLayout;
    private BookShelfFrameLayout bottomShelfFrame;
    private FrameLayout rootLayout;

    private OpenBookView openBookView;
    private com.torbedor.iReader.bookshelf.manager.ShelfDataManager editManager;
    private boolean busy = false;
    private boolean allSelected = false;
    public ShelfMode shelfMode = ShelfMode.Normal;
    private com.torbedor.iReader.guide.GuideView guideHelper;
    private shelflistener.ShelfListener dragListener;
    private ShelfAdapter shelfAdapter;
    private BookShelfMenuHelper menuHelper;
    private com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindow bookCityWindow;
    private View decorationView;
    private boolean isRefreshing = false;
    private ShelfSelection.SelectionListener dataChangeListener = new ShelfSelection.SelectionListener() {
        @Override
        public void onSelectionChanged(int mode) {
            reportBannerClick();
        }
    };

    private long animDuration = 250;
    private long shortAnimDuration = 150;

    /**
     * Both arguments must be non-null or nothing happens. The database shelf type is set to 4
     * before the grid takes the folder info. The dragged view is then flagged as dropped.
     */
    private void moveBookToFolder(com.torbedor.iReader.bookshelf.item.BookItem2 fromItem, BookDragView drapView) {
        if (fromItem != null && drapView != null) {
            DBAdapter.getInstance().updateShelftype(fromItem.id, 4);
            shelfGrid.setFolderInfo(fromItem, drapView);
            drapView.dropped = true;
        }
    }

    /**
     * Puts the books behind a tapped image into the shared ShelfSelection. A folder adds every
     * book it holds and a single book adds only its first item. Null entries and a null folder
     * list add nothing.
     */
    private void removeBookImage(BookImageView bookImageView) {
        if (bookImageView != null) {
            if (bookImageView.isFolder) {
                CopyOnWriteArrayList<com.torbedor.iReader.bookshelf.item.BookItem2> folderBooksList =
                        com.torbedor.iReader.bookshelf.manager.BookShelfManager.getInstance().getFolderBooks(
                                bookImageView.folderName);
                // A null folder list counts as empty, so the loop does not run.
                int size = folderBooksList == null ? 0 : folderBooksList.size();
                for (int i = 0; i < size; i++) {
                    com.torbedor.iReader.bookshelf.item.BookItem2 item = folderBooksList.get(i);
                    if (item != null) {
                        ShelfSelection.getInstance().addItem(item);
                    }
                }
            } else {
                com.torbedor.iReader.bookshelf.item.BookItem2 item = bookImageView.getItem(0);
                if (item != null) {
                    ShelfSelection.getInstance().addItem(item);
                }
            }
        }
    }

    /**
     * Leaves edit mode in a fixed order. The select-all flag is reset and the selection listener
     * is detached before the selection is cleared. The bottom bar is removed and nulled, so the
     * next showBottomMenu inflates a fresh one. The caller's onDone runs after the shelf refresh
     * and before onEditModeExited.
     */
    private void exitEditMode(final ShelfCallback p) {
        allSelected = false;
        setSelectAllTitle(allSelected);
        ShelfSelection.getInstance().removeListener(dataChangeListener);

        if (bottomBar != null) {
            BookSHUtil.removeFromParent(bottomBar);
            bottomBar = null;
        }
        recycleFolderLayout();
        applyShelfMode(ShelfMode.Normal);
        shelfGrid.setEditMode(false);
        ShelfSelection.getInstance().clearSelection();
        refreshShelf();
        if (p != null) {
            p.onDone();
        }
        onEditModeExited();
    }

    /**
     * The listener is attached before the bottom menu and edit bar appear, so selection changes
     * made from then on trigger reportBannerClick.
     */
    private void enterEditMode() {
        ShelfSelection.getInstance().addListener(dataChangeListener);
        showBottomMenu();
        showEditBar();
        refreshEditViews();
        refreshShelf();
    }

    /**
     * The first call inflates the bar and adds it to the activity's content view. It is pinned to
     * the bottom with the bookshelf_bottom_menu_height dimension and slides up from one bar height
     * below to its final place. Later calls animate only when the bar is INVISIBLE. A bar that is
     * already VISIBLE is left alone.
     */
    private void showBottomMenu() {
        if (bottomBar == null) {
            LayoutInflater mInflater = (LayoutInflater) APP.getAppContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout moreBottomBar = (LinearLayout) mInflater.inflate(
                    R.layout.bookshelf_bottom_linearlayout,
                    null, false);
            bottomBar = (BottomRelativeLayout) moreBottomBar.findViewById(R.id.bottom_ll);
            bottomBar.setIBottomClickListener(bottomMenuListener);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.bookshelf_bottom_menu_height), Gravity.BOTTOM);
            getActivity().addContentView(moreBottomBar, params);
            reportBannerClick();
            shelfanim.AnimationHelper.animate(bottomBar, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                    Animation.RELATIVE_TO_SELF, 0, shortAnimDuration, null);
        } else if (bottomBar.getVisibility() == View.INVISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
            shelfanim.AnimationHelper.animate(bottomBar, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                    Animation.RELATIVE_TO_SELF, 0, shortAnimDuration, null);
        }
    }

    /**
     * The current page is looked up by a view id equal to the pager's current item index, so
     * folder pages need ids that match their positions. Every lookup sets this fragment on the
     * page it finds.
     */
    private ViewGridFolder getCurrentFolder() {
        if (folderPager != null) {
            ViewGridFolder currentFolder = (ViewGridFolder) folderPager.findViewById(folderPager.getCurrentItem());
            if (currentFolder != null) {
                currentFolder.setBookShelfFragment(this);
            }
            return currentFolder;
        } else {
            return null;
        }
    }

    private ShelfBookListView getCurrentFolderAdapter() {
        ViewGridFolder v = getCurrentFolder();
        return v != null ? (ShelfBookListView) v.getAdapter() : null;
    }

    public void scrollToLastItem() {
        shelfGrid.scrollToPosition(shelfGrid.getChildCount() - 1, 0);
    }

    public int getHeadScrollOffset() {
        return headParent.getOffset();
    }

    /**
     * When the header is pulled to exactly -PULL_LIMIT, this resets the offset to 0 and reports
     * false for that call. Otherwise only a scroll of 0 counts as top.
     */
    public boolean isHeadAtTop() {
        if (headParent.getScrollY() == -ViewShelfHeadParent.PULL_LIMIT) {
            headParent.setOffset(0);
            return false;
        }
        return headParent.getScrollY() == 0;
    }

    /**
     * True for any upward scroll short of the full pull limit, so -PULL_LIMIT itself is not
     * "pulled down".
     */
    public boolean isHeadPulledDown() {
        int scrollY = headParent.getScrollY();
        return scrollY < 0 && scrollY != -ViewShelfHeadParent.PULL_LIMIT;
    }

    /**
     * If the open-book view never recorded its first point, it is released at once with no end
     * animation and no sync. Otherwise the shelf sync is sent only from onAnimationEnd, after the
     * view is released.
     */
    private void endBookAnimation(final boolean sendSyncMessage, final boolean selectedAll) {
        if (openBookView == null) {
            return;
        }
        if (!openBookView.isFirstPointSetted()) {
            releaseOpenBookView();
            return;
        }
        openBookView.endAnim(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                releaseOpenBookView();
                if (sendSyncMessage) {
                    com.torbedor.iReader.bookshelf.manager.ShelfSync.syncShelf(BookShelfFragment.this.getActivity(), selectedAll);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        }, folderItem);
    }

    /**
     * 展示排序弹窗
     */
    private void showSortMenu() {
        // The sort dialog is built once and reused until it is dismissed. Dismissing nulls it, so
        // the next call rebuilds it with the current night mode and sort mode.
        if (menuItems == null) {
            menuItems = IMenu.initBookShelSortfMenu();
        }
        if (alertDialog == null) {
            View mainView = View.inflate(getActivity(), R.layout.bookshelf_menu_sort, null);
            boolean nightModeEnable = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            if (nightModeEnable) {
                mainView.setBackgroundResource(R.drawable.pop_list_shadow_neight);
            } else {
                mainView.setBackgroundResource(R.drawable.pop_list_shadow);
            }
            BSCircleTagTextView sortByTime = (BSCircleTagTextView) mainView.findViewById(R.id.bookshelf_sort_by_time);
            BSCircleTagTextView sortByName = (BSCircleTagTextView) mainView.findViewById(R.id.bookshelf_sort_by_name);
            BSCircleTagTextView sortByFolder = (BSCircleTagTextView) mainView.findViewById(R.id.bookshelf_sort_by_folder);
            BSCircleTagTextView sortByLocal = (BSCircleTagTextView) mainView.findViewById(R.id.bookshelf_sort_by_local);
            // View tags are sort mode numbers: time 3, name 1, folder 2, local 4. setSortMode
            // compares these numbers with the stored mBookShelfSortMode.
            sortByTime.setTag(3);
            sortByName.setTag(1);
            sortByFolder.setTag(2);
            sortByLocal.setTag(4);
            int sortmode = ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode;
            int textColor = ThemeManager.getInstance().getColor(R.color.color_A6222222);
            textColor = Util.getNightColor(textColor);
            sortByTime.setTextColor(textColor);
            sortByName.setTextColor(textColor);
            sortByFolder.setTextColor(textColor);
            sortByLocal.setTextColor(textColor);
            sortByTime.setSortMode(sortmode);
            sortByName.setSortMode(sortmode);
            sortByFolder.setSortMode(sortmode);
            sortByLocal.setSortMode(sortmode);
            sortByTime.setOnClickListener(sortClickListener);
            sortByName.setOnClickListener(sortClickListener);
            sortByFolder.setOnClickListener(sortClickListener);
            sortByLocal.setOnClickListener(sortClickListener);
            // The width leaves a 20dp margin on each side. For example, a 1080px display at 3x
            // density gives 1080 - 60*2 = 960px.
            alertDialog = ZYDialog.newDialog(getActivity())
                    .setGravity(Gravity.CENTER)
                    .setWindowWidth(PluginRely.getDisplayWidth() - Util.dipToPixel(getResources(), 20) * 2)
                    .setRootView(mainView)
                    .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                        @Override
                        public boolean onKeyCallback(ZYDialog zydialog, int keyCode, KeyEvent keyEvent) {
                            // Action 1 is key-up, so a menu key press closes the dialog on release
                            // and consumes the event.
                            if (alertDialog != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU && 1 == keyEvent.getAction()) {
                                alertDialog.dismiss();
                                return true;
                            }
                            return false;
                        }
                    })
                    .create();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    alertDialog = null;
                }
            });
        }
        alertDialog.show();
    }

    /**
     * 处理排序事件
     */
    private void handleMenuItem(final MenuItem menuItem) {
        // While isRefreshing is true, further sort requests are dropped. This method only ever
        // sets the flag.
        if (isRefreshing) {
            return;
        }
        isRefreshing = true;

        progressDialog.showDialog(APP.getString(R.string.barcode_processing), false, null);
        ArrayMap<String, String> itemParams = new ArrayMap<>();
        switch (menuItem.mId) {
            case 1:
                itemParams.put("tg", "2");
                changeCursor(1);
                ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(1);
                break;
            case 2:
                itemParams.put("tg", "3");
                changeCursor(2);
                ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(2);
                break;
            case 3:
                itemParams.put("tg", "4");
                changeCursor(4);
                ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(4);
                break;
            case 4:
                itemParams.put("tg", "1");
                changeCursor(3);
                ConfigMgr.getInstance().getReadConfig().setBookShelfSortMode(3);
                break;
            default:
                break;
        }
        BEvent.event("mu04", itemParams);
    }

    @Override
    public boolean onMenuOpened() {
        if (bottomShelfFrame != null && bottomShelfFrame.isShown()) {
            return true;
        }
        if (folderLayout != null && folderLayout.isShown()) {
            return true;
        }
        if (bottomBar != null && bottomBar.isShown()) {
            return true;
        }
        if (guideHelper != null && guideHelper.isShowing()) {
            return true;
        }
        if (headParent.getScrollY() == -ViewShelfHeadParent.PULL_LIMIT) {
            headParent.setOffset(0);
        }
        return true;
    }

    @SuppressLint("RtlHardcoded")
    private void showAddMenu() {
        // A new helper is created on every call. The dialog is built only when none exists, and
        // dismissing it clears both fields.
        menuHelper = new BookShelfMenuHelper(getActivity());
        menuHelper.setIBottomClickListener(new shelflistener.BottomClickListener() {
            @Override
            public void onBottomClick(View v) {
                // Rapid repeated taps are ignored so one tap cannot launch the same entry twice.
                if (Util.inQuickClick()) {
                    return;
                }
                Runnable action = null;
                // Tag values 7 to 10 select the entry. Any other tag gives a null action, and the
                // menu is only dismissed.
                int type = (Integer) v.getTag();
                switch (type) {
                    case 9:
                        action = new Runnable() {
                            @Override
                            public void run() {
                                com.torbedor.iReader.Platform.Collection.behavior.BehaviorReporter.report("button", "", "本机导入", "add", "添加", "");

                                openLocalBookFragment();

                            }
                        };
                        break;
                    case 7:
                        action = new Runnable() {
                            @Override
                            public void run() {
                                BEvent.event("bkRec");
                                String url = URL.appendURLParam(URL.URL_ONLINE_SPECIAL_BOOK) + "&pk=bkRec";
                                com.torbedor.iReader.Entrance.EntranceRouter.openUrl(getActivity(), url, false);
                            }
                        };
                        break;
                    case 10:
                        action = new Runnable() {
                            @Override
                            public void run() {
                                com.torbedor.iReader.Platform.Collection.behavior.BehaviorReporter.report("button", "", "我的书籍", "add", "添加", "");

                                com.torbedor.iReader.Entrance.EntranceLauncher.openMyBooks(getActivity());
                            }
                        };
                        break;
                    case 8:
                        action = new Runnable() {
                            @Override
                            public void run() {
                                com.torbedor.iReader.Platform.Collection.behavior.BehaviorReporter.report("button", "", "WLAN传书", "add", "添加", "");

                                openWifiSend();
                            }
                        };
                        break;
                    default:
                        break;
                }
                dismissAddMenuAndRun(action);
            }
        });

        if (confirmDialog == null) {
            confirmDialog = ZYDialog.newDialog(getActivity())
                    .setTheme(R.style.search_Dialog)
                    .setWindowFormat(PixelFormat.TRANSLUCENT)
                    .setAnimationId(R.style.Animation_bookshelfAddAnim)
                    .setGravity(Gravity.TOP | Gravity.RIGHT)
                    .setTransparent(true)
                    .setDimAmount(0)
                    .setWindowWidth(LayoutParams.WRAP_CONTENT)
                    .setRootView(menuHelper.getRootView())
                    .setOffsetX(Util.dipToPixel2(getActivity(), 3))
                    .setOffsetY(Util.dipToPixel2(getActivity(), 6))
                    .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                        @Override
                        public boolean onKeyCallback(ZYDialog zydialog, int keyCode, KeyEvent keyEvent) {
                            if (confirmDialog != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU &&
                                    1 == keyEvent.getAction()) {
                                confirmDialog.dismiss();
                                return true;
                            }
                            return false;
                        }
                    })
                    .create();
            confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    menuHelper = null;
                    confirmDialog = null;
                }
            });
        }
        confirmDialog.show();
    }

    /**
     * The menu is dismissed before the action runs, which also nulls menuHelper and confirmDialog
     * through the dismiss listener.
     */
    private void dismissAddMenuAndRun(Runnable runnable) {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        if (runnable != null) {
            runnable.run();
        }
    }

    private void openLocalBookFragment() {
        LocalBookFragment fragment = new LocalBookFragment();
        getCoverFragmentManager().startFragment(fragment);
    }

    private void openWifiSend() {
        Intent intent = new Intent(getActivity(), WifiSendActivity.class);
        startActivity(intent);
        Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 输入框绑定相关事件
     */
    private void bindSearchListeners() {
        clearSearchView.setOnClickListener(toolbarClickListener);

        folderNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Losing focus while the drag layout is shown commits the folder rename and
                // refreshes the shelf. Focus changes always forward the focus state to the folder
                // layout.
                if (b == false && dragLayout != null && dragLayout.isShown()) {
                    UiUtil.hideVirtualKeyboard(getActivity(), folderNameEdit);
                    renameFolder();
                    refreshShelf();
                }
                if (folderLayout != null) {
                    folderLayout.setEditState(b);
                }
            }
        });

        //绑定输入框回车键事件
        folderNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Every editor action is consumed, but only GO, DONE and the plain Enter key
                // (IME_NULL) end editing.
                if (i == EditorInfo.IME_ACTION_GO || i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_NULL) {
                    refreshEditMode();
                }
                return true;
            }
        });
    }

    public void refreshShelfDecoration() {
        shelfGrid.refreshLayout();
        headParent.refreshHead();
        if (ThemeManager.getInstance().getBoolean(
                R.bool.has_shelf_decoration)) {
            // The decoration is added only when it is missing or detached, so repeated calls do
            // not stack copies.
            if (decorationView == null || decorationView.getParent() == null) {
                decorationView = new View(getContext());
                decorationView.setBackgroundDrawable(ThemeManager.getInstance()
                        .getDrawable(R.drawable.theme_shelf_header_decoration));
                LayoutParams params = new LayoutParams(ThemeManager.getInstance()
                        .getDimensionPixelSize(R.dimen.theme_shelf_decoration_width),
                        ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shelf_decoration_height));
                params.gravity = Gravity.LEFT;
                params.leftMargin = Util.dipToPixel(getResources(), 100);
                // With a transparent status bar, the decoration is pushed below it.
                if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                    params.topMargin = Util.getStatusBarHeight();
                }
                rootLayout.addView(decorationView, params);
                if (shelfGrid != null) {
                    // 装饰图随书架当前滚动距离上移
                    int firstVisibleTop = -(this.shelfGrid.getChildAt(0) == null ? 0 : this.shelfGrid.getChildAt(0).getTop());
                    // This is the shelf's scroll distance. For example, with the first child's top
                    // at -30, the first visible position at 2 and an ITEM_HEIGHT of 300 with no
                    // padding, the result is 30 + 600 = 630, so the view moves up 630px. Negative
                    // results are clamped to 0 so the decoration never moves down.
                    int scrollTransY = (firstVisibleTop + this.shelfGrid.getFirstVisiblePosition() * BookImageView.ITEM_HEIGHT) + this.shelfGrid.getScrollPaddingTop();
                    if (scrollTransY < 0) {
                        scrollTransY = 0;
                    }
                    decorationView.setTranslationY(-scrollTransY);
                }
            }
        } else {
            if (decorationView != null && decorationView.getParent() != null) {
                rootLayout.removeView(decorationView);
                decorationView = null;
            }
        }
    }


    private void onBookImageClick(int action, BookImageView tappedView) {
        // Taps are handled only while the shared selection is in Edit_Normal mode. Items of kind
        // 13 are ignored.
        if (ShelfSelection.getInstance().getMode() != ShelfMode.Edit_Normal) {
            return;
        }
        com.torbedor.iReader.bookshelf.item.BookItem2 mBookItem = tappedView.getItem(0);
        if (mBookItem != null && mBookItem.kind != 13) {
            if (tappedView.isFolder) {
                if (Util.inQuickClick()) {
                    return;
                }
                onBookClicked(tappedView);
            } else {
                if (tappedView.isFolder) {
                    selectFolder();
                } else {
                    BookImageView.ImageStatus curStatus = tappedView.getImageStatus();
                    if (curStatus == BookImageView.ImageStatus.Selected) {
                        ArrayMap<String, String> mapBookCancel = new ArrayMap<>();
                        // Books with sourceType 1 are reported by onlineId and all others by
                        // bookId.
                        if (mBookItem.sourceType == 1) {
                            mapBookCancel.put("bid", String.valueOf(mBookItem.onlineId));
                        } else {
                            mapBookCancel.put("bid", String.valueOf(mBookItem.bookId));
                        }
                        // 0- 取消选中
                        mapBookCancel.put("tg", String.valueOf(0));
                        BEvent.event("mu020101", mapBookCancel);

                        // Tapping a selected book deselects it (tg 0), and tapping an unselected
                        // book in edit state selects it (tg 1). Other image states change nothing.
                        tappedView.setmImageStatus(BookImageView.ImageStatus.Edit);
                        tappedView.animate(0f, 1f, 0f, 1f, 255f, 255f, null);
                        addShelfItem(tappedView.getItem(0));
                    } else if (curStatus == BookImageView.ImageStatus.Edit) {
                        // 原来未选中的设置选中状态
                        ArrayMap<String, String> mapBook = new ArrayMap<>();
                        if (mBookItem.sourceType == 1) {
                            mapBook.put("bid", String.valueOf(mBookItem.onlineId));
                        } else {
                            mapBook.put("bid", String.valueOf(mBookItem.bookId));
                        }
                        // 1 - 选中
                        mapBook.put("tg", String.valueOf(1));
                        BEvent.event("mu020101", mapBook);

                        tappedView.setmImageStatus(BookImageView.ImageStatus.Selected);
                        tappedView.animate(0f, 1f, 0f, 1f, 255f, 255f, null);
                        selectItem(tappedView.getItem(0));
                    }
                }
                reportBannerClick();

                // On ACTION_UP the grid's own view at that position gets its edit icon synced with
                // the tapped view's new state. On ACTION_DOWN only the select-all state is
                // updated.
                if (action == MotionEvent.ACTION_UP) {
                    BookImageView bookImageView = shelfGrid.getItemView(tappedView.getPosition());
                    if (bookImageView != null) {
                        if (tappedView.getImageStatus() == BookImageView.ImageStatus.Edit) {
                            bookImageView.showEditIcon();
                        } else {
                            bookImageView.hideEditIcon();
                        }
                        bookImageView.invalidate();
                    }
                    updateSelectAllButton();
                }
                if (action == MotionEvent.ACTION_DOWN) {
                    updateSelectAllState();
                }
            }
        }
    }

    /**
     * 刷新书架数据
     */
    public void refreshShelf() {
        refreshShelfData(false);
    }

    /**
     * 刷新书架数据
     */
    public void refreshShelfData(final boolean isReloadFolder) {
        // Any Throwable from the refresh is logged and swallowed, so a failed refresh leaves the
        // shelf as it was without crashing the caller.
        try {
            updateSelectAllState();
            refreshAdapter(isReloadFolder);
        } catch (Throwable e) {
            e.printStackTrace();
            LOG.I("LOG", " book shelf changeCursor Exception");
        }
    }

    /**
     * 重新加载书架
     */
    private void reloadShelf() {
        refreshAdapter(false);
    }

}
