package com.torbedor.iReader.bookshelf.ui;
import android.database.Cursor;
import android.graphics.Point;
import android.support.v4.util.ArrayMap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import anim.AnimationHelper;
import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventTracker;
import com.torbedor.iReader.adThird.GDTActionHelper;
import com.torbedor.iReader.adThird.TDHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.item.ShelfAnimTarget;
import com.torbedor.iReader.bookshelf.manager.BookShelfManager;
import com.torbedor.iReader.bookshelf.manager.ShelfDataManager;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TextMenu;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.WindowControl;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import shelfview.BookShelfView;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements BookShelfView {

    /**
     * Computed once when the class loads, from the application context.
     */
    private static final int PADDING_LARGE = Util.dipToPixel2(APP.getAppContext(), 10);
    private static final int paddingTiny = Util.dipToPixel2(APP.getAppContext(), 5);
    private FrameLayout rootLayout;
    private ViewGridBookShelf shelfGrid;
    private ShelfAdapter shelfAdapter;
    private BottomRelativeLayout bottomBar;
    private ProgressDialogHelper progressDialog;
    private TitleBar titleBar;
    private ZYToolbar toolbar;
    /**
     * Static, so the value is shared by every instance of this fragment.
     */
    public static boolean sEnabled = true;
    public ShelfMode shelfMode = ShelfMode.Normal;
    private LinearLayout editBarLayout;
    private long shortAnimDuration = 150;
    private ShelfDataManager editManager;
    private LinearLayout editLayout;
    private ViewShelfHeadParent headParent;
    private int headerOffset;
    private int footerOffset;
    private int editBarHeight;
    private View cloudSlideBar;
    protected ZYDialog confirmDialog;
    private boolean inDrag = false;
    private ShelfAnimTarget folderItem;
    private boolean dragging = false;
    private View decorationView;
    private TextView deleteText;
    private boolean busy = false;
    private boolean allSelected = false;
    public enum ShelfMode {
        Normal, Edit_Normal, // 编辑状态
        Eidt_Drag
    }
    private String currentBookId;
    private boolean isRefreshing = false;

    private Point dragPoint;
    protected ZYDialog alertDialog;
    private BookItem2 selectedItem = null;
    private int selectedCount = 0;
    FolderPagerAdapter folderAdapter;
    protected WindowControl windowControl;
    private View cloudRootFragment;
    private static final Object lock = new Object();

    interface ShelfCallback {
        void onCancel3();
        void onCancel2();
    }

    /**
     * restart refreshes the data on the calling thread before notifying. Otherwise changed data is
     * reloaded on a worker thread, and the adapter is notified back through the handler. Unchanged
     * data only notifies.
     */
    private void refreshAdapter(boolean restart) {
        if (shelfGrid == null) return;
        if (restart) {
            BookShelfManager.getInstance().refreshData();
            shelfAdapter.notifyDataSetChanged();

        } else {
            if (BookShelfManager.getInstance().isDataChanged()) {
                // 在后台线程刷新数据，完成后回到主线程刷新列表
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        BookShelfManager.getInstance().refreshData();
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                shelfAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }.start();
            } else {
                if (shelfAdapter != null) {
                    shelfAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The select-all title is updated before the sort starts. The sort runs on its own thread, so
     * this catch covers only starting it, not its failures.
     */
    private void changeCursor(int type) {
        try {
            updateSelectAllState();
            sortShelfItems(type);

        } catch (Exception e) {
            e.printStackTrace();
            LOG.I("LOG", " book shelf changeCursor Exception");
        }
    }

    /**
     * Sorts on a new thread, then reloads the shelf on the UI thread. The type values are 1 for
     * name pinyin, 2 for category, 3 for last read and 4 for loose books first. Any other value
     * leaves sql empty.
     */
    private void sortShelfItems(final int type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //1.排序书籍
                //2.排序文件夹
                //3.对于分文件夹 则遍历文件夹下的所有书籍 按照当前排序规则排好
                String sql = "";
                // Order values start at 1000000 so they stay above the ordinary item counts the
                // shelf holds.
                int order = 1000000;// 要比常规数量多很多
                switch (type) {
                    case 1://	书名排序（拼音）
                        // Books sort by booklist.ext_txt3 and folders by shelfitem.item_ext_txt1,
                        // merged into one sortpinyin column.
                        sql = " select shelfItemId , shelfItemType , shelfItemClass , id , name ,  case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin  from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id order by  sortpinyin ";
                        break;
                    case 2://	分类排序
                        // shelfItemType desc puts folders (type 2) before single books (type 1),
                        // each group ordered by pinyin.
                        sql = " select shelfItemId , shelfItemType , shelfItemClass , id , name ,  case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin  from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id order by shelfItemType desc  ,  sortpinyin ";
                        break;
                    case 3://	最近阅读排序
                        // A folder has no read time of its own, so it takes the latest
                        // readlasttime among the books in its class. Ties fall back to pinyin
                        // order.
                        sql = " select shelfItemId , shelfItemType , shelfItemClass , id ,  case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin , case when shelfItemType = 1 then  b.readlasttime else ( select readlasttime from booklist where class = shelfItemClass order by readlasttime desc  limit 1 offset 0 ) end as time  from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id order by  time desc , sortpinyin";
                        break;
                    case 4:
                        // Sort type 4 first numbers the loose books with bookid 0 from 1000000
                        // upward; the returned index is where the main query continues. For
                        // example, three such books get 1000000 to 1000002 and the rest start at
                        // 1000003. The main query excludes bookid 0 books, so no row is numbered
                        // twice.
                        order = updateFolderlessOrder();
                        sql = " select shelfItemId , shelfItemType , shelfItemClass , id , name ,  case when shelfItemType = 1 then  b.ext_txt3 else a.item_ext_txt1 end as sortpinyin  from  (select * from shelfitem where shelfItemType == 1 or shelfItemType == 2 )  a  left join booklist b  on shelfItemId == id where  case when shelfItemType = 1 then bookid != 0 else shelfItemType == 2 end  order by  sortpinyin ";
                        break;
                    default:
                        break;
                }

                //1.排序书籍和文件夹
                synchronized (DBAdapter.getInstance()) {
                    DBAdapter.getInstance().beginTransaction();
                    // All shelf orders are rewritten inside one transaction while holding the
                    // DBAdapter instance lock, so other code synchronized on that instance never
                    // sees a half-sorted shelf.
                    updateShelfOrder(sql, order);
                    sortFolderBooks(type);
                    DBAdapter.getInstance().setTransactionSuccessful();
                    DBAdapter.getInstance().endTransaction();
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadShelf();
                        progressDialog.dismissDialog();
                        shelfGrid.smoothScrollToPosition(0);
                        isRefreshing = false;
                    }
                });
            }
        }).start();
    }

    /**
     * Gives each row of the query the next order value: books by id, folders by class name. The
     * counter advances once per row, so the Nth row gets order + N - 1.
     */
    private void updateShelfOrder(String sql, int order) {
        Cursor c = DBAdapter.getInstance().execRawQuery(sql);
        int shelfItemId_index = -1;
        int shelfItemType_index = -1;
        int shelfItemClass_index = -1;
        if (c != null && c.getCount() > 0) {
            while (c.moveToNext()) {
                // Column indexes are resolved once, on the first row, and reused for every later
                // row.
                if (shelfItemId_index == -1) {
                    shelfItemId_index = c.getColumnIndex("shelfItemId");
                }
                if (shelfItemType_index == -1) {
                    shelfItemType_index = c.getColumnIndex("shelfItemType");
                }
                if (shelfItemClass_index == -1) {
                    shelfItemClass_index = c.getColumnIndex("shelfItemClass");
                }
                int shelfItemId = c.getInt(shelfItemId_index);
                int shelfItemType = c.getInt(shelfItemType_index);
                String shelfItemClass = c.getString(shelfItemClass_index);
                if (shelfItemType == 1) {
                    DBAdapter.getInstance().updateShelfOrderById(shelfItemId, order);
                } else if (shelfItemType == 2) {
                    DBAdapter.getInstance().updateShelfOrderByClass(shelfItemClass, order);
                }
                order++;
            }
        }
        Util.close(c);
    }

    /**
     * Returns the first unused index. With no matching rows it returns 1000000 unchanged.
     */
    protected int updateFolderlessOrder() {
        String sql;
        sql = " select shelfItemId , shelfItemType , shelfItemClass , id , name , ext_txt3 from  (select * from shelfitem where shelfItemType == 1 )  a  left join booklist b  on shelfItemId == id where bookid == 0 order by ext_txt3";
        Cursor c = DBAdapter.getInstance().execRawQuery(sql);
        int index = 1000000;
        int shelfItemId_index = -1;
        if (c != null && c.getCount() > 0) {
            while (c.moveToNext()) {
                if (shelfItemId_index == -1) {
                    shelfItemId_index = c.getColumnIndex("shelfItemId");
                }
                int shelfItemId = c.getInt(shelfItemId_index);
                DBAdapter.getInstance().updateShelfOrderById(shelfItemId, index);
                index++;
            }
        }
        Util.close(c);
        return index;
    }

    /**
     * The parameter is the sort type, not an order value. Types 1 and 2 share the same in-folder
     * order because a folder holds only books.
     */
    private void sortFolderBooks(int order) {
        //2.排序文件夹
        //3.对于分文件夹 则遍历文件夹下的所有书籍 按照当前排序规则排好
        String sql = "";
        String orderSql = "";
        switch (order) {
            case 1:
            case 2:
                sql = "select id , name , ext_txt3 from booklist where class == ?  order by ext_txt3 , readlasttime desc ";
                break;
            case 3:
                sql = "select id , name , readlasttime from booklist where class == ?  order by readlasttime desc  , ext_txt3";
                break;
            case 4:
                sql = "select id , name , bookid from booklist where class == ?  and bookid == 0  and type != 13 order by ext_txt3";
                orderSql = "select id , name , bookid from booklist where class == ?  and bookid != 0  order by ext_txt3";
                break;
            default:
                break;
        }
        ArrayList<String> folderlist = DBAdapter.getInstance().queryShelfItemAllClass();
        if (folderlist != null && !folderlist.isEmpty()) {
            for (String folderId : folderlist) {
                int index = updateFolderOrder(sql, folderId, 1000000);// 要比常规数量多很多
                // For type 4, books with bookid 0 (except type 13) come first in each folder.
                // Books with bookid != 0 continue numbering from where they stopped.
                if (order == 4) {
                    updateFolderOrder(orderSql, folderId, index);
                }
            }
        }
    }

    /**
     * Numbers the folder's books from index upward and returns the next unused index, so a second
     * call can continue the sequence.
     */
    private int updateFolderOrder(String sql, String folderId, int index) {
        Cursor c2 = DBAdapter.getInstance().queryShelfFolderBooks(sql, new String[]{folderId});
        int bookId_index = -1;
        while (c2.moveToNext()) {
            if (bookId_index == -1) {
                bookId_index = c2.getColumnIndex("id");
            }
            int id = c2.getInt(bookId_index);
            DBAdapter.getInstance().updateShelfOrderInFolderById(id, index);
            index++;
        }
        Util.close(c2);
        return index;
    }

    /**
     * Applies only in edit modes when the title bar exists. An empty shelf disables the title and
     * is never shown as all selected.
     */
    private void updateSelectAllState() {
        if (shelfMode == ShelfMode.Normal || titleBar == null) return;
        int shelfTotal = BookShelfManager.getInstance().getShelfItemCount();
        boolean selectAll = false;
        if (shelfTotal == 0) {
            if (titleBar.getTitleView() != null) {
                titleBar.getTitleView().setEnabled(false);
            }
        } else {
            if (titleBar.getTitleView() != null) {
                titleBar.getTitleView().setEnabled(true);
            }
        }
        // A folder entry is counted as one shelf item here, while the selection count depends on
        // ShelfSelection.
        selectAll = shelfTotal == 0 ? false : ShelfSelection.getInstance().getSelectedCount() == shelfTotal;
        if (selectAll) {
            setSelectAllTitle(true);
        } else {
            setSelectAllTitle(false);
        }
    }

    private void refreshFolder(String fClass) {
        loadFolderItems(fClass, false);

    }

    /**
     * With removeEmpty set, a null or empty folder calls dragBookToFolder with nulls instead of
     * updating the list. Without it, the result goes to the adapter as is, even when null.
     */
    private void loadFolderItems(String fClass, boolean removeEmpty) {

        ShelfBookListView adapter = getCurrentFolderAdapter();
        if (adapter != null) {
            CopyOnWriteArrayList<BookItem2> items = BookShelfManager.getInstance().loadFolderBooks(
                    fClass);
            if (removeEmpty && (items == null || items.size() == 0)) {
                dragBookToFolder((BookItem2) null, (BookDragView) null);
            } else {
                adapter.setBooks(items);
            }
        }
    }

    /**
     * Works only in Edit_Normal mode. It returns early when isNetworkAvailable() is true, when the
     * header is pulled down, or while busy.
     */
    private void selectAllItems() { // 选择全部
        if (isNetworkAvailable()) { // 全选和反选屏蔽处理
            return;
        }
        if (isHeadPulledDown()) {
            return;
        }

        if (busy) {
            return;
        }

        if (shelfMode == ShelfMode.Edit_Normal) {
            BookShelfManager manager = BookShelfManager.getInstance();
            selectedCount = 0;
            // The mu0201 event reports tg 0 when the shelf was already all selected and tg 1
            // otherwise. In both branches the flag is then flipped.
            if (allSelected) {

                ArrayMap<String, String> parms = new ArrayMap<String, String>();
                parms.put("tg", "0");
                BEvent.event("mu0201", parms);

                for (int i = 0; i < manager.getEntryCount(); ++i) {
                    BookShelfManager.ShelfEntry entry = manager.getEntry(i);
                    // Only type 1 entries with a loaded book count as single books. Anything else
                    // counts only if isFolderEntry accepts it.
                    if (entry != null && entry.shelfItem != null && entry.bookItem != null && entry.shelfItem.itemType == 1) {
                        ++selectedCount;
                        addShelfItem(entry.bookItem);
                    } else if (BookShelfManager.isFolderEntry(entry)) {
                        CopyOnWriteArrayList<BookItem2> items = BookShelfManager.getInstance()
                                .getFolderBooks(entry.shelfItem.folderName);
                        int size = items == null ? 0 : items.size();
                        for (int j = 0; j < size; ++j) {
                            addShelfItem(items.get(j));
                        }
                        // A folder adds the number of its books, so two loose books plus a folder
                        // of three give selectedCount 5.
                        selectedCount += size;
                    }

                }
                setSelectAllTitle(false); // 设置全选标志

            } else {

                ArrayMap<String, String> parms = new ArrayMap<String, String>();
                parms.put("tg", "1");
                BEvent.event("mu0201", parms);

                for (int i = 0; i < manager.getEntryCount(); ++i) {
                    BookShelfManager.ShelfEntry entry = manager.getEntry(i);
                    if (entry != null && entry.shelfItem != null && entry.bookItem != null && entry.shelfItem.itemType == 1) {
                        ++selectedCount;
                        selectItem(entry.bookItem);
                    } else if (BookShelfManager.isFolderEntry(entry)) {
                        CopyOnWriteArrayList<BookItem2> items = BookShelfManager.getInstance()
                                .getFolderBooks(entry.shelfItem.folderName);
                        int size = items == null ? 0 : items.size();
                        for (int j = 0; j < size; ++j) {
                            selectItem(items.get(j));
                        }
                        selectedCount += size;
                    }

                }

                setSelectAllTitle(true); // 设置全选标志
            }

            shelfAdapter.notifyDataSetChanged();
        }
    }

    // 编辑模式
    private void finishEdit() { // 完成
        // Only acts in an edit mode, and stays in edit mode when isNetworkAvailable() is true.
        if (shelfMode == ShelfMode.Edit_Normal || shelfMode == ShelfMode.Eidt_Drag) {
            if (isNetworkAvailable()) {
                return;
            }

            BEvent.event("edit_finish");
            hideBottomViews((ShelfCallback) null, false); // 隐藏编辑状态
        }
    }

    private void onAddClicked() { // 点击加号
        if (isHeadPulledDown()) {
            return;
        }

        if (busy) {
            return;
        }


        EventTracker.trackShelf("add", "", "", "", "", "");

        onMenuOpened();
    }

    private void onSearchClicked() { // 点击搜索
        // The preference flag is written on every click, even when the click only leaves edit
        // mode.
        SPHelperTemp.getInstance().setBoolean("book_shelf_search", true);
        // In an edit mode a search click only closes the edit bars and does not launch search.
        if (shelfMode == ShelfMode.Edit_Normal || shelfMode == ShelfMode.Eidt_Drag) {
            if (isNetworkAvailable()) {
                return;
            }
            hideBottomViews((ShelfCallback) null, false); // 隐藏编辑状态
        } else {

            EventTracker.trackShelf("search", "", "", "", "", "");
            GDTActionHelper.reportSearch();
            TDHelper.onEvent(getActivity(), "bkshelf2search");
            PluginFactory.launchSearchPlugin(getActivity(), 1);
        }
    }

    /**
     * The bar is built on the first call. Later calls show it again only when it is INVISIBLE; a
     * GONE bar stays hidden.
     */
    public void showEditBar() {
        if (editBarLayout == null) {

            editBarLayout = new LinearLayout(APP.getAppContext());
            editBarLayout.setOrientation(LinearLayout.VERTICAL);

            titleBar = new TitleBar(APP.getAppContext());
            // With a transparent status bar, the bar grows by the status bar height and the title
            // is padded down by the same amount to stay below it.
            if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                editBarHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_editbar_height) + Util.getStatusBarHeight();
                titleBar.setPadding(titleBar.getPaddingLeft(), Util.getStatusBarHeight(), titleBar.getPaddingRight(), titleBar.getPaddingBottom());
            }
            // Consumes every touch so the shelf toolbar underneath cannot be clicked while the
            // edit bar is shown.
            editBarLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    //拦截点击事件，使书架上的toolbar 在 editbar显示时 toolbar不可点击
                    return true;
                }
            });
            titleBar.setTitlePadding(Util.dipToPixel(APP.getAppContext(), 10));
            titleBar.setTitle(R.string.public_select_all);
            titleBar.setTitleSize(16);
            titleBar.setTitleColor(getResources().getColorStateList(R.color.bookshelf_icon_selector));
            titleBar.setContentInsetLeft(Util.dipToPixel(APP.getAppContext(), 10));
            titleBar.setTitleOnClickListenerWithoutWaterWave(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectAllItems();
                }
            });

            TextMenu menu = new TextMenu.Builder().setText(APP.getString(R.string.plugin_finish)).setPadding(Util.dipToPixel(APP.getAppContext(), 10))
                    .setTextSize(16.0F).setTextColor(getResources().getColorStateList(R.color.bookshelf_select_all_selector)).setOnClickListener(new Menu.OnMenuClickListener() {

                        @Override
                        public void onMenuClick(View v) {
                            finishEdit();
                        }
                    }).build();
            titleBar.addMenu(menu);
            ThemeUtil.setViewBackground(titleBar);
            addThemeView(titleBar.getTitleView(), "textColor", R.color.theme_big_title_color);
            addThemeView(menu.getMenuView(), "textColor", R.color.theme_big_title_color);
            deleteText = new TextView(APP.getAppContext());
            deleteText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            deleteText.setSingleLine();
            deleteText.setTextColor(getResources().getColor(R.color.color_FF4A4A4A));
            deleteText.setGravity(Gravity.CENTER);
            int selectedNum = ShelfSelection.getInstance().getSelectedBookCount();
            deleteText.setText(selectedNum > 0 ? getResources().getString(R.string.fold_selected_num, selectedNum) : getResources().getString(R.string.selected_book));

            updateSelectedCount(selectedNum);

            titleBar.addView(deleteText, new TitleBar.LayoutParams(Gravity.CENTER));
            editBarLayout.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, editBarHeight));


            cloudSlideBar = new View(APP.getAppContext());
            cloudSlideBar.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cloud_slid_bar_layer));
            editBarLayout.addView(cloudSlideBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height)));


            int index = rootLayout.indexOfChild(toolbar);
            // Added just above the toolbar in drawing order. The extra 6dp leaves room for the
            // shadow strip added below the title bar.
            rootLayout.addView(editBarLayout, index + 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, editBarHeight + Util.dipToPixel2(APP.getAppContext(), 6)));
            // Slides the bar down from one own-height above its final position over
            // shortAnimDuration ms.
            AnimationHelper.startTranslateAnimation(editBarLayout, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.f, Animation.RELATIVE_TO_SELF, 0.0f, shortAnimDuration, new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
        } else if (editBarLayout.getVisibility() == View.INVISIBLE) {
            editBarLayout.setVisibility(View.VISIBLE);
            AnimationHelper.startTranslateAnimation(editBarLayout, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.f, Animation.RELATIVE_TO_SELF, 0.0f, shortAnimDuration, new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
        }
        if (decorationView != null) {
            decorationView.setVisibility(View.GONE);
        }
    }

    private void showEmptyView() {
        if (editLayout == null) {
            editLayout = new LinearLayout(APP.getAppContext());
            editLayout.setOrientation(LinearLayout.VERTICAL);
            editLayout.setGravity(Gravity.CENTER);
            // The top padding clears the header and footer plus 300/1920 of the display height; on
            // a 1280 px tall display that is 200 px.
            editLayout.setPadding(0, headerOffset + footerOffset + (DeviceInfor.DisplayHeight() * 300 / 1920), 0, 0);

            ImageView image = new ImageView(APP.getAppContext());
            image.setImageResource(R.drawable.bookshelf_no_book_img);
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(Util.dipToPixel2(APP.getAppContext(), 150), Util.dipToPixel2(APP.getAppContext(), 100));
            imgParams.gravity = Gravity.CENTER_HORIZONTAL;
            editLayout.addView(image, imgParams);

            TextView textView = new TextView(APP.getAppContext());
            textView.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setText(getResources().getString(R.string.bookshelf_none_book_tip));
            textView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            childParams.topMargin = Util.dipToPixel2(APP.getAppContext(), 3);
            editLayout.addView(textView, childParams);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            headParent.addView(editLayout, params);
        } else if (editLayout.getVisibility() == View.INVISIBLE) {
            editLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * allSelected is updated even when there is no title bar. The text comparison avoids resetting
     * a title that already matches.
     */
    private void setSelectAllTitle(boolean setFlag) {
        allSelected = setFlag;
        if (setFlag) {

            if (titleBar != null && !getResources().getString(R.string.public_cancel_select_all).equals(titleBar.getTitle())) {
                titleBar.setTitle(R.string.public_cancel_select_all);
            }
        } else {

            if (titleBar != null && !getResources().getString(R.string.public_select_all).equals(titleBar.getTitle())) {
                titleBar.setTitle(R.string.public_select_all);
            }
        }
    }

}
