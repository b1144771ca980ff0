/*
 * Activity screen where the owner edits a book list: it fetches the list's detail, shows it in a
 * list header and book rows, and lets the owner rename the list, rewrite its introduction, edit
 * one book's blurb, add books, and switch both the list's visibility and whether others may add
 * books. loadData sends the detail request; dataCallback parses the reply into beanDetail, and
 * refreshViews draws it on the UI thread. Text edits open a WindowBookListEdit under one shared
 * window id and go through saveBookListInfo, which uses the updating flag to block overlapping
 * saves and applyUpdatedInfo to copy accepted values back. The two switches go through
 * showSwitchPopup, whose callbacks put the old setting back first and reapply the new one only
 * when the reply passes its check. The static contentChanged and bookAdded flags and the
 * changeCount field decide in finish what result goes back to the caller.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.Entrance.CommentListEntrance;
import com.torbedor.iReader.Entrance.ReplenishListEntrance;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.guide.GuideView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.base.ViewInflater;
import com.torbedor.iReader.ui.view.widget.titlebar.ImageMenu;
import com.torbedor.iReader.ui.window.WindowBookListEdit;
import com.torbedor.net.HttpCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import playtrends.PlayTrendsBinder;

public class ActivityDetailEdit extends AbsActivityDetail {

    /**
     * Public key constant; nothing in this class reads it, so any use sits with other classes.
     */
    public static final String EDIT_DETAIL_SHOW_KEY = "editDetailShow";

    public enum Status {
        STATUS_EDIT, STATUS_NORMAR
    }

    /**
     * Counters in the header, filled from beanDetail in refreshViews as plain numbers turned into
     * text.
     */
    protected TextView collectNumView;//收藏
    protected TextView commentNumView;//评论
    protected TextView likeNumView;//赞

    private EditText nameEdit, introduceEdit;
    private ImageMenu toolMenu;
    private TextView addBookView;
    private ImageView switchIcon;
    private GuideView guideWindow;
    private LinearLayout commentLayout;
    /**
     * Static, so these flags outlive this instance; contentChanged is only ever set to true here,
     * after any accepted change, while bookAdded is reset in onCreate and picks the result code in
     * finish.
     */
    public static boolean contentChanged = false;
    public static boolean bookAdded = false;

    private static final int MIN_POPUP_WIDTH = Util.dipToPixel2(APP.getAppContext(), 100);

    /**
     * Set back to normal in switchToNormal; nothing else in this class assigns it.
     */
    public Status status = Status.STATUS_NORMAR;

    private String bookListName;

    /**
     * Counts visibility switches the server accepted; finish reads only its parity, not its size.
     */
    private int changeCount = 0;

    @Override
    public boolean handleMessage(Message msg) {
        return super.handleMessage(msg);
    }

    /**
     * 显示单本书籍介绍的编辑窗口
     */
    public void showAddBookEditor(final BeanDetailBook book) {
        // Gestures are turned off while the editor is up; both dismissWindow and dismissEditWindow
        // turn them back on.
        setGuestureEnable(false);
        final WindowBookListEdit editWindow = new WindowBookListEdit(this);
        editWindow.setIntruduce(book.mBookIntruduce);
        // Type 2 marks the single-book blurb editor; onClickComplete checks the type again before
        // acting, and showEditInfoWindow uses type 1 for the list's own name and introduction.
        editWindow.setCurrentType(2);
        editWindow.setIBookListClickListener(new WindowBookListEdit.IBookListClickListener() {

            @Override
            public void onClickComplete(WindowBookListEdit.Content content) {
                if (editWindow.getCurrentType() == 2) {
                    // The loop only checks that the book's id is found among the loaded books;
                    // when it is, the edit lands on the passed-in book's temp holder, which the
                    // save request then carries inside beanDetail.
                    for (AbsBeanDetail bookDetail : beanDetail.mDetailBookList) {
                        if (book.mBookId.equals(bookDetail.mBookId)) {
                            book.temp.edited = true;
                            book.temp.description = content.description;
                        }
                    }
                    // The list's current name and description are passed, so saveBookListInfo
                    // finds both unchanged and hands nulls for them to updateInfo; the request
                    // then carries only what changed in beanDetail, such as this book's blurb.
                    saveBookListInfo(beanDetail.mBeanUpdate.mName, beanDetail.mBeanUpdate.mDescription);
                }
            }

            @Override
            public void onClickCancel() {
                dismissWindow();
            }

        });
        // The same numeric window id is used by every show, dismiss, isShowing and getWindow call
        // in this class, so there is one edit window slot shared by both editors.
        mControl.show(900000010, editWindow);
    }

    private void dismissWindow() {
        setGuestureEnable(true);
        mControl.dissmiss(900000010);
    }

    /**
     * The adapter is null until refreshViews has received a non-empty book list, so calls made
     * before then do nothing.
     */
    public void refreshList() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Enabled and disabled states each swap text color and background together, so the button's
     * look always tracks whether it can be clicked.
     */
    private void setAddButtonEnabled(boolean enable) {
        if (enable) {
            addBookView.setEnabled(true);
            addBookView.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
            addBookView.setBackgroundResource(R.drawable.booklist_add_book_selector);

        } else {
            addBookView.setEnabled(false);
            addBookView.setTextColor(APP.getResources().getColor(R.color.color_dark_text_disable));
            addBookView.setBackgroundResource(R.drawable.booklist_add_book_unalbe);
        }
    }

    /**
     * Brings the header back to read-only mode: the plain name and introduction views show, their
     * edit fields hide, the menu follows the list's visibility, and the list redraws.
     */
    public void switchToNormal() {
        status = Status.STATUS_NORMAR;
        setAddButtonEnabled(true);
        nameView.setVisibility(View.VISIBLE);
        nameEdit.setVisibility(View.GONE);
        introduceView.setVisibility(View.VISIBLE);
        introduceEdit.setVisibility(View.GONE);
        updateMenuVisibility();
        mToolbar.setTitle(APP.getString(R.string.booklist_detail_edit));
        refreshList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bookAdded is static, so it is cleared here; a true value left by an earlier instance
        // would otherwise make finish report a book added that this screen never added.
        bookAdded = false;
        Intent intent = getIntent();
        // Id and name come from the launching intent and may be null; onViewClick checks them
        // before opening the supplement or comment lists.
        bookListId = intent.getStringExtra("bookListId");
        bookListName = intent.getStringExtra("bookListName");

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initListener() {
        // Header views are bound in initView, so this relies on super.initListener being reached
        // after initView has set them, otherwise these calls would hit null fields.
        super.initListener();

        commentLayout.setOnClickListener(clickListener);
        nameView.setOnClickListener(clickListener);
        introduceView.setOnClickListener(clickListener);
        replenishSwitchView.setOnClickListener(clickListener);
        switchIcon.setOnClickListener(clickListener);
        addBookView.setOnClickListener(clickListener);
        // Input caps: 15 characters for the name and 1000 for the introduction, enforced by the
        // shared Util helper.
        Util.limitInputLength(nameEdit, 15);
        Util.limitInputLength(introduceEdit, 1000);
        // The introduction field sits inside the scrolling list; on touch down the parent is told
        // not to intercept, so a drag scrolls the text field instead of the list, and on touch up
        // the list gets control back.
        introduceEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 父控件不拦截
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // 父控件拦截
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returning false leaves the event to the EditText itself, so cursor placement and
                // its own scrolling still work.
                return false;
            }
        });
        // When the list stops scrolling the soft keyboard is hidden, which keeps it from covering
        // rows after the user scrolls away from a field.
        listView.setIOnScrollIdleListener(new ViewLoadMore.OnScrollIdleListener() {

            @Override
            public void onScrollIdle() {
                UiUtil.hideVirtualKeyboard(APP.getAppContext(), listView);
            }
        });
    }

    @Override
    protected void initView() {
        super.initView();
        // The header is inflated from its own layout and every header view is looked up in it, so
        // these ids must exist in booklist_detail_edit_head or the casts below get null.
        headerView = View.inflate(APP.getAppContext(), R.layout.booklist_detail_edit_head, null);
        collectNumView = (TextView) (headerView.findViewById(R.id.booklist_collect_num_tv));
        commentLayout = (LinearLayout) headerView.findViewById(R.id.ll_comment);
        commentNumView = (TextView) headerView.findViewById(R.id.booklist_comment_num_tv);
        likeNumView = (TextView) headerView.findViewById(R.id.booklist_like_num_tv);
        tagView = (TextView) headerView.findViewById(R.id.booklist_tag_tv);
        userNameView = (TextView) headerView.findViewById(R.id.booklist_username_tv);
        userLevelView = (TextView) headerView.findViewById(R.id.booklist_user_level_tv);
        nameView = (TextView) headerView.findViewById(R.id.booklist_name_tv);
        introduceView = (TextView) headerView.findViewById(R.id.booklist_intruduce_tv);
        askView = (TextView) headerView.findViewById(R.id.ask_booklist_tv);
        timeView = (TextView) headerView.findViewById(R.id.booklist_time_tv);
        addBookView = (TextView) headerView.findViewById(R.id.add_book);
        switchIcon = (ImageView) headerView.findViewById(R.id.booklist_switch_iv);
        nameEdit = (EditText) headerView.findViewById(R.id.booklist_name_etv);
        introduceEdit = (EditText) headerView.findViewById(R.id.booklist_intruduce_etv);
        // The header is added first and the adapter left null; refreshViews installs a real
        // adapter only once books have loaded, so until then only the header shows.
        listView.addHeaderView(headerView);
        // Starts with the closed icon; refreshViews swaps it once the list's real setting is
        // known.
        setIconDrawable(R.drawable.booklist_replenish_close);
        listView.setAdapter(null);
    }

    /**
     * Loads the bitmap through VolleyLoader and shows it as the top compound drawable at 20dp
     * square, e.g. 40 by 40 pixels on a 2x screen; the text becomes three spaces so the view shows
     * the icon above blank text.
     */
    private void setIconDrawable(int drawableId) {
        Bitmap bmp = VolleyLoader.getInstance().get(APP.getAppContext(), drawableId);
        BitmapDrawable bd = new BitmapDrawable(bmp);
        int width = Util.dipToPixel2(getApplicationContext(), 20);
        bd.setBounds(0, 0, width, width);
        replenishSwitchView.setGravity(Gravity.CENTER_VERTICAL);
        replenishSwitchView.setText("   ");
        replenishSwitchView.setCompoundDrawables(null, bd, null, null);
    }

    /**
     * beanDetail is replaced by an empty BeanDetail before parsing; if the msg field fails the
     * check the screen keeps that empty bean, while a null from parseBean leaves beanDetail null,
     * which refreshViews turns into the error view.
     */
    private void parseDetail(String msg) {
        beanDetail = new BeanDetail();
        try {
            JSONObject json = new JSONObject(msg);
            if ("".equalsIgnoreCase(json.getString("msg"))) {
                JSONObject bodyJson = json.getJSONObject("body");
                beanDetail = BeanDetailParser.parseBean(bodyJson);
                if (beanDetail == null) {
                    return;
                }
                // From here each step fills one part of the bean; a JSONException partway, e.g. a
                // missing addition_books object, is only logged and leaves the bean with the parts
                // already set.
                totalBookCount = beanDetail.mBeanUpdate.mTotalBookCount;
                JSONArray books = bodyJson.getJSONArray("books");
                beanDetail.mDetailBookList = BeanDetailParser.parseBooks(books);
                JSONObject addtionBookjson = bodyJson.getJSONObject("addition_books");
                // optInt gives 0 when total is absent, but the getJSONArray on the next line still
                // throws if the inner array is missing.
                beanDetail.mBeanUpdate.mTotalRepNum = addtionBookjson.optInt("total");
                JSONArray replenishBooks = addtionBookjson.getJSONArray("addition_books");
                beanDetail.mReplenishBookList = BeanDetailParser.parseReplenishBooks(replenishBooks);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private HttpCallback dataCallback = new HttpCallback() {
        @Override
        public void onHttpEvent(int retCode, Object obj) {
            // Only return code 5 with a body is parsed; any other code leaves the screen as it
            // was, with no error view and no toast.
            if (retCode == 5 && obj != null) {
                String responseString = (String) obj;
                parseDetail(responseString);
                // refreshViews posts its work to the UI thread, since this callback may arrive on
                // a network thread.
                refreshViews();

            }
        }
    };

    private void refreshViews() {
        runOnUiThread(new Runnable() {
            @SuppressLint("")
            @Override
            public void run() {
                // A null bean comes only from parseBean returning null in parseDetail; the error
                // view then shows and its click calls loadData again.
                if (beanDetail == null) {
                    errorView.setVisibility(View.VISIBLE);
                    return;
                }
                errorView.setVisibility(View.GONE);
                // Type 2 shows the ask label and type 1 hides it; any other type leaves the label
                // as it already was.
                if (2 == beanDetail.mType) {
                    askView.setVisibility(View.VISIBLE);
                } else if (1 == beanDetail.mType) {
                    askView.setVisibility(View.GONE);
                }
                // The page counter moves up on every successful load, including a reload after
                // books are added.
                currentPage++;
                if (beanDetail.mDetailBookList != null && beanDetail.mDetailBookList.size() > 0) {
                    // A fresh adapter is built for each load rather than reusing the old one; an
                    // empty or missing book list sets the count to 0 and leaves any earlier
                    // adapter in place.
                    setBookCount(beanDetail.mDetailBookList.size());
                    listView.setVisibility(View.VISIBLE);
                    adapter = new BookListDetailAdapter(null, beanDetail.mDetailBookList, ActivityDetailEdit.this, true, bookListId);
                    adapter.setListType(beanDetail.mType);
                    listView.setILoadMoreListener(loadMoreListener);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } else
                    setBookCount(0);
                // The creation time is turned into a string with + "" before formatting, so a
                // numeric field goes through formatTime as text.
                String create_time = BookListDetailHelper.formatTime(beanDetail.mCreateTime + "");//创建时间
                timeView.setText(create_time);
                tagView.setText(APP.getString(R.string.booklist_detail_tag) + beanDetail.mTag);
                collectNumView.setText(beanDetail.mFavNum + "");//收藏
                commentNumView.setText(beanDetail.mCommentNum + "");//评论
                likeNumView.setText(beanDetail.mLikeNum + "");//赞
                nameView.setText(beanDetail.mBeanUpdate.mName);
                String introduce = beanDetail.mBeanUpdate.mDescription;
                setIntroduce(introduce);

                // Only a case-insensitive yes counts as open; any other value, including null,
                // shows the closed icon.
                if ("yes".equalsIgnoreCase(beanDetail.mBeanUpdate.mCanAdd)) {//设置补书的开关
                    setIconDrawable(R.drawable.booklist_replenish_open);
                } else {
                    setIconDrawable(R.drawable.booklist_replenish_close);
                }
                // Only a case-insensitive public shows the toolbar menu and the visible icon; any
                // other value hides the menu, matching updateMenuVisibility.
                if ("public".equalsIgnoreCase(beanDetail.mBeanUpdate.mIsPublic)) {

                    if (toolMenu != null && toolMenu.getMenuView() != null) {
                        toolMenu.getMenuView().setVisibility(View.VISIBLE);
                    }
                    switchIcon.setImageResource(R.drawable.booklist_switch_icon_visible);
                } else {//其他人不可见
                    if (toolMenu != null && toolMenu.getMenuView() != null) {
                        toolMenu.getMenuView().setVisibility(View.GONE);
                    }
                    switchIcon.setImageResource(R.drawable.booklist_switch_icon_invisible);
                }
            }
        });
    }

    /**
     * An empty or null introduction shows a prompt in the accent color instead, which also tells
     * the owner the text can be tapped to add one.
     */
    private void setIntroduce(String introduce) {
        if (TextUtils.isEmpty(introduce)) {
            introduceView.setText(APP.getString(R.string.booklist_detail_add_description));
            introduceView.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
        } else {
            introduceView.setText(introduce);
            introduceView.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
        }
        // Line count is known only after layout, so the check waits for the next global layout
        // pass and removes the listener at once, so it runs one time per call.
        introduceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                introduceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int line = introduceView.getLineCount();
                // Keeps three lines: with five lines and the third ending at offset 60,
                // getLineEnd(2) is 60, characters 0 to 58 stay and three dots are added, dropping
                // the third line's last character to make room.
                if (line > 3) {
                    int end = introduceView.getLayout().getLineEnd(2);
                    String new_texts = introduceView.getText().subSequence(0, end - 1) + "" + "...";
                    introduceView.setText(new_texts);
                }
            }
        });
    }

    /**
     * Same visibility rule as in refreshViews, kept here so switchToNormal can reapply it; nothing
     * happens before beanDetail exists.
     */
    private void updateMenuVisibility() {
        if (beanDetail != null) {
            if ("public".equalsIgnoreCase(beanDetail.mBeanUpdate.mIsPublic)) {
                if (toolMenu != null && toolMenu.getMenuView() != null) {
                    toolMenu.getMenuView().setVisibility(View.VISIBLE);
                }
            } else {
                if (toolMenu != null && toolMenu.getMenuView() != null) {
                    toolMenu.getMenuView().setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed and handed to handleBack, so an open edit window closes first
        // and the screen finishes only on a second press.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                return true;
            default:
                return super.onKeyDown(keyCode, event);

        }
    }

    public Status getStatus() {
        return status;
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.booklist_detail_edit);
    }

    @Override
    protected void loadData() {
        // The request object is made once and reused for every later load.
        if (bookListRequest == null) {
            bookListRequest = new BookListRequest();
        }
        // The literal "true" here is the same value getEditFlag returns.
        bookListRequest.requestDetail(bookListId, "true", dataCallback);
    }

    @Override
    protected void onViewClick(View v) {
        // Opening the supplement list needs the bean, the id and the name; a missing one shows the
        // network error toast instead of opening with empty data.
        if (v == replenishView) {
            if (beanDetail == null || TextUtils.isEmpty(bookListId) || TextUtils.isEmpty(bookListName)) {
                APP.showToast(R.string.tip_net_error);
                return;
            }
            ReplenishListEntrance.open(APP.getCurrActivity(), beanDetail.mBeanUpdate.mTotalRepNum, bookListId, bookListName, beanDetail.mBeanUpdate.mCanAdd);
        } else if (v == nameView || v == introduceView) {
            showEditInfoWindow();
        } else if (v == commentLayout) {
            if (beanDetail == null || TextUtils.isEmpty(bookListId)) {
                APP.showToast(R.string.tip_net_error);
                return;
            }
            CommentListEntrance.open(this, bookListId, beanDetail.mBeanUpdate.mName, beanDetail.mBeanUpdate.mCanAdd);
        } else if (v == errorView) {
            // With no network, per DeviceInfor's -1, a toast shows and no request is sent;
            // otherwise the detail is fetched again.
            if (DeviceInfor.getNetType(APP.getAppContext()) == -1) {
                APP.showToast(R.string.booklist_nonet_toast);
                return;
            }
            loadData();
        } else if (v == switchIcon) {
            // The first string passed is the second popup entry and the second string the first
            // entry, so the first entry means public or open and the second private or closed, as
            // the handlers in showSwitchPopup expect.
            showSwitchPopup(switchIcon, APP.getString(R.string.booklist_detail_for_self), APP.getString(R.string.booklist_detail_for_all));
        } else if (v == replenishSwitchView) {
            showSwitchPopup(replenishSwitchView, APP.getString(R.string.booklist_detail_close), APP.getString(R.string.booklist_detail_open));
        } else if (v == addBookView) {
            // Request code 4358 is the one onActivityResult checks to reload the list after the
            // add-book screen returns.
            startAddBookActivity(2, 4358);
        }
    }

    private void showEditInfoWindow() {
        // Without a loaded bean there is no description to prefill, so the editor does not open.
        if (beanDetail == null)
            return;
        setGuestureEnable(false);
        final WindowBookListEdit editWindow = new WindowBookListEdit(this);
        editWindow.setCurrentType(1);
        if (nameView.getText() != null)
            editWindow.setBookListName(nameView.getText().toString());
        // The name is taken from the on-screen text, but the introduction from the bean, because
        // the on-screen view may hold the prompt or a cut, dotted version.
        String introduce = beanDetail.mBeanUpdate.mDescription;
        if (TextUtils.isEmpty(introduce)) {
            editWindow.setIntruduce("");
        } else {
            editWindow.setIntruduce(introduce);
        }
        editWindow.setIBookListClickListener(new WindowBookListEdit.IBookListClickListener() {

            @Override
            public void onClickComplete(WindowBookListEdit.Content content) {
                if (editWindow.getCurrentType() == 1) {
                    WindowBookListEdit.BookListContent fixContent = (WindowBookListEdit.BookListContent) content;
                    // An all-blank name is refused with a toast and the window stays open; the
                    // description may be empty.
                    if (TextUtils.isEmpty(fixContent.name.trim())) {
                        APP.showToast(APP.getString(R.string.booklist_detail_name_is_empty));
                        return;
                    }
                    saveBookListInfo(fixContent.name, fixContent.description);
                }
            }

            @Override
            public void onClickCancel() {
                dismissWindow();
            }

        });
        mControl.show(900000010, editWindow);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the add-book screen, whatever its result code, marks the content changed
        // and reloads the detail and toolbar.
        if (requestCode == 4358) {
            contentChanged = true;
            bookAdded = true;
            // update book list
            reloadData();
            initToolbar();
        }
    }

    private void saveBookListInfo(final String name, final String description) {
        // Three guards before sending: a save already in flight, a second tap inside the
        // quick-click window, and no loaded bean.
        if (updating)
            return;
        if (BookListDetailHelper.isQuickClick())
            return;
        if (beanDetail == null) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        // The flag is raised before the request and cleared in the callback, on the error, failure
        // and success branches.
        updating = true;
        BookListRequest r = new BookListRequest();
        String nameText = null, introduceText = null;
        // Only changed fields are sent and unchanged ones go as null; e.g. renaming a list while
        // keeping its description sends just the new name.
        if (!beanDetail.mBeanUpdate.mName.equals(name))
            nameText = name;
        if (!beanDetail.mBeanUpdate.mDescription.equals(description))
            introduceText = description;
        r.updateInfo(nameText, introduceText, beanDetail, new HttpCallback() {

            @Override
            public void onHttpEvent(int retCode, Object obj) {
                if (retCode != 0) {
                    if (retCode == 5) {
                        try {
                            if (obj != null) {
                                String msg = (String) obj;
                                JSONObject json = new JSONObject(msg);
                                final int result = json.getInt("code");
                                // A nonzero code in the body means the server refused the change;
                                // the window stays open by returning before the dismiss at the
                                // end, so the prompt below can be read.
                                if (result != 0) {
                                    final String message = json.getString("msg");
                                    updating = false;
                                    final WindowBookListEdit window = (WindowBookListEdit) mControl.getWindow(900000010);
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // 31213 puts the message under the title field, 31214
                                            // and 31216 under the content field, 31215 under both;
                                            // any other code becomes a toast.
                                            if (result == 31213) {
                                                window.getTitlefilterPromptTv().setVisibility(View.VISIBLE);
                                                window.getTitlefilterPromptTv().setText(message);
                                            } else if (result == 31214) {
                                                window.getContentfilterPromptTv().setVisibility(View.VISIBLE);
                                                window.getContentfilterPromptTv().setText(message);
                                            } else if (result == 31215) {
                                                window.getContentfilterPromptTv().setVisibility(View.VISIBLE);
                                                window.getTitlefilterPromptTv().setVisibility(View.VISIBLE);
                                                window.getContentfilterPromptTv().setText(message);
                                                window.getTitlefilterPromptTv().setText(message);
                                            } else if (result == 31216) {
                                                window.getContentfilterPromptTv().setVisibility(View.VISIBLE);
                                                window.getContentfilterPromptTv().setText(message);
                                            } else {
                                                APP.showToast(message);
                                            }
                                        }
                                    });
                                    return;
                                }
                                // The success path writes the new values on the UI thread and only
                                // then clears updating, so no second save starts while the screen
                                // still shows old text.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        applyUpdatedInfo(name, description);
                                        updating = false;
                                    }

                                });
                            } else {
                                updating = false;
                                APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                            }
                        } catch (Exception e) {
                            dismissEditWindow();
                            updating = false;
                            APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                        }
                    }
                } else {
                    updating = false;
                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                }
                // Reached on every path except the refused-change return above, so a success or
                // failure closes the editor.
                dismissEditWindow();
            }
        });
    }

    /**
     * Edit mode is on while switchToNormal redraws the list, then the posted task turns it off in
     * a later handler message, after the current one finishes.
     */
    private void applyUpdatedInfo(String name, String description) {
        contentChanged = true;
        setAdapterEditMode(true);
        switchToNormal();
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                setAdapterEditMode(false);
            }
        });
        // The accepted name and description are copied into the bean, so the next save compares
        // against them and does not send them again.
        beanDetail.mBeanUpdate.mName = name;
        beanDetail.mBeanUpdate.mDescription = description;
        nameView.setText(name);
        setIntroduce(description);
        APP.showToast(APP.getString(R.string.booklist_detail_update_sucess));
    }

    private void handleBack() {
        // The edit window is checked by its shared id; when it is showing, back closes it instead
        // of leaving the screen.
        if (mControl != null && mControl.isShowing(900000010)) {
            dismissEditWindow();
        } else {
            finish();
        }
    }

    private void dismissEditWindow() {
        // Posted to the UI thread, since saveBookListInfo calls this from its network callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setGuestureEnable(true);
                mControl.dissmiss(900000010);
            }
        });
    }

    private void setAdapterEditMode(boolean b) {
        if (adapter != null)
            adapter.setEditMode(b);
    }

    /**
     * Guards saveBookListInfo against overlapping saves; read and written from the network
     * callback and the UI thread.
     */
    private boolean updating = false;

    private void showSwitchPopup(final View anchor, String name1, String name2) {
        // Popup width is the wider of the two labels at 12sp plus 15dp padding on each side, at
        // least 100dp: labels of 40 and 60 pixels on a 2x screen give 60 + 60 = 120, raised to the
        // 200-pixel floor.
        Paint paint = new Paint(); // 计算弹窗宽度
        paint.setTextSize(Util.sp2px(APP.getAppContext(), 12.0F));
        float width = Math.max(paint.measureText(name1), paint.measureText(name2)) + Util.dipToPixel(APP.getAppContext(), 15.0F) * 2;
        width = Math.max(width, Util.dipToPixel(APP.getAppContext(), 100.0F));
        // showAsDropDown places the popup below the anchor, so moving it up by the anchor's height
        // lines its top with the anchor's top.
        int yOffset = -anchor.getMeasuredHeight();
        // The night layout is picked from the reading config so the popup follows the night
        // setting.
        int layout = ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.layout.booklist_detail_pop_switch_night : R.layout.booklist_detail_pop_switch;
        final BookListPopupWindow popup = new BookListPopupWindow(ViewInflater.inflate(IreaderApplication.getInstance(), layout), (int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setSecondText(name1);
        popup.setFirstText(name2);
        popup.setOnPopupClickListener(new BookListPopupWindow.OnPopupClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes before anything else, so a tap that is then dropped as a quick
                // click or a no-op still closes it.
                popup.dismiss();
                if (v == popup.getFirstView()) {
                    if (BookListDetailHelper.isQuickClick())
                        return;
                    if (anchor == replenishSwitchView) {
                        if (beanDetail == null) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }
                        // Already open means nothing to send; the early return skips a request
                        // that would change nothing.
                        if ("yes".equalsIgnoreCase(beanDetail.mBeanUpdate.mCanAdd)) {
                            return;
                        }
                        // The old value is kept and the new one written into the bean before the
                        // request, because updateSetting takes the whole bean and sends its
                        // current settings.
                        final String oldCanAdd = beanDetail.mBeanUpdate.mCanAdd;
                        beanDetail.mBeanUpdate.mCanAdd = "yes";
                        BookListRequest request = new BookListRequest();
                        request.updateSetting(beanDetail, new HttpCallback() {

                            @Override
                            public void onHttpEvent(int retCode, Object obj) {
                                // The setting stands only once the server has taken it.
                                beanDetail.mBeanUpdate.mCanAdd = oldCanAdd;
                                if (retCode != 0) {
                                    if (retCode == 5) {
                                        try {
                                            if (obj != null) {
                                                String msg = (String) obj;
                                                JSONObject json = new JSONObject(msg);
                                                // Only a reply whose msg passes this check sets the
                                                // value again and swaps the icon; any other msg
                                                // leaves the old value restored with no toast.
                                                if ("".equalsIgnoreCase(json.getString("msg"))) {
                                                    contentChanged = true;
                                                    beanDetail.mBeanUpdate.mCanAdd = "yes";
                                                    APP.showToast(APP.getString(R.string.booklist_detail_name_can_add));
                                                    runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            setIconDrawable(R.drawable.booklist_replenish_open);
                                                        }
                                                    });
                                                }

                                            } else {
                                                APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                            }
                                        } catch (Exception e) {
                                            APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                        }
                                    }
                                } else {
                                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                }
                            }
                        });
                    } else if (anchor == switchIcon) {
                        if (beanDetail == null) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }
                        // Already public means no request; the same check on private in the second
                        // branch keeps changeCount counting only real switches.
                        if ("public".equalsIgnoreCase(beanDetail.mBeanUpdate.mIsPublic)) {
                            return;
                        }
                        final String oldIsPublic = beanDetail.mBeanUpdate.mIsPublic;
                        beanDetail.mBeanUpdate.mIsPublic = "public";
                        BookListRequest request = new BookListRequest();
                        request.updateSetting(beanDetail, new HttpCallback() {

                            @Override
                            public void onHttpEvent(int retCode, Object obj) {
                                // The setting stands only once the server has taken it.
                                beanDetail.mBeanUpdate.mIsPublic = oldIsPublic;
                                if (retCode != 0) {
                                    if (retCode == 5) {
                                        try {
                                            if (obj != null) {
                                                String msg = (String) obj;
                                                JSONObject json = new JSONObject(msg);
                                                // 设置成功
                                                if ("".equalsIgnoreCase(json.getString("msg"))) {
                                                    contentChanged = true;
                                                    // Together with the matching increment on the
                                                    // private branch, this makes changeCount odd exactly
                                                    // when the visibility differs from the loaded one,
                                                    // provided the list started as public or private.
                                                    changeCount++;
                                                    beanDetail.mBeanUpdate.mIsPublic = "public";
                                                    APP.showToast(APP.getString(R.string.booklist_detail_name_all_see));
                                                    runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            if (toolMenu != null && toolMenu.getMenuView() != null) {
                                                                toolMenu.getMenuView().setVisibility(View.VISIBLE);
                                                            }
                                                            switchIcon.setImageResource(R.drawable.booklist_switch_icon_visible);
                                                        }
                                                    });
                                                }

                                            } else {
                                                APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                            }
                                        } catch (Exception e) {
                                            APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                        }
                                    }
                                } else {
                                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                }
                            }
                        });
                    }

                } else if (v == popup.getSecondView()) {
                    if (BookListDetailHelper.isQuickClick())
                        return;
                    if (anchor == replenishSwitchView) {
                        if (beanDetail == null) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }
                        // Already closed means nothing to send; the closed value written below is
                        // the same literal this check compares against.
                        if ("".equalsIgnoreCase(beanDetail.mBeanUpdate.mCanAdd)) {
                            return;
                        }

                        final String oldCanAdd = beanDetail.mBeanUpdate.mCanAdd;
                        beanDetail.mBeanUpdate.mCanAdd = "";
                        BookListRequest request = new BookListRequest();
                        request.updateSetting(beanDetail, new HttpCallback() {

                            @Override
                            public void onHttpEvent(int retCode, Object obj) {
                                // The setting stands only once the server has taken it.
                                beanDetail.mBeanUpdate.mCanAdd = oldCanAdd;
                                if (retCode != 0) {
                                    if (retCode == 5) {
                                        try {
                                            if (obj != null) {
                                                String msg = (String) obj;
                                                JSONObject json = new JSONObject(msg);
                                                // 设置成功
                                                if ("".equalsIgnoreCase(json.getString("msg"))) {
                                                    contentChanged = true;
                                                    beanDetail.mBeanUpdate.mCanAdd = "";
                                                    APP.showToast(APP.getString(R.string.booklist_detail_name_can_not_add));
                                                    runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            setIconDrawable(R.drawable.booklist_replenish_close);
                                                        }
                                                    });
                                                }

                                            } else {
                                                APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                            }
                                        } catch (Exception e) {
                                            APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                        }
                                    }
                                } else {
                                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                }
                            }
                        });
                    } else if (anchor == switchIcon) {
                        if (beanDetail == null) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }

                        // Already private means no request, so a repeat tap does not add to
                        // changeCount.
                        if ("private".equalsIgnoreCase(beanDetail.mBeanUpdate.mIsPublic)) {
                            return;
                        }

                        final String oldIsPublic = beanDetail.mBeanUpdate.mIsPublic;
                        beanDetail.mBeanUpdate.mIsPublic = "private";
                        BookListRequest request = new BookListRequest();
                        request.updateSetting(beanDetail, new HttpCallback() {

                            @Override
                            public void onHttpEvent(int retCode, Object obj) {
                                // The setting stands only once the server has taken it.
                                beanDetail.mBeanUpdate.mIsPublic = oldIsPublic;
                                if (retCode != 0) {
                                    if (retCode == 5) {
                                        try {
                                            if (obj != null) {
                                                String msg = (String) obj;
                                                JSONObject json = new JSONObject(msg);
                                                // 设置成功
                                                if ("".equalsIgnoreCase(json.getString("msg"))) {
                                                    contentChanged = true;
                                                    // Counts this switch so finish can tell by parity
                                                    // whether the visibility ended up changed.
                                                    changeCount++;
                                                    beanDetail.mBeanUpdate.mIsPublic = "private";
                                                    APP.showToast(APP.getString(R.string.booklist_detail_name_self_see));
                                                    runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            if (toolMenu != null && toolMenu.getMenuView() != null) {
                                                                toolMenu.getMenuView().setVisibility(View.GONE);
                                                            }
                                                            switchIcon.setImageResource(R.drawable.booklist_switch_icon_invisible);
                                                        }
                                                    });
                                                }

                                            } else {
                                                APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                            }
                                        } catch (Exception e) {
                                            APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                        }
                                    }
                                } else {
                                    APP.showToast(APP.getString(R.string.booklist_detail_update_fail));
                                }
                            }
                        });
                    }

                }
            }
        });

        try {
            // Showing can throw, e.g. when the activity window is gone; the failure is dropped and
            // no popup shows.
            popup.showAsDropDown(anchor, 0, yOffset);

        } catch (Exception e) {
            // ignore error
        }

    }

    @Override
    protected void onDestroy() {
        // Unbinds the player icon bound in assembleToolbar before the activity is torn down.
        PlayTrendsBinder.unbind(playTrendsView);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // An open guide window takes the back key first and is closed by it; otherwise the key
        // goes on to onKeyDown.
        if (null != guideWindow && guideWindow.isShowing() && KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            guideWindow.dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        // A book added wins: result 4359 is sent even if visibility also changed, and no canShare
        // extra goes with it.
        if (bookAdded) {
            setResult(4359);
        } else {
            // An odd count means the visibility differs from the start, so 4361 carries the
            // current value under canShare; an even count sets no result at all.
            if (changeCount % 2 == 1 && beanDetail != null) {
                Intent localIntent = new Intent();
                localIntent.putExtra("canShare", beanDetail.mBeanUpdate.mIsPublic);
                setResult(4361, localIntent);
            }
        }
        super.finish();
    }

    private PlayTrendsView playTrendsView;

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.booklist_detail_edit);
        mToolbar.inflateMenu(R.menu.menu_booklistdetail_edit);
        //播放器图标
        playTrendsView = new PlayTrendsView(this);
        playTrendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        playTrendsView.setPadding(padding, padding, padding, padding);
        mToolbar.addActionView(playTrendsView);
        PlayTrendsBinder.bind(playTrendsView);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // A tap inside the quick-click window is consumed and dropped before handleMenuClick runs.
        if (Util.inQuickClick()) {
            return true;
        }
        handleMenuClick();
        return super.onToolMenuItemClick(item);
    }

    @Override
    public void onNavigationClick(View view) {
        // The toolbar's navigation button behaves like the back key, closing the edit window first
        // when it is showing.
        handleBack();
    }

    @Override
    protected String getEditFlag() {
        return "true";
    }
}
