package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorReporter;
import com.torbedor.iReader.Platform.Share.OnShareSuccessListener;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareParams;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.msg.channel.MsgChannelManager;
import com.torbedor.iReader.account.AccountHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppState;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.item.ShelfAnimTarget;
import com.torbedor.iReader.bookshelf.manager.BookShelfManager;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.manager.ShelfOpenHelper;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailDialog;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailPagerAdapter;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideView;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailHelper;
import com.torbedor.iReader.online.ui.booklist.detail.BookListRequest;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ReadTimeHelper;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityHelper;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindow;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.net.HttpCallback;
import contract.BookShelfView;
import dialog.BookshelfDialogManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter>
        implements BookShelfView {

    interface ShelfCallback {

        void onCancel3();
        void onCancel2();
    }

    public enum ShelfMode {
        Normal, // 普通模式
        Edit_Normal, // 普通编辑
        Eidt_Drag // 编辑拖动
    }

    private static final int PADDING_LARGE = Util.dipToPixel2(APP.getAppContext(), 10);

    private static final Object lock = new Object();

    public static boolean sEnabled = true;

    private GuideView guideHelper;

    private TextView editHintText;

    private LinearLayout editBarLayout;

    private ViewGridBookShelf shelfGrid;

    private RelativeLayout searchLayout;

    private LinearLayout folderContentLayout;

    private FrameLayout rootLayout;

    /** TopBar 容器控件 */
    private ViewShelfHeadParent headParent;

    private boolean busy = false;

    private View dragView;

    private BookImageView editingBookView;

    /** 打开书动画 */
    private OpenBookView openBookView;

    private long animDuration = 250;

    public ShelfMode shelfMode = ShelfMode.Normal;

    private LinearLayout editLayout;

    private boolean allSelected = false;
    
    /**
     * 当前打开文件夹的ID
     */
    private String currentBookId;

    private ShelfAnimTarget folderItem;

    private boolean defaultBack = false;
    
    private EditText folderNameEdit;
    
    private boolean folderDirty = false;
    
    private boolean isRefreshing = false;

    private int closeAnimDelay = 0;

    protected ZYDialog confirmDialog;


    private int headerOffset;

    private int footerOffset;

    private int editBarHeight;

    /** 打开书失败的错误码 */
    private int openFailCode;

    /** 打开书失败的提示信息 */
    private String openFailMessage;

    private boolean isOpeningBook = false;

    private ProgressDialogHelper progressDialog;

    private PlayTrendsView playTrendsView;

    protected WindowControl windowControl;

    FolderPagerAdapter folderPagerAdapter;

    /** 选中书籍变化时刷新选择状态 */
    private ShelfSelection.OnSelectChangeListener selectionListener = new ShelfSelection.OnSelectChangeListener() {
        @Override
        public void onSelectChanged(int count) {
            updateSelectState();
        }
    };

    /**
     * Decides the direction from the hint text itself. While it reads "select all", every book in
     * the open folder is selected and the hint flips to "cancel select all"; otherwise all are
     * unselected. The event argument "tg" records 1 for select and 2 for cancel.
     */
    private void toggleSelectAll() {
        if (isBusy()) {
            return;
        }
        String string = editHintText.getText().toString();
        CopyOnWriteArrayList<BookItem2> items = BookShelfManager.getInstance().getFolderItems(currentBookId);
        ArrayMap<String, String> argMap = new ArrayMap<String, String>();
        if (getResources()
                .getString(R.string.public_select_all)
                .equals(string)) {
            argMap.put("tg", "1");
            // Stays 0 when the folder has no item list, so the folder cover then shows no selected
            // books.
            int bookCounts = 0;
            if (items != null) {
                bookCounts = items.size();
                for (int i = 0; i < items.size(); i++) {
                    BookItem2 book2 = items.get(i);
                    if (book2 != null) {
                        selectBook(book2);
                    }
                }
            }
            // The folder's cover on the shelf grid draws its own selected count, so it is updated
            // and redrawn here as well as the open folder list.
            BookImageView folderImageView = shelfGrid.findFolderView(currentBookId);
            if (folderImageView != null) {
                folderImageView.setFolderSelectedBookCounts(bookCounts);
                folderImageView.invalidate();
            }
            editHintText.setText(R.string.public_cancel_select_all);
        } else {
            argMap.put("tg", "2");
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    BookItem2 book2 = items.get(i);
                    if (book2 != null) {
                        unselectBook(book2);
                    }
                }
            }
            BookImageView folderImageView = shelfGrid.findFolderView(currentBookId);
            if (folderImageView != null) {
                folderImageView.setFolderSelectedBookCounts(0);
                folderImageView.invalidate();
            }
            editHintText.setText(R.string.public_select_all);
        }
        BEvent.event("selectAll" ,argMap);
        ShelfBookListView folderAdapter = getCurrentFolderAdapter();
        if (folderAdapter != null) {
            folderAdapter.notifyDataSetChanged();
        }
    }
    
    private void updateHeadVisibility() {
        if (shelfMode != ShelfMode.Normal) {
            headParent.setNormalMode(false);
        } else {
            headParent.setNormalMode(true);
        }
    }

    /**
     * 显示新建文件夹对话框{@link FolderNameDialog}。
     */
    private void showAddFolderDialog(Activity ac) {
        FolderNameDialog.show(ac, APP.getString(R.string.add_new_folder_name),
                folderNameListener);
    }

    /**
     * 加入书单
     * 
     * @param map
     */
    private void addToBookList(final ArrayMap<String, String> map) {
        // 获得选择书籍的id列表
        
        final ConcurrentHashMap<Long, BookItem2> selectMap = ShelfSelection.getInstance().getSelectedMap();
        // Sized for every selected entry, but only entries that pass the filter are written.
        // Arrays.copyOf trims the array to the filled prefix, e.g. 5 selected with 3 eligible
        // gives a 3-element id array.
        String[] netIds = new String[selectMap.size()];
        int count = 0;
        for (Map.Entry<Long, BookItem2> entry:selectMap.entrySet()) {
            BookItem2 item = entry.getValue();
            // Only entries with a positive bookId and a type other than 26, 27 or 29 get an id
            // into the list.
            if(item!=null&&item.bookId>0&&item.type!=26&&item.type!=27&&item.type!=29){
                netIds[count]=String.valueOf(item.bookId);
                count++;
            }
        }
        // When nothing qualifies, a toast is shown and the click event is not logged.
        if (count == 0) {
            APP.showToast(R.string.book_list__general__local_book_can_not_add_to_book_list);
            return;
        }
        final String[] b = Arrays.copyOf(netIds, count);

        map.put("page", "4");
        BEvent.event("bklistPlus_click", map);

        // True when at least one selected book was left out, e.g. 3 of 5 eligible gives true. The
        // dialog receives it so it can tell the user that some books were skipped.
        final boolean a = (count < selectMap.size());
        // The dialog opens only after login succeeds. The ids are captured as finals because the
        // Runnable may run later.
        AccountHelper.runWithLogin(getActivity(), new Runnable() {
            @Override
            public void run() {
                APP.showAdd2BookListDialog(getActivity(), a, "", b, null);
            }
        });
    }

    /**
     * 分享选中的书籍，可对多本书籍分享推荐
     * 
     * @param i 用于事件统计的编号
     * @param map 传参数,用于写事件
     */
    private void shareSelected(int i, final ArrayMap<String, String> map) {

        int selectedCount = ShelfSelection.getInstance().getSelectedCount();
        int count = 0;
        // One selected book is shared directly by its database id. More than one is counted again
        // from the selected list and then goes through the branches below.
        if (selectedCount == 1) {
            // 获得选择书籍的id列表
            ArrayList<BookItem2> list = ShelfSelection.getInstance().getSelectedBooks();
            if (list != null) {
                count = list.size();
            }
            if (count <= 0) {
                APP.showToast(APP.getString(R.string.share_local_book_tips));
            } else {
                // The first selected id is read back from the selection, not from the list that
                // was just counted.
                Long t = ShelfSelection.getInstance().getFirstSelectedId();
                final BookItem a = DBAdapter.getInstance().queryBook(t.longValue());
                if (a != null) {
                    Share.getInstance().shareBook(getActivity(), String.valueOf(a.mBookID),
                            "", ShareUtil.getBookType(a),ShareUtil.getPosShelf(),new OnShareSuccessListener() {

                                @Override
                                public void onShareSuccesss() {
                                    BehaviorReporter.report("share_suc", String.valueOf(a.mBookID),a.mName,"","","edit");
                                }
                            });
                    // The "num" value is i and the count joined by an underscore, e.g. i=2 and
                    // count=1 gives "2_1". On this path it is only put into the map; no event is
                    // sent here.
                    map.put("num", i + "_" + count);
                }
            }
        } else if (selectedCount > 1) {
            // 获得选择书籍的id列表
            ArrayList<BookItem2> list = ShelfSelection.getInstance().getSelectedBooks();
            count = 0;
            if (list != null) {
                count = list.size();
            }
            map.put("num", i + "_" + count);
            // Logged before the count is checked, so an empty or single result is still reported
            // as share02.
            BEvent.event("share02", map);
            
            if (count <= 0) {
                APP.showToast(APP.getString(R.string.share_local_book_tips));
            } else if (count == 1) {
                // The list can hold one book even when more than one is selected. That single book
                // is shared like a normal book, not as a book list.
                BookItem2 book2 = list.get(0);
                if (book2 == null) {
                    return;
                }

                final BookItem a = DBAdapter.getInstance().queryBook(book2.id);
                if (a != null) {
                    ShareParams params = new ShareParams();
                    params.shareBook(a, getActivity(),ShareUtil.getPosShelf());
                }
            }else {
                BookListRequest request = new BookListRequest();
                // Three or more books are shared as a generated book list, so share info is
                // requested from the server first.
                request.requestShareInfo(list,new HttpCallback(){

                    @Override
                    public void onResult(int res_code, Object res_url) {
                        // A result code of 0 is shown as a network error. Only code 5 with a
                        // non-null result is parsed; any other code is ignored silently.
                        if (res_code == 0) {
                            APP.showToast(R.string.tip_net_error);
                        } else if(res_code==5&&res_url!=null){
                            String ret = (String) res_url;
                            try {
                                JSONObject json = new JSONObject(ret);
                                String name = json.getString("msg");
                                // A server "code" other than "0" shows the server's msg text. The
                                // list is shared only when the code is "0" and msg is "ok",
                                // ignoring case.
                                if (!"0".equals(json.getString("code"))) {
                                    APP.showToast("" + name);
                                } else if ("ok".equalsIgnoreCase(name)) {
                                    // 书单分享
                                    JSONObject obj = json.getJSONObject("body");
                                    String desc = obj.optString("desc", "");
                                    String title = obj.optString("name");
                                    String id = obj.optString("id");
                                    String cover = obj.optString("cover");
                                    String sharedUrl = URL.URL_BOOKLIST_MANY_BOOK_SHARE + id + "&id=multi_" + id + "&act=share";
                                    // Limits the description to 60 characters with the last three
                                    // replaced by dots. A 100-character text becomes its first 57
                                    // characters plus "...". A text of exactly 60 characters is
                                    // also cut this way.
                                    if (desc.length() >= 60) {
                                        String str = desc.substring(0, 60);
                                        StringBuilder sb = new StringBuilder(str);
                                        sb.setCharAt(59, '.');
                                        sb.setCharAt(58, '.');
                                        sb.setCharAt(57, '.');
                                        desc = sb.toString();
                                    }
                                    JSONObject share = BookListDetailHelper.buildShareJson(title,
                                            APP.getString(R.string.bookshelf_share_recommend) + ":" + desc, URL.appendURLParam(sharedUrl), cover);
                                    ShareParams params = new ShareParams();
                                    params.setBookShelfMoreBookHideEdit(false);
                                    Share.getInstance().shareWeb(getActivity(), share, params);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                APP.showToast(R.string.send_failed);
                            }
                        }
                    
                    }
                });
            }
        }
    
    }

    protected void showBookDetail() {
        // A new detail view and dialog are built on every call and replace the fields. The
        // adapter's dismiss callback closes this dialog.
        bookDetailDialog = new BookDetailDialog(getActivity());

        currentDialog = ZYDialog.newDialog(getActivity())
                .setGravity(Gravity.BOTTOM)
                .setContent(bookDetailDialog.getView())
                .setOnZYKeyCallbackListener(new OnZYKeyListener() {

                    @Override
                    public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent keyEvent) {
                        // Consumes the release of the Menu key (action 1 is ACTION_UP) so it does
                        // not reach the dialog's default handling. All other keys pass through.
                        if(keyEvent.getKeyCode()==KeyEvent.KEYCODE_MENU&&1 ==keyEvent.getAction()){
                            return true;
                        }
                        return false;
                    }
                })
                .create();
        bookDetailDialog.setListener(new BookDetailPagerAdapter.Listener() {
            @Override
            public void onDismiss() {
                currentDialog.dismiss();
            }
       });
        if(!currentDialog.isShowing()) {
            currentDialog.show();
        }
    }

    private void openOnlineUrl(String url) {
        Intent intent = new Intent(getActivity() ,ActivityOnline.class);
        // The url extra is added only for a non-empty url. Results come back to onActivityResult
        // under request code 4099, which has no case there.
        if(!TextUtils.isEmpty(url))
            intent.putExtra("url", url);
        startActivityForResult(intent, 4099);
        Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * 显示书架导航页
     */
    private void showGuide() {
        if (rootLayout==null) {
            return;
        }
        // 有对话框显示时不展示导航页
        if (BookshelfDialogManager.getInstance().isDialogShowing()) {
            return;
        }
        // The guide is keyed by "guideNew2" and 1001; GuideHelper decides whether it has already
        // been shown.
        if (!GuideHelper.shouldShow("guideNew2", 1001)) {
            return;
        }
        // Runs 800 ms later so the shelf has laid out. The dialog check is repeated inside because
        // a dialog may open during the delay.
        rootLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (guideHelper == null) {
                    guideHelper = new GuideView();
                }
                // 有对话框显示时不展示导航页
                if(BookshelfDialogManager.getInstance().isDialogShowing()){
                    return;
                }
                int[] location = getViewLocation(editingBookView);
                // With time sort and a non-empty grid, the guide points at the first grid child
                // instead of the editing book view. Header scrolling is subtracted so the position
                // matches the screen.
                if (BookSHUtil.isTimeSort() && shelfGrid != null &&
                        shelfGrid.getChildCount() > 0) {
                    BookImageView book = (BookImageView)shelfGrid.getChildAt(0);
                    location[0] = computeViewLeft(book);
                    location[1] = shelfGrid.getTop() +
                        shelfGrid.getPaddingTop() + headParent.getTop()+ BookImageView.TOP_GAP + BookImageView.BOTTOM_GAP - headParent.getScrollY();
                }
                // Adds the status bar height only when the activity does not draw under a
                // transparent status bar.
                location[1] += ((ActivityBase)getActivity()).isTransparentStatusBarAble() ? 0:Util.getStatusBarHeight();
                guideHelper.show(getActivity(), editingBookView, location, "guideNew2");
            }
        }, 800);
    }

    private void showBookCityIfNeeded() {
        // Never shown over a visible guide or in either edit mode.
        if (guideHelper != null && guideHelper.isShowing()) {
            return;
        }
        
        int flag = SPHelperTemp.getInstance().getInt("oldUsrAndFirstShow", 0);
        
        if (!BookCityHelper.isEnabled()) {
            return;
        }
        
        if (shelfMode == ShelfMode.Edit_Normal || shelfMode == ShelfMode.Eidt_Drag) {
            return;
        }
        
        // Bit 0 of the stored flag selects the old-user path. It prefers the "10oduf" channel url
        // (primary entry) and falls back to channel "10" (secondary entry). Every path needs a net
        // type other than -1.
        if ((flag & 1) == 1) { // 老用户
            String urlOld = MsgChannelManager.getInstance().getChannelValue("10oduf");
            // 老用户，有地址
            if (!TextUtils.isEmpty(urlOld) && Device.getNetType() != -1) {
                showBookCity(0);
            } else { // 无地址
                String url = MsgChannelManager.getInstance().getChannelValue("10");
                // 第一个地址
                if (!TextUtils.isEmpty(url) && Device.getNetType() != -1) {
                    showBookCity(1);
                }
            }
        } else if (flag == 0 || ((flag & 3) == 3)){ // 新用户
            String url = MsgChannelManager.getInstance().getChannelValue("10");
            // 第一个地址
            if (!TextUtils.isEmpty(url) && Device.getNetType() != -1) {
                showBookCity(1);
            }
        }
    }

    private void hideBookCity() {
        if (bookCityWindow != null && BookCityHelper.isEnabled()) {
            bookCityWindow.dismiss();
        }
    }

    public boolean isBookCityShowing() {
        return bookCityWindow != null && bookCityWindow.isShowing();
    }

    /**
     * 显示书城 shelf顶栏入口
     * 
     * @param type
     *            0 老用户入口 1 普通入口
     */
    private void showBookCity(int type) {
        // A new window replaces the field on each call. Types other than 0 and 1 create the window
        // but show nothing.
        bookCityWindow = new BookCityWindow(this);
        bookCityWindow.setListener(bookCityListener);
        switch (type) {
            case 0:
                bookCityWindow.showPrimary();
                break;
            case 1:
                bookCityWindow.showSecondary();
                break;
            default:
                break;
        }
    }

    private void showProgressMessage(String message) {
        // Any dismissal of the progress dialog clears isOpeningBook, so another book can be opened
        // afterwards.
        progressDialog.showDialog(message, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                isOpeningBook = false;
            }
        });
    }

    /**
     * 关闭提示的dialog
     */
    private void dismissProgressMessage() {
        // Posted to the fragment's handler, so the dismissal runs after messages already queued,
        // including any pending show.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismissDialog();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The opening-book view is hidden first on every result, so a stale animation frame
            // does not stay over the shelf.
            if (openBookView != null && openBookView.getVisibility() == View.VISIBLE) {
                openBookView.clearAnimation();
                openBookView.setVisibility(View.INVISIBLE);
            }
            // Defaults to true when no data comes back.
            boolean isOverStatus = true;
            if (data != null) {
                isOverStatus = data.getBooleanExtra("isOverStatus", true);
            }
            switch (requestCode) {
                case 4: {
                    // Captured before the branches below reset sEnabled to true. The guide check
                    // at the end must see the value from before this return.
                    boolean enabled = sEnabled;
                    if (openBookView != null) {
                        if (!ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation
                                && (folderItem == null || !folderItem.isOpened)) {
                            defaultBack = false;
                            if (data != null) {
                                openFailCode = data.getIntExtra("OpenFailCode", 0);
                            } else {
                                openFailCode = 0;
                                openFailMessage = null;
                            }
                            ShelfOpenHelper.handleReturn(getActivity(), isOverStatus);
                        } else {
                            if (data != null) {
                                openFailCode = data.getIntExtra("OpenFailCode", 0);
                                openFailMessage = data.getStringExtra("OpenFailMessage");
                            } else {
                                openFailCode = 0;
                                openFailMessage = null;
                            }
                            // The closing animation plays only with the main tab enabled, outside
                            // multi-window mode, in app state 2 and while enabled. Its 850 ms
                            // delay is kept in closeAnimDelay. Otherwise the open view is reset
                            // directly.
                            if (MainTabConfig.isEnabled() && !APP.isInMultiWindowMode
                                    && AppState.getState() == 2 && enabled) {
                                defaultBack = true;
                                closeAnimDelay = 850;
                                playCloseBookAnim(true, isOverStatus);
                            } else {
                                if (MainTabConfig.isEnabled()) {
                                    ShelfOpenHelper.handleReturn(getActivity(), isOverStatus);
                                }
                                resetOpenBookView();
                                sEnabled = true;
                            }
                        }
                    } else {
                        ShelfOpenHelper.handleReturn(getActivity(), isOverStatus);
                    }
                    if (enabled) {
                        showGuide();
                    } else {
                        sEnabled = true;
                    }
                    refreshShelf();
                    refreshReadTimeLater();
                    break;
                }
                case 6:
                    if (data != null) {
                        openFailCode = data.getIntExtra("OpenFailCode", 0);
                        openFailMessage = data.getStringExtra("OpenFailMessage");
                    } else {
                        openFailCode = 0;
                        openFailMessage = null;
                    }

                    refreshShelf();
                    if (ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation && folderItem != null
                            && folderItem.isOpened && !APP.isInMultiWindowMode) {
                        defaultBack = true;
                        closeAnimDelay = 850;
                        playCloseBookAnim(false, false);
                        resetDragState((BookItem2) null, (BookDragView) null);
                    }

                    refreshReadTimeLater();
                    ShelfOpenHelper.handleReturn(getActivity(), isOverStatus);
                    break;
                case 19:
                    refreshShelf();
                    break;
                case 8448:
                    MsgCenterManager.getInstance().update(0);
                    break;
                case 8453:
                    ReadTimeHelper.isNetInvalid();
                    break;
                case 8464:
                    ShelfOpenHelper.handleReturn(getActivity(), true);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception while handling a result drops the default-back behaviour. The finally
            // block still sets app state 1.
            defaultBack = false;
        } finally {
            AppState.setState(1);
        }
        // Called after this handling, so the base class sees the state already updated here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshReadTimeLater() {
        // 回到书架1秒后再刷新阅读时长
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ReadTimeHelper.isNetInvalid()) {
                    LOG.D("readTimeHelper", "关书后刷新阅读时长  NetUtil.isNetInvalid()==true  ");
                    loadReadingTime();
                } else {
                    ((BookShelfPresenter)mPresenter).loadBanners();
                }
            }
        } , 1000);
    }

    private void recordNewUser() {
        // Only logged-out users are counted. The preference is set right after the event, so it
        // fires once until that preference is cleared.
        if (!Account.getInstance().hasLogin()) {
            boolean hasSend = SPHelper.getInstance().getBoolean("newuser_first_loadshelf", false);
            if (!hasSend) {
                //第一次启动进入书架，记录新用户
                BEvent.event("newuser_bkshelf");
                SPHelper.getInstance().setBoolean("newuser_first_loadshelf", true);
            }
        }
    }

    private BookDetailDialog bookDetailDialog = null;

    private Dialog currentDialog = null;
}
