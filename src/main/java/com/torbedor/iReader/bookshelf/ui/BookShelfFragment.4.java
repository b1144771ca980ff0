package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookItemState;
import com.torbedor.iReader.bookshelf.item.ShelfBookItem;
import com.torbedor.iReader.bookshelf.item.ShelfFolderItem;
import com.torbedor.iReader.bookshelf.manager.BookShelfManager;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindow;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.WindowControl;
import java.util.ArrayList;

import shelfanim.AnimationHelper;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements shelfview.BookShelfView {

    public static boolean sEnabled = true;

    /**
     * Computed once when the class loads, so the app context must already be available by then.
     */
    private static final int paddingTiny = Util.dipToPixel2(APP.getAppContext(), 5);
    private static final int PADDING_LARGE = Util.dipToPixel2(APP.getAppContext(), 10);

    private static final Object lock = new Object();

    public enum ShelfMode {
        Normal,
        Edit_Normal,
        Eidt_Drag
    }

    private TextView editHintText;
    private TextView cancelText;
    private BookImageView editingBookView;

    private LinearLayout editBarLayout, dragLayout;
    private LinearLayout folderContentLayout, editLayout;
    private BookShelfFrameLayout bottomShelfFrame, folderLayout;
    private BookCityWindow bookCityWindow;

    private long animDuration = 250L;
    private long shortAnimDuration = 150L;

    private int editBarHeight;
    private boolean inDrag;

    public ShelfMode shelfMode = ShelfMode.Normal;
    private boolean allSelected = false;

    private ArrayList<MenuItem> menuItems = null;

    private BottomRelativeLayout bottomBar;

    protected WindowControl windowControl;

    private TitleBar titleBar;
    private View clearSearchView;
    private View cloudSlideBar, dimBg;
    private ViewGridBookShelf shelfGrid;
    private FolderViewPager folderPager;
    FolderPagerAdapter folderAdapter;

    private int pageIndex = 0;

    private shelflistener.ShelfListener dragListener;
    protected ZYDialog confirmDialog, alertDialog;
    private boolean dragging, folderDirty, isBusy;

    private RelativeLayout searchLayout;
    private View decorationView;

    private shelfadapter.BookAdapterHolder bookAdapterHolder;
    private ShelfAdapter shelfAdapter;

    private EditText folderNameEdit;
    private TextView folderNameText, deleteText;
    private ImageView blurImageView;
    private ShelfFolderItem folderItem;
    private shelflistener.FolderContainerProvider containerProvider;
    private View blankView, dimView;

    private shelflistener.FolderNotifyListener folderNameListener = new shelflistener.FolderNotifyListener() {
        @Override
        public void onNotify(String className) {
            refreshFolder(className);
        }
    };

    private ShelfBookListView.OnSelectListener adapterCallback = new ShelfBookListView.OnSelectListener() {
        @Override
        public void onSelectChanged(int index, boolean selected) {
            onFolderSelectChanged(index, selected);
        }
    };

    interface ShelfCallback {
        void onStart();

        void onComplete();
    }

    /**
     * 选中的书籍类别一致时返回该类别，否则返回 null
     */
    private String getCommonBookType() {
        String type = null;
        for (ShelfBookItem item : ShelfSelection.getInstance().getSelectedBooks().values()) {
            // The first selected item sets the reference type, and every later item is compared
            // against it.
            if (type == null) {
                type = item.className;
            } else if (DBAdapter.isFolderTypeBookShelf(type)) {
                if (!DBAdapter.isFolderTypeBookShelf(item.className)) {
                    return null;
                }
            } else if (DBAdapter.isFolderTypeBookShelf(item.className)) {
                return null;
            } else if (!type.equals(item.className)) {
                return null;
            }
        }
        return type;
    }

    /**
     * 显示书架文件夹面板
     */
    private void showShelfFolderPanel(final boolean silent, final int type) {
        ensureBlurView();
        isBusy = false;
        bottomShelfFrame.setVisibility(View.VISIBLE);
        dimView.setVisibility(View.VISIBLE);
        captureBlurBackground();
        toggleBlurView(true);
        AnimationHelper.alpha(dimView, 0.0f, 1.0f, animDuration, false, null);
        AnimationHelper.alpha(blurImageView, 0.0f, 1.0f, animDuration, false, null);
        AnimationHelper.translate(searchLayout, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0, animDuration, new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The current book is bound when the slide starts, so the panel has
                        // content while it moves up from one full height below.
                        bindShelfFolder(ShelfSelection.getInstance().getCurrentBook());
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Only a non-silent open of type 0 notifies onShelfPanelOpened.
                        if (type == 0 && !silent) {
                            // The open is completed only if no close animation has set dragging
                            // and isBusy has not been set since this open reset it. This way a
                            // quick close does not trigger onShelfPanelOpened.
                            if (dragging || isBusy) {
                                return;
                            }
                            onShelfPanelOpened(getActivity());
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
    }

    @SuppressLint("InflateParams")
    private void createFolderView() {
        ensureBlurView();
        // Nothing is built while the fragment has no activity.
        if (getActivity() != null) {
            // The provider's container is preferred, and the window's decor view is the fallback.
            ViewGroup decView = containerProvider == null ? null : containerProvider.getContainer();
            if (decView == null) {
                decView = (ViewGroup) getActivity().getWindow().getDecorView();
            }
            LayoutInflater inflater = LayoutInflater.from(APP.getAppContext());
            // Inflated with no parent, so the root's XML layout params are not applied. The inner
            // content's params come from updateFolderLayoutParams.
            folderLayout = (BookShelfFrameLayout) inflater.inflate(R.layout.bookshelf_folder_layout, null);
            folderLayout.setClipToPadding(false);

            editHintText = (TextView) folderLayout.findViewById(R.id.tv_folder_select_all);
            editHintText.setOnClickListener(toolbarClickListener);
            editHintText.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.white_selector)));

            folderNameText = (TextView) folderLayout.findViewById(R.id.tv_folder_name);
            folderNameText.setOnClickListener(toolbarClickListener);
            folderNameEdit = (EditText) folderLayout.findViewById(R.id.etv_folder_name);
            folderNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            dragLayout = (LinearLayout) folderLayout.findViewById(R.id.ll_folder_name);
            clearSearchView = folderLayout.findViewById(R.id.iv_folder_name);
            folderLayout.setmIClickShadowAreaListener(overlayClickListener);
            cancelText = (TextView) folderLayout.findViewById(R.id.title_selected_books);
            cancelText.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, editBarHeight));
            if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                // With a transparent status bar, the status bar height is added as top padding so
                // the text sits below it.
                cancelText.setPadding(cancelText.getPaddingLeft(), Util.getStatusBarHeight(), cancelText.getPaddingRight(), cancelText.getPaddingBottom());
            }
            folderContentLayout = (LinearLayout) folderLayout.findViewById(R.id.bookshelf_folder_ll);
            updateFolderLayoutParams();
            // The layout is attached before the current book is added to it.
            decView.addView(folderLayout);
            addShelfItem(ShelfSelection.getInstance().getCurrentBook());
        }

    }

    private void updateFolderLayoutParams() {
        if (folderContentLayout != null) {
            FrameLayout.LayoutParams innerLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

            // The content is anchored to the bottom. The top margin of 60dp in multi-window and
            // 120dp otherwise limits how tall it can grow.
            int padding = APP.isInMultiWindowMode ? 60 : 120;
            innerLp.topMargin = Util.dipToPixel(APP.getAppContext(), padding);
            folderContentLayout.setLayoutParams(innerLp);
        }
    }

    private void openFolderView() {
        folderLayout.setVisibility(View.VISIBLE);
        blankView.setVisibility(View.VISIBLE);
        captureBlurBackground();
        toggleBlurView(true);
        AnimationHelper.alpha(blankView, 0.0f, 1.0f, animDuration, false, null);
        AnimationHelper.alpha(blurImageView, 0.0f, 1.0f, animDuration, false, null);
        AnimationHelper.translate(folderContentLayout, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0, animDuration, new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        updateSelectAllButton();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Folder pages are looked up by a view id equal to the pager's current
                        // position, so each page must carry its position as its id. If none is
                        // found, no listeners are attached.
                        ViewGridFolder folderGrid = (ViewGridFolder) folderPager.findViewById(folderPager.getCurrentItem());
                        if (folderGrid != null) {
                            folderGrid.setBookShelfFragment(BookShelfFragment.this);
                            folderGrid.setiNotifyListener(folderNameListener);
                            folderGrid.setIDismissFolderLitener(dragDropListener);
                            folderGrid.setmILongClickListener(longPressListener);
                            folderGrid.setOnBookItemClickListener(itemClickListener);
                            // Tap-to-select is on only in Edit_Normal, not in Eidt_Drag.
                            folderGrid.setEditMode(ShelfSelection.getInstance().getShelfMode() == ShelfMode.Edit_Normal);

                            // The page adapter must be a ShelfBookListView. Selection changes then
                            // reach onFolderSelectChanged.
                            ShelfBookListView adapter = (ShelfBookListView) folderGrid.getAdapter();
                            adapter.setOnSelectListener(adapterCallback);

                        }
                    }
                });
        updateSelectAllButton();
    }

    private void startFolderNameEdit() {
        // No renaming while a folder popup is showing.
        if (isFolderPopupShown()) {
            return;
        }
        String s = folderNameText.getText().toString();
        folderNameEdit.setText(s);
        editHintText.setVisibility(View.GONE);
        folderNameText.setVisibility(View.INVISIBLE);
        dragLayout.setVisibility(View.VISIBLE);

        AnimationHelper.scale(dragLayout, 0.0f, 1.0f, 1.0f, 1.0f, 200, true, new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Focus is requested only after the scale-in ends, once the input has reached full
                // size.
                folderNameEdit.post(new Runnable() {

                    @Override
                    public void run() {
                        // While renaming, taps on the folder content go to the toolbar listener.
                        // endFolderNameEdit removes this listener again.
                        folderContentLayout.setOnClickListener(toolbarClickListener);
                        folderNameEdit.setFocusableInTouchMode(true);
                        folderNameEdit.requestFocus();
                        //限制字数
                        String inputName = folderNameEdit.getText() == null ? "" : folderNameEdit.getText().toString();
                        // A name longer than 10 characters is cut before the length limit is
                        // applied. A 12-character name keeps its first 10.
                        if (inputName.length() > 10) {
                            folderNameEdit.setText(inputName.substring(0, 10));
                        }
                        // A failure while limiting or selecting is only logged. The highlight
                        // colour and the keyboard request still run.
                        try {
                            Util.limitInputLength(folderNameEdit, 10);
                            // The cursor moves to the end first, and then the whole name is
                            // selected so typing replaces it.
                            folderNameEdit.setSelection(folderNameEdit.getText().length());
                            folderNameEdit.selectAll();

                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                        folderNameEdit.setHighlightColor(ThemeManager.getInstance().getColor(R.color.theme_red_font_color));
                        // The keyboard request is posted once more so it follows the focus change.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                UiUtil.requestVirtualKeyboard(getActivity(), folderNameEdit);
                            }
                        });
                    }
                });
            }
        });
    }

    private void hideBottomBar(final ShelfCallback callback, final boolean cancel) {
        if (bottomBar == null || !bottomBar.isShown()) {
            refreshShelf();
            return;
        }
        // folderDirty stays true while the bottom bar slides out. A second hide in that window
        // returns at once, so exitEditMode and its callback run only once. The same flag also
        // gates hideTopBar.
        if (folderDirty) {
            return;
        }
        AnimationHelper.translate(bottomBar, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1, shortAnimDuration, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        folderDirty = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        folderDirty = false;
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            public void run() {
                                // Posted so the work runs after the animation callback has
                                // returned. Cancel only hides the bar so it can slide back in.
                                // Otherwise edit mode is left and the callback goes to
                                // exitEditMode.
                                if (cancel) {
                                    bottomBar.setVisibility(View.INVISIBLE);
                                } else {
                                    exitEditMode(callback);
                                }
                            }
                        });
                    }
                });
    }

    private void hideBottomViews(final ShelfCallback callback, final boolean cancel) {
        hideTopBar(callback, cancel);
        hideBottomBar(callback, cancel);
    }

    private void hideTopBar(final ShelfCallback callback, final boolean cancel) {
        // The callback is not used in this method. Only hideBottomBar passes it on.
        if (editBarLayout == null || !editBarLayout.isShown()) {
            refreshShelf();
            return;
        }
        if (folderDirty) {
            return;
        }
        AnimationHelper.translate(editBarLayout, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1, shortAnimDuration, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            public void run() {
                                if (cancel) {
                                    editBarLayout.setVisibility(View.INVISIBLE);
                                } else {
                                    // The non-cancel path recycles the top bar and drops
                                    // editBarLayout, menuItems and titleBar, so a later edit
                                    // session has to rebuild them. The null check at the top of
                                    // this method then treats the bar as hidden.
                                    BookSHUtil.recycleView(editBarLayout);
                                    menuItems = null;
                                    editBarLayout = null;
                                    titleBar = null;
                                }
                            }
                        });
                    }
                });
        // This runs as soon as the slide-out starts, not when it ends, and it is skipped when the
        // bar was already hidden.
        if (decorationView != null) {
            decorationView.setVisibility(View.VISIBLE);
        }
    }

    private void hideFolderPanel(final boolean cancel, final ShelfCallback callback) {
        // When the panel is not shown, this returns without calling the callback.
        if (bottomShelfFrame == null || !bottomShelfFrame.isShown()) {
            return;
        }
        dimView.setVisibility(View.INVISIBLE);
        AnimationHelper.alpha(dimView, 1.0f, 0.0f, animDuration, false, null);
        AnimationHelper.translate(searchLayout, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1, animDuration, new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // dragging stays true for the whole close, which blocks the completion
                        // step of an open that is still animating.
                        dragging = true;
                        toggleBlurView(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        dragging = false;
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                bottomShelfFrame.setVisibility(View.INVISIBLE);
                                BookSHUtil.recycleView(bottomShelfFrame);
                                // The callback runs only after the frame has been hidden and
                                // recycled.
                                if (callback != null)
                                    callback.onComplete();
                            }
                        });
                    }
                });
    }

    private void recycleSideBar() {
        if (editLayout != null) {
            BookSHUtil.recycleView(editLayout);
            editLayout = null;
        }
    }

    private void recycleFolderLayout() {
        // Setting the field to null after recycling makes repeated calls no-ops.
        if (folderLayout != null) {
            BookSHUtil.recycleView(folderLayout);
            folderLayout = null;
        }
    }

    private void dragBookToFolder(ShelfBookItem dragItem, BookDragView dragView) {
        finishBookDrag(dragItem, dragView, true);
    }

    /**
     * 关闭文件夹：结束重命名，执行关闭动画，动画结束后删除空文件夹并刷新书架
     */
    private void finishBookDrag(final ShelfBookItem dragItem, final BookDragView dragView, final boolean fromAnim) {
        // This does nothing unless the folder is visible, so createFloatView can call it when no
        // folder is open.
        if (folderLayout == null || folderLayout.getVisibility() != View.VISIBLE) {
            return;
        }

        endFolderNameEdit();
        blankView.setVisibility(View.INVISIBLE);
        // dragItem and dragView may be null here, as they are when called from createFloatView.
        moveBookToFolder(dragItem, dragView);

        AnimationHelper.alpha(blankView, 1.0f, 0.0f, animDuration, false, null);
        AnimationHelper.translate(folderContentLayout, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
                0, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1, animDuration, new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        inDrag = true;
                        // Hands the fragment's current mode back to the shared selection as the
                        // folder starts to close.
                        ShelfSelection.getInstance().setShelfMode(shelfMode);
                        toggleBlurView(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        folderLayout.setVisibility(View.INVISIBLE);
                        inDrag = false;

                        // A null dragItem skips the empty-folder delete and its shelf event.
                        deleteEmptyFolder(dragItem);
                        reloadShelf();

                        // dragBookToFolder always passes true, so after closing, the folder layout
                        // is recycled and set to null. createFolderView has to build it again
                        // before the next open.
                        if (fromAnim) {
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    recycleFolderLayout();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * 结束重命名
     */
    private void endFolderNameEdit() {
        // Only acts while the rename input is visible, so repeated calls are no-ops.
        if (dragLayout == null || dragLayout.getVisibility() != View.VISIBLE) {
            return;
        }
        folderContentLayout.setOnClickListener(null);
        folderNameEdit.removeTextChangedListener(searchTextWatcher);
        folderNameText.setVisibility(View.VISIBLE);
        dragLayout.setVisibility(View.INVISIBLE);

        AnimationHelper.scale(dragLayout, 1.0f, 0.0f, 1.0f, 1.0f, 200, false, new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The keyboard is hidden only after the input has shrunk away.
                folderNameEdit.post(new Runnable() {

                    @Override
                    public void run() {
                        UiUtil.hideVirtualKeyboard(getActivity(), folderNameEdit);

                    }
                });
            }
        });
    }

    public void switchShelfMode(ShelfMode mode, BookImageView view, ShelfCallback callback) {
        Util.resetLastClickTime();
        if (mode == ShelfMode.Normal) {
            createFloatView(callback);
        } else if (mode == ShelfMode.Eidt_Drag) {
            if (shelfMode == ShelfMode.Edit_Normal) {
                enterDragMode();
            } else if (shelfMode == ShelfMode.Normal) {
                startDragEdit(view);
            }
            refreshSelection();
        } else if (mode == ShelfMode.Edit_Normal) {
            startEditMode(view);
            if (bookAdapterHolder != null && shelfAdapter != null) {
                shelfAdapter.notifyDataSetChanged();
            }
            refreshSelection();
        }
        Util.resetLastClickTime();
    }

    private void enterDragMode() {
        applyShelfMode(ShelfMode.Eidt_Drag);
    }

    private void createFloatView(ShelfCallback callback) {
        // Passing cancel as true closes the folder panel. The callback runs only if the panel was
        // shown.
        hideFolderPanel(true, callback);
        dragBookToFolder((ShelfBookItem) null, (BookDragView) null);
        refreshShelf();
        // When the shelf has no books, both edit bars are also taken down for good.
        if (BookShelfManager.getInstance().getCount() == 0) {
            hideBottomViews(null, false);
        }
    }

    private void startDragEdit(BookImageView bookItem) {
        if (bookItem == null) {
            return;
        }
        applyShelfMode(ShelfMode.Eidt_Drag);
        removeBookImage(bookItem);
        enterEditMode();
    }

    private void startEditMode(BookImageView bookItem) {
        if (shelfMode == ShelfMode.Normal) {
            // From Normal a null view aborts before the grid enters edit mode. Leaving Eidt_Drag
            // does not need a view.
            if (bookItem == null) {
                return;
            }
            applyShelfMode(ShelfMode.Edit_Normal);
            removeBookImage(bookItem);
            enterEditMode();
        } else if (shelfMode == ShelfMode.Eidt_Drag) {
            applyShelfMode(ShelfMode.Edit_Normal);
        }
        shelfGrid.setEditMode(true);
        if (folderPager != null && folderPager.getVisibility() == View.VISIBLE) {
            // The open folder page, found by its position id, is put into edit mode as well.
            if (folderPager.findViewById(folderPager.getCurrentItem()) != null)
                ((ViewGridFolder) folderPager.findViewById(folderPager.getCurrentItem())).setEditMode(true);
        }
    }

    private void updateSelectAllButton() {
        if (editHintText == null) {
            return;
        }
        if (shelfMode != ShelfMode.Edit_Normal && shelfMode != ShelfMode.Eidt_Drag) {
            editHintText.setVisibility(View.GONE);
        } else {
            editHintText.setVisibility(View.VISIBLE);
            ShelfBookListView adapter = getCurrentFolderAdapter();
            // Without a folder adapter the button stays visible with its previous text.
            if (adapter == null) {
                return;
            }
            if (adapter.isAllSelected()) {
                editHintText.setText(R.string.public_cancel_select_all);
            } else {
                editHintText.setText(R.string.public_select_all);
            }
        }
    }

    private void refreshOpenFolder() {
        ViewGridFolder folder = getCurrentFolder();
        if (folder == null) {
            return;
        }
        if (folder == null || !folder.isShown()) {
            return;
        }
        updateSelectAllButton();
        refreshFolder(folder.getClassName());
    }

    private void refreshBookState(String filePath, boolean shouldShowAlive) {
        if (filePath == null || filePath.equals(""))
            return;
        if (shelfGrid != null && shelfGrid.isShown()) {
            int from = shelfGrid.getFirstVisiblePosition();
            int to = shelfGrid.getLastVisiblePosition();
            // Child indexes are relative to the first visible position, and the loop is inclusive.
            // For example, with positions 12 to 20 visible, children 0 to 8 are checked, which is
            // nine views.
            int count = to - from;
            for (int i = 0; i <= count; i++) {
                BookImageView bookImageView = (BookImageView) shelfGrid.getChildAt(i);
                // Only the first view that holds the file is refreshed.
                if (refreshBookInView(bookImageView, filePath, shouldShowAlive))
                    break;
            }
        }
        if (folderLayout != null && folderLayout.isShown()) {
            ViewGridFolder folder = getCurrentFolder();
            if (folder != null) {
                int from = folder.getFirstVisiblePosition();
                int to = folder.getLastVisiblePosition();
                int count = to - from;
                for (int i = 0; i <= count; i++) {
                    BookImageView bookImageView = (BookImageView) folder.getChildAt(i);
                    if (refreshBookInView(bookImageView, filePath, shouldShowAlive))
                        break;
                }
            }
        }
    }

    private boolean refreshBookInView(BookImageView bookImageView, String filePath, boolean shouldShowAlive) {
        if (bookImageView != null) {
            if (!bookImageView.isFolder)
                return refreshBookAt(bookImageView, filePath, shouldShowAlive, 0);

            // 文件夹封面最多显示 4 本书
            int childCount = (bookImageView.getBookCount() > 4) ? 4 : bookImageView.getBookCount();
            for (int i = 0; i < childCount; i++) {
                if (refreshBookAt(bookImageView, filePath, shouldShowAlive, i)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean refreshBookAt(BookImageView bookImageView, String filePath, boolean shouldShowAlive, int childIdx) {
        ShelfBookItem item = bookImageView.getBook(childIdx);
        if (item == null || TextUtils.isEmpty(item.filePath)) {
            return false;
        }
        if (item.filePath.equals(filePath)) {
            // Status and progress are re-read from the database into the item's existing state
            // object.
            BookItemState state = DBAdapter.getInstance().initState(item.filePath);
            item.state.status = state.status;
            item.state.progress = state.progress;
            BookItemView itemView = bookImageView.getBookView(childIdx);
            if (itemView == null) {
                itemView = bookImageView.getBookView(10);
            }
            // The state is updated and a redraw is scheduled even when no item view exists. Only
            // the updated mark needs a view.
            if (itemView != null && shouldShowAlive) {
                itemView.setUpdated(true);
            }
            // postInvalidate can be called from any thread and schedules the redraw instead of
            // drawing now.
            bookImageView.postInvalidate();
            return true;
        }
        return false;
    }

    /**
     * 弹出层是否显示
     */
    public boolean isAnyPopupShown() {
        if (shelfGrid != null && shelfGrid.popupView != null && shelfGrid.popupView.isShown()) {
            return true;
        }
        ViewGridFolder folder = getCurrentFolder();
        if (folder != null && folder.popupView != null && folder.popupView.isShown()) {
            return true;
        }
        return false;
    }

    /**
     * 文件夹弹出层是否显示
     */
    public boolean isFolderPopupShown() {
        ViewGridFolder folder = getCurrentFolder();
        if (folder != null && folder.popupView != null && folder.popupView.isShown()) {
            return true;
        }
        return false;
    }

    /**
     * 文件夹是否显示
     */
    public boolean isFolderShown() {
        return folderLayout != null && folderLayout.isShown();
    }

    /**
     * 重命名输入框是否显示
     */
    public boolean isDragLayoutShown() {
        return dragLayout != null && dragLayout.getVisibility() == View.VISIBLE;
    }

    private void applyShelfMode(ShelfMode mode) {
        shelfMode = mode;
        ShelfSelection.getInstance().setShelfMode(shelfMode);
    }

    public void setShelfListener(shelflistener.ShelfListener dragListener) {
        this.dragListener = dragListener;
    }

    private void deleteEmptyFolder(ShelfBookItem dragFolder) {
        if (dragFolder != null) {
            DBAdapter.getInstance().deleteFolderIfIsEmpty(dragFolder.className);
            refreshShelf();
            final ViewTreeObserver observer = shelfGrid.getViewTreeObserver();
            // The listener removes itself on its first pre-draw. It therefore runs once, after the
            // refreshed grid has been laid out, clears pendingRefresh and sends the shelf event.
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    shelfGrid.pendingRefresh = false;
                    if (dragListener != null) {
                        dragListener.onShelfEvent(2);
                    }

                    // Returning true lets that frame draw.
                    return true;
                }
            });
        }
    }
}
