/*
 * Displays one book list: a header with a collage of up to four covers over a blurred backdrop,
 * owner details, counters and a collapsible introduction, then a paged list of the list's books,
 * and, once every book is loaded, a footer of replenish books. onCreate takes the list id from the
 * arguments, and onCreateView either rebinds a saved BeanDetail or calls showDataOrNoNet, which
 * calls loadData to request the detail. The raw response goes to responseBody, and on the main
 * thread bindDetail parses it into detail and fillData renders it; the bind waits until
 * onAnimation if a transition is still running. Further pages come through loadMoreListener, which
 * uses page, hasMore, loadingMore, loadedCount and totalCount; reload resets these fields, and
 * most activity results call it.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.Entrance.BookListEntrance;
import com.torbedor.iReader.Entrance.CommentEntrance;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.DefaultShareCallback;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.tools.BitmapHelper;
import com.torbedor.iReader.tools.StringUtils;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.extension.view.BookShelfMenuView;
import com.torbedor.iReader.ui.extension.view.CircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.general.ListLayoutView;
import com.torbedor.iReader.ui.presenter.BookListDetailPresenter;
import com.torbedor.iReader.ui.view.CustomListView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.TitleBarLayout;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.net.HttpCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import theme.StatusBarTheme;
import playtrends.PlayTrendsBinder;

/**
 * 书单详情
 */
public class BookListDetailFragment extends BaseFragment<BookListDetailPresenter>
        implements CustomListView.OnHeadOffsetChangedListener {

    /**
     * JSON field names of the book-list object in the detail response; within this class only
     * BOOKS, ADDITION_BOOKS and ADDITION_TOTAL are read, by parseDetail.
     */
    class BookListKeys {
        static final String UPDATE_TIME = "update_time";
        static final String DESCRIPTION = "description";
        static final String COMMENT_NUM = "comment_num";
        static final String TOTAL = "total";
        static final String USER_NICK = "user_nick";
        static final String CAN_ADD = "can_add";
        static final String CREATE_TIME = "create_time";
        static final String NAME = "name";
        static final String IS_PUBLIC = "is_public";
        static final String ID = "id";
        static final String COUNT = "count";
        static final String LIKE = "like";
        static final String USER_LEVEL = "user_level";
        /**
         * The same name is used twice: once for the nested object in the body and once for the
         * array inside that object.
         */
        static final String ADDITION_BOOKS = "addition_books";
        /**
         * Shares the string "total" with TOTAL without clashing, because parseDetail reads it from
         * the nested addition_books object and not from the top-level body.
         */
        static final String ADDITION_TOTAL = "total";
        static final String BOOKS = "books";
        static final String USER_NAME = "user_name";
        static final String FAV_NUM = "fav_num";
        static final String TAGS = "tags";
        static final String TYPE = "type";
        static final String LIKABLE = "likable";
        static final String FAVORITE_ABLE = "favorite_able";
        static final String AVATAR = "avatar";
        static final String STATUS = "status";
    }

    /**
     * JSON field names for a single book entry in the list's books array.
     */
    class BookKeys {
        static final String LIKABLE = "likable";
        static final String DESCRIPTION = "description";
        static final String COVER = "cover";
        static final String IS_ISBN = "is_isbn";
        static final String BOOK_TYPE = "book_type";
        static final String FEE_UNIT = "fee_unit";
        static final String NAME = "name";
        static final String LIKE = "like";
        static final String COPYRIGHT = "copyright";
        static final String AUTHOR = "author";
        static final String READABLE = "readable";
        static final String ID = "id";
        static final String IS_REMOVED = "is_removed";
        static final String CAN_ADD_BOOKSHELF = "can_add_bookshelf";
    }

    /**
     * JSON field names for a comment entry attached to a book list.
     */
    class CommentKeys {
        static final String NICK_NAME = "nick_name";
        static final String CMNT_ID = "cmnt_id";
        static final String NAME = "name";
        static final String BOOK_ID = "book_id";
        static final String AUTHOR = "author";
        static final String LIKE_NUM = "like_num";
    }

    /**
     * checkBookLimit compares the list's reported total against this value; a total of 300 or more
     * blocks opening the add-book screen and shows a toast instead.
     */
    public static final int MAX_BOOK_COUNT = 300;
    /**
     * Static, so one flag is shared by every instance. onCreate clears it, and a result with
     * request code 4359 or 4354 sets it before the reload.
     */
    public static boolean needRefresh = false;
    /**
     * 分享设定状态的key
     */
    protected static final String CAN_SHARE_KEY = "canShare";
    /**
     * Results with this request code go only to replenishContainer.onReplenishResult; unlike every
     * other code, they do not trigger a reload.
     */
    public static final int REQUEST_REPLENISH = 1;
    public static final int MODE_NORMAL = 1;
    public static final int MODE_EDIT = 2;

    /**
     * One-based page index for requestBooks. fillData counts the first page, which arrives inside
     * the detail response, and appendBooks counts each extra page. For example, page is 2 after
     * the detail is bound and 3 after the first load-more succeeds.
     */
    protected int page = 1;
    /**
     * Stops a second load-more request from starting while one is in flight. It is set before the
     * request and cleared on the UI thread when a response with code 0 or 5 has been handled.
     */
    protected boolean loadingMore;
    /**
     * Becomes false once loadedCount reaches totalCount or the server returns an empty page; after
     * that, load-more requests stop and the replenish footer is shown.
     */
    protected boolean hasMore = true;
    /**
     * Running number of books shown in the main list. updateLoadedCount adds to it, and reload
     * sets it back to zero.
     */
    protected int loadedCount = 0;
    /**
     * Number of books the server reports for the whole list. parseDetail sets it, and the value is
     * saved and restored with the instance state.
     */
    protected int totalCount;

    protected ViewLoadMore listView;
    protected BookListDetailAdapter bookAdapter;
    protected View headView;
    protected TextView collectNumView, commentNumView, likeNumView, tagView, userNameView, userLevelView, titleView,
            introduceView, hintView, askView, shareNumView;
    /**
     * 空View
     */
    protected TextView emptyView;
    protected ViewCenterDrawableTV headReplenishDefaultView, replenishDefaultView;
    private ViewHeadDetail headDetailView;
    private TitleBarLayout titleBar;
    private PlayTrendsView playTrendsView;
    protected View replenishView;
    protected TextView rightContentView;
    private LinearLayout replenishTitleLayout;
    protected TextView leftTitleView, hotView;
    private View divideLine;
    protected ListLayoutView replenishListView;
    private Button editButton;
    private ViewReplenishContainer replenishContainer;
    protected BookListRequest bookListService;
    protected BookListReplenishAdapter replenishAdapter;
    protected RelativeLayout loadMoreView;
    protected View noNetView;

    /**
     * Parsed detail of the current list, or null before the first parse. It is serialized in
     * onSaveInstanceState and read back in onCreateView, so a recreated view can bind without a
     * network request.
     */
    protected BeanDetail detail;
    /**
     * 这个字段是补书时的总数，不适用于其他地方
     */
    protected int totalAddBooks;

    /**
     * Set once a cover has been blurred into the header backdrop, so later covers do not blur
     * again. resetBlur clears it before each reload so the backdrop is rebuilt from fresh covers.
     */
    private boolean blurred = false;
    /**
     * 书单id
     */
    protected String bookListId;
    private TextView hiddenIntroduceView;
    private Drawable dividerDrawable;
    private int dividerHeight;
    /**
     * Starts at 130dp, but initViews replaces it with the header height minus 50dp once the header
     * view exists.
     */
    private int headOffset = Util.dipToPixel(APP.getAppContext(), 130);
    private BallProgressBar loadingProgressBar;
    private TextView introduceDeployView;
    private TextView titleTextView;
    private BookShelfMenuView introduceImageView;
    private LinearLayout addBookLayout, introduceContainer;
    private View dividerLine;
    private View introduceLayout;
    /**
     * True only while onCreateView is running with a saved state. During that time showDataOrNoNet
     * skips the offline check, and loadData binds the restored detail instead of sending a
     * request.
     */
    private boolean isRestoring;
    private LinearLayout editContainer;
    private CircleImageView avatarView;
    private float density;
    /**
     * When a detail response arrives during a fragment animation, the bind is postponed.
     * pendingShowState keeps the silent flag of that load so that onAnimation can replay
     * bindDetail with the same value.
     */
    private boolean pendingAnimation = false, pendingShowState = false;
    private View rootView;
    private View statusBarView;

    /**
     * onResume applies this to the shared status-bar mode each time the fragment returns;
     * setImmersiveStatus changes it.
     */
    private boolean immersiveStatusBar = true;

    public BeanDetail getDetail() {
        return detail;
    }

    /**
     * Raw detail response, written by the HTTP callback and parsed later on the main thread by
     * bindDetail, which may happen after an animation-deferred delay.
     */
    private String responseBody;

    /**
     * Stores the id under the "bookListId" key that onCreate reads. The no-argument constructor
     * has already set a presenter, and this one replaces it with another of the same kind.
     */
    @Deprecated
    public static BookListDetailFragment newInstance(String bookListId) {
        final BookListDetailFragment f = new BookListDetailFragment();
        f.setPresenter(new BookListDetailPresenter(f));
        Bundle args = new Bundle();
        args.putString("bookListId", bookListId);
        f.setArguments(args);
        return f;
    }

    /**
     * One shared listener for the header counters, the no-net view, the title bar, the
     * introduction areas and the replenish load-more row; handleClick tells them apart by view
     * identity.
     */
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleClick(v);
        }
    };

    /**
     * Resets paging to the first page and loads again silently, so the spinner stays hidden while
     * the old content remains visible until the new response is bound. Click listeners are bound
     * again as well.
     */
    protected void reload() {
        page = 1;
        hasMore = true;
        loadedCount = 0;
        totalCount = 0;
        loadingMore = false;
        bindClickListeners();
        loadData(true);
    }

    public BookListDetailFragment() {
        super();
        setPresenter(new BookListDetailPresenter(this));
    }

    /**
     * onCreate clears this as soon as arguments are present, so the decor background in
     * onCreateView is set only when onCreate returned early because it had no arguments.
     */
    private boolean shouldSetBackground = true;

    /**
     * The pending and restoring flags are reset before super so that no stale deferred bind
     * survives recreation. Without arguments, the host activity is finished and bookListId stays
     * null. The divider drawable and the 10dp divider height are cached here for fillData.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        pendingAnimation = false;
        pendingShowState = false;
        isRestoring = false;
        super.onCreate(savedInstanceState);

        needRefresh = false;
        Bundle data = getArguments();

        if (data == null) {
            getActivity().finish();
            return;
        }
        bookListId = data.getString("bookListId");
        shouldSetBackground = false;
        density = getActivity().getResources().getDisplayMetrics().density;
        dividerDrawable = getActivity().getResources().getDrawable(R.drawable.booklist_edit_default);
        dividerHeight = Util.dipToPixel(getActivity(), 10);
    }

    /**
     * Called with false when a fragment transition ends; any detail that arrived during the
     * animation is bound now, with the silent flag it was requested with.
     */
    @Override
    public void onAnimation(boolean isAniming) {
        if (!isAniming && pendingAnimation) {
            bindDetail(pendingShowState);
            pendingAnimation = false;
            pendingShowState = false;
        }
    }

    /**
     * Order matters here: the saved detail and counts are restored before initViews, and
     * showDataOrNoNet runs while isRestoring is still true, so loadData binds from memory. The
     * flag is cleared only afterwards. Failures from the decor cast or a missing first child are
     * swallowed.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            if (shouldSetBackground) {
                ((ViewGroup) getActivity().getWindow().getDecorView()).getChildAt(0)
                        .setBackgroundColor(getResources().getColor(R.color.color_common_theme_background));
            }
        } catch (Throwable tr) {
        }
        // Inflated without a parent, which is why the InflateParams lint warning is suppressed.
        rootView = inflater.inflate(R.layout.booklist_detail, null);
        if (savedInstanceState != null) {
            isRestoring = true;
            detail = (BeanDetail) savedInstanceState.getSerializable("data");
            totalAddBooks = savedInstanceState.getInt("mTotalAddBooks", totalAddBooks);
            totalCount = savedInstanceState.getInt("mTotalCount", totalCount);
        }
        initViews();
        bindClickListeners();

        showDataOrNoNet();
        isRestoring = false;
        return rootView;
    }

    /**
     * The status-bar mode is held by the cover fragment manager, so it is applied again every time
     * this fragment resumes; replenishContainer also receives the resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        getCoverFragmentManager().setStatusBarMode(immersiveStatusBar);
        if (replenishContainer != null) {
            replenishContainer.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (replenishContainer != null) {
            replenishContainer.onPause();
        }
    }

    /**
     * 根据网络情况加载数据
     */
    protected void showDataOrNoNet() {
        if (!isRestoring && DeviceInfor.getNetType(getActivity()) == -1) {
            showView(noNetView);
            setViewVisible(loadingProgressBar, false);
            return;
        }
        loadData(false);
    }

    /**
     * Builds two detached views: the replenish footer, which is added to the list later by
     * updateReplenishList, and the header, which is attached to listView right away. The edit host
     * activity drops the footer's title padding and shows a divider, and the online host shows the
     * hot label.
     */
    protected void initViews() {
        listView = (ViewLoadMore) rootView.findViewById(R.id.listView_lv);
        replenishView = View.inflate(IreaderApplication.getInstance(), R.layout.booklist_detail_replenish_part, null);
        rightContentView = (TextView) replenishView.findViewById(R.id.common_right_content_tv);
        replenishTitleLayout = (LinearLayout) replenishView.findViewById(R.id.replenish_title_ll);
        replenishListView = (ListLayoutView) replenishView.findViewById(R.id.booklist_replenish_book_lv);
        leftTitleView = (TextView) replenishView.findViewById(R.id.common_left_title_tv);
        hotView = (TextView) replenishView.findViewById(R.id.hot_tv);
        divideLine = replenishView.findViewById(R.id.divide_line);
        replenishDefaultView = (ViewCenterDrawableTV) replenishView.findViewById(R.id.replenish_default_tv);
        leftTitleView.setText(APP.getString(R.string.booklist_detail_repenish));
        noNetView = rootView.findViewById(R.id.booklist_channel_no_net);
        if (getActivity() instanceof ActivityDetailEdit) {
            replenishTitleLayout.setPadding(0, 0, 0, 0);
            divideLine.setVisibility(View.VISIBLE);
        }
        if (getActivity() instanceof ActivityOnline) {
            hotView.setVisibility(View.VISIBLE);
        }
        headView = View.inflate(IreaderApplication.getInstance(), R.layout.booklist_detail_head, null);
        shareNumView = (TextView) headView.findViewById(R.id.booklist_share_num_tv);
        collectNumView = (TextView) headView.findViewById(R.id.booklist_collect_num_tv);
        commentNumView = (TextView) headView.findViewById(R.id.booklist_comment_num_tv);
        likeNumView = (TextView) headView.findViewById(R.id.booklist_like_num_tv);
        tagView = (TextView) headView.findViewById(R.id.booklist_tag_tv);
        userNameView = (TextView) headView.findViewById(R.id.booklist_username_tv);
        userLevelView = (TextView) headView.findViewById(R.id.booklist_user_level_tv);
        introduceView = (TextView) headView.findViewById(R.id.booklist_intruduce_tv);
        introduceDeployView = (TextView) headView.findViewById(R.id.booklist_intruduce_deploy);
        askView = (TextView) headView.findViewById(R.id.ask_booklist_tv);
        dividerLine = headView.findViewById(R.id.self_default_divide_h_line);
        avatarView = (CircleImageView) headView.findViewById(R.id.avatar_iv);
        introduceImageView = (BookShelfMenuView) headView.findViewById(R.id.intuduce_iv);
        introduceImageView.setData(Util.dipToPixel(getActivity(), 75), Util.dipToPixel(getActivity(), 10), VolleyLoader
                .getInstance().get(getActivity(), R.drawable.booklist_intuduce_iv));
        introduceContainer = (LinearLayout) headView.findViewById(R.id.head_intruduce_ll);
        headDetailView = (ViewHeadDetail) headView.findViewById(R.id.head_view_iv);
        hiddenIntroduceView = (TextView) headView.findViewById(R.id.booklist_intrudcue_hide_tv);
        headReplenishDefaultView = (ViewCenterDrawableTV) headView.findViewById(R.id.replenish_default_tv);
        listView.addHeaderView(headView);
        introduceLayout = headView.findViewById(R.id.booklist_intruduce_ll);
        // The title starts to fade at the header height minus 50dp; for example, a 600px header at
        // density 3 gives 600 - 150 = 450px.
        headOffset = (int) (headDetailView.headHeight - Util.dipToPixel(getActivity(), 50));

        //title
        titleBar = (TitleBarLayout) rootView.findViewById(R.id.detail_title_bar);
        emptyView = (TextView) rootView.findViewById(R.id.tv_empty);
        titleBar.getTitleBar().setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        titleBar.getTitleBar().setTitleTextColor(Color.BLACK);
        titleBar.getTitleBar().setColorFilter(Color.BLACK);
        titleBar.getTitleBar().setImmersive(getIsImmersive());
        titleBar.getTitleBar().setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        titleBar.setShadeVisible(true);
        titleBar.getTitleBar().setImmersive(getIsImmersive());
        // The play-trends indicator sits at the right of the title bar. PlayTrendsBinder binds it
        // here and unbinds it in onDestroy.
        playTrendsView = new PlayTrendsView(getActivity());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        playTrendsView.setLayoutParams(layoutParams);
        playTrendsView.setDefaultPadding();
        playTrendsView.setApplyTheme(false);
        titleBar.getTitleBar().addRightView(playTrendsView);
        PlayTrendsBinder.bind(playTrendsView);
        // Hidden until updateEditButtons decides between the owner's edit controls and this
        // replenish container.
        replenishContainer = (ViewReplenishContainer) rootView.findViewById(R.id.replenish_container_ll);
        replenishContainer.setFragment(BookListDetailFragment.this);
        replenishContainer.setVisibility(View.GONE);
        loadingProgressBar = (BallProgressBar) rootView.findViewById(R.id.loading_progressBar);
        statusBarView = rootView.findViewById(R.id.status);
        statusBarView.setBackgroundColor(StatusBarTheme.getStatusBarColor());
        int statusHeight = 0;
        View faderContent = headView.findViewById(R.id.head_fl);
        // With a translucent status bar, the header image grows by the status-bar height and the
        // spacer view takes that height, so the header art runs under the bar while the title
        // stays below it.
        if (isTranslucentStatus()) {
            statusHeight = Util.getStatusBarHeight();
            ViewHeadDetail viewHd = (ViewHeadDetail) faderContent.findViewById(R.id.head_view_iv);
            ViewGroup.LayoutParams lp = viewHd.getLayoutParams();
            lp.height += statusHeight;
            viewHd.setStatusBarHeight(statusHeight);
            statusBarView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParamsStatus = statusBarView.getLayoutParams();
            layoutParamsStatus.height = statusHeight;
        } else {
            statusBarView.setVisibility(View.GONE);
        }
        // listView is given the title bar, its shade and the header frame so it can fade the title
        // while the header scrolls; this fragment receives the head offset changes.
        listView.setTitleView(titleBar.getTitleBar(), titleBar.getShadeView());
        listView.setHeadView(faderContent);
        listView.setSupportFontStatusColor(StatusBarTheme.isSupportFontStatusColor());
        listView.setStatusHeight(statusHeight > 0 ? 0 : statusHeight);
        listView.setOnHeadOffsetChangedListener(this);
    }

    /**
     * 累加已加载的数量，全部加载完后显示补充书单
     */
    protected void updateLoadedCount(int size) {
        if (!hasMore) {
            return;
        }

        loadedCount += size;
        if (loadedCount < totalCount) {
            hasMore = true;
        } else {
            hasMore = false;
            updateReplenishList();
        }
    }

    /**
     * Third argument of requestBooks; this class always sends "false", and subclasses can override
     * it.
     */
    protected String getRequestFlag() {
        return "false";
    }

    /**
     * Posted to the fragment handler because the callback runs off the main thread. page advances
     * only when an adapter exists to take the books.
     */
    protected void appendBooks(final ArrayList books) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (bookAdapter != null) {
                    bookAdapter.addBooks(books);
                    bookAdapter.notifyDataSetChanged();
                    page++;
                }
            }
        });
    }

    /**
     * Chooses one of three footers. If there are replenish books, they get an adapter and footer,
     * plus a load-more row when the server total exceeds three. If there are none and the host is
     * the edit activity, the footer shows its placeholder. Otherwise the list shows its end
     * marker. The load-more footer is removed before the replenish footer is added.
     */
    protected void updateReplenishList() {
        if (detail == null) {
            return;
        }
        if (detail.mReplenishBookList != null && detail.mReplenishBookList.size() > 0) {
            replenishAdapter = new BookListReplenishAdapter(getActivity(), detail.mReplenishBookList, bookListId,
                    detail.mBeanUpdate.mName, detail.mBeanUpdate.mCanAdd);
            replenishListView.setAdapter(replenishAdapter);
            replenishAdapter.notifyDataSetChanged();
            // The server total, not the size of the loaded sublist, decides this: for example, a
            // total of 7 adds a row built from the count 7, while a total of 3 adds none.
            if (detail.mBeanUpdate.mTotalRepNum > 3) {
                loadMoreView = addLoadMoreView(replenishListView, detail.mBeanUpdate.mTotalRepNum);
            }
            listView.removeLoadMoreFooter();
            replenishDefaultView.setVisibility(View.GONE);
            listView.addFooterView(replenishView);
            listView.setHasAddBooksFootView(true);
        } else if (getActivity() instanceof ActivityDetailEdit) {
            listView.removeLoadMoreFooter();
            replenishDefaultView.setVisibility(View.VISIBLE);
            listView.addFooterView(replenishView);

        } else {
            listView.showLoadEnd();
        }
    }

    /**
     * Inflates the "load more" row, fills its label from the string resource and the count, gives
     * it a height of 45dp and attaches it to the parent. The caller stores the returned view in
     * loadMoreView so that handleClick can recognise taps on it.
     */
    protected RelativeLayout addLoadMoreView(ViewGroup parent, int totalRepNum) {
        RelativeLayout loadMoreView = (RelativeLayout) LayoutInflater.from(IreaderApplication.getInstance()).inflate(R.layout.booklist_detail_item_load_more, null);
        TextView loadMoreTv = (TextView) loadMoreView.findViewById(R.id.click_load_more_tv);
        loadMoreTv.setText(IMenu.file2ShelfHTML(APP.getString(R.string.booklist_detail_load_more), totalRepNum));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Util.dipToPixel2(getActivity(), 45));
        parent.addView(loadMoreView, params);
        loadMoreView.setOnClickListener(clickListener);
        return loadMoreView;
    }

    /**
     * 分享书单
     */
    protected void shareBookList() {
        ArrayMap<String, String> valuesx = new ArrayMap<String, String>();
        valuesx.put("id", bookListId);
        valuesx.put("pos", "bklist");
        BEvent.event("share", valuesx);


        if (BookListDetailHelper.isFastClick()) {
            return;
        }

        if (detail != null && "check".equalsIgnoreCase(detail.mStatus)) {
            APP.showToast(R.string.booklist_detail_share_prompt);
            return;
        }
        if (detail != null && !"public".equalsIgnoreCase(detail.mBeanUpdate.mIsPublic)) {
            APP.showToast(R.string.booklist_share_not_support);
            return;
        }
        if (detail != null && detail.mDetailBookList != null && detail.mDetailBookList.size() > 0) {
            BeanDetailBook bookBean = (BeanDetailBook) detail.mDetailBookList.get(0);
            if (bookBean != null) {

                String url = URL.URL_BOOKLIST_SHARE + detail.mBeanUpdate.mId + "&id=" + detail.mBeanUpdate.mId
                        + "&act=share";
                JSONObject json = BookListDetailHelper.buildShareJson(detail.mBeanUpdate.mName, detail.mBeanUpdate.mDescription,
                        URL.appendURLParam(url), bookBean.mBookCoverUrl);
                Share.getInstance().shareWeb(getActivity(), json, new DefaultShareCallback());
            } else {
                APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
            }
        } else if (detail != null && (detail.mDetailBookList == null || detail.mDetailBookList.size() == 0)) {
            APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
        }
    }

    /**
     * Every branch except REQUEST_REPLENISH ends with a reload when the device is online, and
     * clears the blur flag first so the header backdrop is rebuilt from the new covers.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_REPLENISH:
                replenishContainer.onReplenishResult(data);
                break;
            // startAddBook uses 4359 for the owner's add-book button. Both codes also set the
            // static needRefresh flag.
            case 4359:
            case 4354:
                needRefresh = true;
                if (DeviceInfor.getNetType(getActivity()) != -1) {
                    resetBlur();
                    reload();
                }
                break;

            // The returned CAN_SHARE_KEY extra replaces mIsPublic before the reload, so
            // shareBookList sees the new setting even if the reload does not happen because the
            // device is offline.
            case 4361:
                if (detail != null && data != null) {
                    detail.mBeanUpdate.mIsPublic = data.getStringExtra(CAN_SHARE_KEY);
                }
                if (DeviceInfor.getNetType(getActivity()) != -1) {
                    resetBlur();
                    reload();
                }
                break;
            // The count is taken from the "commentCount" extra and defaults to the current value.
            // The online host shows the label followed by the count, while the edit host shows
            // only the number.
            case 4355:
                if (data != null && detail != null) {
                    String cntKey = "commentCount";
                    detail.mCommentNum = data.getIntExtra(cntKey, detail.mCommentNum);
                    if (getActivity() instanceof ActivityOnline) {
                        if (commentNumView != null) {
                            commentNumView.setText(APP.getString(R.string.booklist_detail_comment_reduce) + " "
                                    + detail.mCommentNum);
                        }
                    } else if (getActivity() instanceof ActivityDetailEdit) {
                        if (commentNumView != null) {
                            commentNumView.setText("" + detail.mCommentNum);
                        }
                    }
                }
                if (DeviceInfor.getNetType(getActivity()) != -1) {
                    resetBlur();
                    reload();
                }
                break;

            // Whether the result was RESULT_OK is passed to replenishContainer.onAuthResult before
            // the reload.
            case 28672:
                replenishContainer.onAuthResult(resultCode == Activity.RESULT_OK);
                if (DeviceInfor.getNetType(getActivity()) != -1) {
                    resetBlur();
                    reload();
                }
                break;

            default:
                if (DeviceInfor.getNetType(getActivity()) != -1) {
                    resetBlur();
                    reload();
                }
                break;

        }

    }

    /**
     * Needs a non-null detail. It compares the total reported by mBeanUpdate.getTotalBookCount,
     * not the size of the loaded page, so books on pages not yet loaded also count toward the
     * limit. It returns true when adding must be blocked.
     */
    protected boolean checkBookLimit() {
        if (detail.mDetailBookList != null && detail.mBeanUpdate.getTotalBookCount() >= MAX_BOOK_COUNT) {
            APP.showToast(R.string.booklist_most_add_book_numbers);
            return true;
        }
        return false;
    }

    /**
     * An id that does not parse as an integer is sent as 0. The screen name, the book count and
     * the caller's source code go along as extras, and the result comes back to onActivityResult
     * with reqCode.
     */
    protected void startAddBook(int from, int reqCode) {
        // 防止快速点击, 弹出多个添加界面
        if (BookListDetailHelper.isFastClick()) {
            return;
        }
        // 如果书籍总数超过300提示
        if (checkBookLimit()) {
            return;
        }
        Intent intent = new Intent(getActivity(), ActivityBookListAddBook.class);
        int id = 0;
        try {
            id = Integer.parseInt(bookListId);
        } catch (Exception e) {
        }

        intent.putExtra("BOOK_LIST_ID", id);
        intent.putExtra("FROM_SOURCE", from);// 从哪个界面跳转过去，3：从书单编辑界面
        intent.putExtra("BOOK_LIST_NAME", detail.mBeanUpdate.mName);
        intent.putExtra("BOOK_LIST_BOOK_COUNT", detail.mBeanUpdate.getTotalBookCount());
        startActivityForResult(intent, reqCode);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Runs on the UI thread. It fills header slots 0 to 3 with the covers of the first books and
     * sets the book count to match for one to three books. It then binds the main list or the
     * empty state and finally fills the owner, tag, counter, title, introduction and avatar views.
     */
    protected void fillData() {
        getActivity().runOnUiThread(new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                if (detail == null) {
                    return;
                }
                noNetView.setVisibility(View.GONE);
                updateEditButtons();

                if (detail.mDetailBookList != null) {
                    int size = detail.mDetailBookList.size();
                    headDetailView.clearDrawables();
                    if (size == 1) {
                        loadCover(0);
                        headDetailView.setBookCount(1);
                    } else if (size == 2) {
                        loadCover(0);
                        loadCover(1);
                        headDetailView.setBookCount(2);
                    } else if (size == 3) {
                        loadCover(0);
                        loadCover(1);
                        loadCover(2);
                        headDetailView.setBookCount(3);
                    } else if (size >= 4) {
                        loadCover(0);
                        loadCover(1);
                        loadCover(2);
                        loadCover(3);
                    }
                }
                // Only the exact value "yes", in any letter case, shows the replenish entry.
                if ("yes".equalsIgnoreCase(detail.mBeanUpdate.mCanAdd)) {
                    replenishContainer.setReplenishVisibility(View.VISIBLE);
                } else {
                    replenishContainer.setReplenishVisibility(View.GONE);
                }
                replenishContainer.setBookListIdAndName(bookListId, detail.mBeanUpdate.mName);
                int listType = detail.mType;
                // Counts the first page, which came inside the detail response, so the first
                // load-more asks for page 2.
                page++;

                //如果没有书籍显示暂无内容View
                if (detail.mDetailBookList != null && detail.mDetailBookList.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    listView.setDivider(dividerDrawable);
                    listView.setDividerHeight(dividerHeight);
                    bookAdapter = new BookListDetailAdapter(getCoverFragmentManager(), detail.mDetailBookList,
                            getActivity(), false, bookListId);
                    listView.setAdapter(bookAdapter);
                    listView.setILoadMoreListener(loadMoreListener);
                    updateLoadedCount(detail.mDetailBookList.size());
                    bookAdapter.setListType(detail.mType);
                    bookAdapter.notifyDataSetChanged();
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setAdapter(null);
                    updateLoadedCount(0);
                    listView.showEmptyFooter();
                    listView.setDivider(null);
                    dividerLine.setVisibility(View.VISIBLE);
                }

                userNameView.setText(detail.mUserNick);
                userLevelView.setText(" / LV" + detail.mUserLevel);
                tagView.setText(APP.getString(R.string.booklist_detail_tag) + detail.mTag);
                commentNumView.setText(APP.getString(R.string.booklist_detail_comment_reduce) + " "
                        + detail.mCommentNum);
                titleBar.getTitleBar().setTitle(detail.mBeanUpdate.mName);
                // Any value other than "true" means the user has already collected (or, below,
                // liked) the list, so the pressed icon is shown; the counter text is set either
                // way.
                if (!"true".equalsIgnoreCase(detail.mFavAble)) {
                    setTopDrawable(collectNumView, R.drawable.booklist_collect_press);
                }
                if (!"true".equalsIgnoreCase(detail.mLikeAble)) {
                    setTopDrawable(likeNumView, R.drawable.booklist_like_press);
                }
                collectNumView.setText(APP.getString(R.string.booklist_detail_collect) + " " + detail.mFavNum);
                likeNumView.setText(APP.getString(R.string.booklist_detail_dolike) + " " + detail.mLikeNum);
                if (TextUtils.isEmpty(detail.mBeanUpdate.mDescription)) {
                    introduceView.setText(APP.getString(R.string.booklist_detail_default_tag));
                } else {
                    introduceView.setText(detail.mBeanUpdate.mDescription);
                }
                // Measures the description as one unbroken line. For example, on a 1080px screen
                // at density 3 the limit is 1080 - 225 = 855px, so text measuring 900px shows the
                // expand label and makes the layout tappable.
                float textSize = measureTextWidth(introduceView);
                if (textSize > (DeviceInfor.DisplayWidth() - Util.dipToPixel(getActivity(), 75))) {
                    introduceDeployView.setVisibility(View.VISIBLE);
                    introduceDeployView.setText(APP.getString(R.string.booklist_detail_deploy));
                    introduceLayout.setOnClickListener(clickListener);
                } else {
                    introduceDeployView.setVisibility(View.GONE);
                }
                // The default avatar is set first, and the view is tagged with the cache path. The
                // callback applies a bitmap only if the tag still matches, so a late response from
                // an earlier bind cannot overwrite a newer avatar.
                avatarView.setImageResource(R.drawable.profile_default_avatar);
                final String headPath = PATH.getUsrHeadPicPath(detail.mAvatarUrl);
                avatarView.setTag(R.id.bitmap_str_key, headPath);
                VolleyLoader.getInstance().get(detail.mAvatarUrl, headPath, new ImageListener() {

                    @Override
                    public void onErrorResponse(ErrorVolley arg0) {
                    }

                    @Override
                    public void onResponse(final ImageContainer container, boolean arg1) {
                        if (BitmapHelper.isInvalid(container.mBitmap)) {
                            return;
                        }
                        if (container.mCacheKey.equals(avatarView.getTag(R.id.bitmap_str_key))) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    avatarView.setImageBitmap(container.mBitmap);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns the pixel width of the whole text on a single line, using only the view's text size;
     * typeface and wrapping are ignored.
     */
    public static float measureTextWidth(TextView tv) {
        Paint paint = new Paint();
        paint.setTextSize(tv.getTextSize());
        String text = tv.getText().toString();
        float textWidth = paint.measureText(text);
        return textWidth;
    }

    /**
     * Asks for the current page. Code 0 shows the no-net footer. Code 5 with msg "OK" and an empty
     * body array ends paging and adds the replenish footer, while a non-empty array appends the
     * books and updates the count. Every other outcome of code 5 goes through notifyLoadFailed,
     * which leaves hasMore true so a later scroll can retry.
     */
    protected ViewLoadMore.OnLoadMoreListener loadMoreListener = new ViewLoadMore.OnLoadMoreListener() {

        @Override
        public void onLoadMore() {
            if (!hasMore) {
                return;
            }
            if (loadingMore) {
                return;
            }
            loadingMore = true;
            bookListService.requestBooks(bookListId, page, getRequestFlag(), new HttpCallback() {
                @Override
                public void onHttpEvent(int errorCode, Object result) {

                    // 0 为网络错误
                    if (errorCode == 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.setNoNet();
                                loadingMore = false;

                            }
                        });

                    } else if (errorCode == 5) {
                        if (result == null) {
                            // 失败

                            notifyLoadFailed();
                        } else {
                            String response = (String) result;
                            try {
                                JSONObject jsonBody = new JSONObject(response);
                                JSONArray array = new JSONArray();
                                String msg = jsonBody.getString("msg");
                                if ("OK".equalsIgnoreCase(msg)) {
                                    // 接着加载
                                    array = jsonBody.getJSONArray("body");
                                    if (array != null) {
                                        // 判断当前内容是否加载完毕
                                        if (array.length() == 0) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    hasMore = false;
                                                    updateReplenishList();
                                                    loadingMore = false;
                                                }
                                            });

                                        } else {
                                            // A page that parses to no books is treated as a
                                            // failure and not as the end, so page and hasMore stay
                                            // unchanged.
                                            final ArrayList books = BeanDetailParser.parseBooks(array);
                                            if (books != null && books.size() > 0) {
                                                appendBooks(books);
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        updateLoadedCount(books.size());
                                                        loadingMore = false;
                                                    }
                                                });

                                            } else {
                                                // 失败
                                                notifyLoadFailed();
                                            }
                                        }
                                    } else {
                                        // 失败
                                        notifyLoadFailed();
                                    }

                                } else {
                                    // 失败
                                    notifyLoadFailed();
                                }
                            } catch (Exception e) {

                                notifyLoadFailed();
                            }
                        }
                    }
                }
            });
        }

    };

    /**
     * Only clears loadingMore on the UI thread; the same page is requested again on the next
     * load-more.
     */
    private void notifyLoadFailed() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingMore = false;
            }
        });
    }

    /**
     * setCompoundDrawables uses the drawable's current bounds, so they are set to its intrinsic
     * size first; without that step the icon would not appear.
     */
    protected void setTopDrawable(TextView tv, int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        tv.setCompoundDrawables(null, drawable, null, null);
    }

    /**
     * Called from onCreateView and from reload. The listener for introduceLayout is set only by
     * fillData, and only when the description overflows.
     */
    protected void bindClickListeners() {
        noNetView.setOnClickListener(clickListener);
        collectNumView.setOnClickListener(clickListener);
        commentNumView.setOnClickListener(clickListener);
        likeNumView.setOnClickListener(clickListener);
        shareNumView.setOnClickListener(clickListener);
        headDetailView.setOnClickListener(clickListener);
        introduceContainer.setOnClickListener(clickListener);
        titleBar.setOnClickListener(clickListener);
    }

    /**
     * 实现书单编辑按钮，添加书籍按钮的逻辑
     */

    private void updateEditButtons() {
        // Requires a non-empty owner user name that matches the signed-in account name, ignoring
        // letter case.
        if (detail != null && !TextUtils.isEmpty(detail.mUserName) && isOwner()) {
            editContainer = (LinearLayout) rootView.findViewById(R.id.detail_edit_container);
            editButton = (Button) rootView.findViewById(R.id.booklist_edit_bt);
            addBookLayout = (LinearLayout) rootView.findViewById(R.id.detail_edit_add_book);
            editContainer.setVisibility(View.VISIBLE);
            replenishContainer.setVisibility(View.GONE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (detail != null && !TextUtils.isEmpty(detail.mBeanUpdate.mName)) {

                        ArrayMap<String, String> values = new ArrayMap<String, String>();
                        values.put("bklist", bookListId);
                        BEvent.event("bklist_edit", values);

                        BookListEntrance.startEdit(getActivity(), bookListId, detail.mBeanUpdate.mName);
                    }
                }
            });
            addBookLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses request code 4359, so the result sets needRefresh and reloads the list.
                    startAddBook(3, 4359);
                }
            });
        } else {
            replenishContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares names ignoring letter case; a null detail or a null owner name counts as not the
     * owner.
     */
    private boolean isOwner() {
        return detail != null && detail.mUserName != null && detail.mUserName.equalsIgnoreCase(Account.getInstance().getUserName());
    }

    /**
     * Besides the detail and counts, it saves the first visible position, that child's top offset
     * (0 when no child is laid out) and the header scroll progress, for onViewStateRestored.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putSerializable("data", detail);
        outState.putInt("mTotalAddBooks", totalAddBooks);
        outState.putInt("mTotalCount", totalCount);
        outState.putInt("firstItemPosition", listView.getFirstVisiblePosition());
        outState.putFloat("progress", listView.getScrollProgress());
        outState.putInt("firstItemTop", (listView.getChildAt(0) != null) ? listView.getChildAt(0).getTop() : 0);
        super.onSaveInstanceState(outState);
    }

    /**
     * On Lollipop and later, the selection is applied once now and again after the next layout
     * pass through post, because the first call can run before the list has its items. The header
     * scroll progress is restored 100ms later on every version.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }

        final int firstPosition = savedInstanceState.getInt("firstItemPosition", 0);
        final int firstTop = savedInstanceState.getInt("firstItemTop", 0);
        final float progress = savedInstanceState.getFloat("progress", 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listView.setSelectionFromTop(firstPosition, firstTop);
            listView.post(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    listView.setSelectionFromTop(firstPosition, firstTop);
                }
            });
        }

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setScrollProgress(progress);
            }
        }, 100);
    }

    /**
     * 隐藏可见的View，gone为true时设为GONE，否则设为INVISIBLE
     */
    private void setViewVisible(View v, boolean gone) {
        if (v == null) {
            return;
        }
        if (v.getVisibility() == View.VISIBLE) {
            v.setVisibility(gone ? View.GONE : View.INVISIBLE);
        }
    }

    /**
     * Does nothing for null, and sets the visibility only when the view is not already visible.
     */
    private void showView(View v) {
        if (v == null) {
            return;
        }
        if (v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The service is created lazily, and the no-net view is hidden before each attempt. A silent
     * load keeps the spinner hidden. Code 5 with a null result only hides the spinner. A non-null
     * result is stored and bound on the main looper, or deferred to onAnimation if the fragment is
     * animating. Code 0 shows the no-net view.
     */
    protected void loadData(final boolean isSilentLoading) {
        if (bookListService == null) {
            bookListService = new BookListRequest();
        }

        setViewVisible(noNetView, true);
        if (isRestoring) {
            bindDetail(false);
        } else {
            if (!isSilentLoading) {
                showView(loadingProgressBar);
            }
            bookListService.requestDetail(bookListId, "false", new HttpCallback() {

                @Override
                public void onHttpEvent(int errorCode, Object result) {
                    if (errorCode == 5) {
                        if (result == null) {
                            // 还是原始界面
                            if (!isSilentLoading) {
                                setViewVisible(loadingProgressBar, true);
                            }
                        } else {
                            responseBody = (String) result;
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Saved before the animation check so that a deferred bind in
                                    // onAnimation uses the same silent flag as the request that
                                    // produced it.
                                    pendingShowState = isSilentLoading;
                                    if (isAnimating()) {
                                        pendingAnimation = true;
                                    } else {
                                        pendingAnimation = false;
                                        bindDetail(pendingShowState);
                                    }
                                }
                            });

                        }
                    } else if (errorCode == 0) {
                        // 0 为网络错误
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                setViewVisible(loadingProgressBar, true);
                                showView(noNetView);
                            }
                        });
                    }
                }
            });

        }
    }

    /**
     * During restore it skips parsing and fills the views from the detail read back from the saved
     * state. Otherwise an empty response body stops here with the previous views untouched, and
     * the spinner is hidden first unless the load was silent.
     */
    private void bindDetail(boolean isSilentLoading) {
        if (!isRestoring) {
            if (!isSilentLoading) {
                setViewVisible(loadingProgressBar, true);
            }
            if (StringUtils.isEmpty(responseBody)) {
                return;
            }
            parseDetail(responseBody);

        }
        fillData();
    }

    /**
     * detail is first replaced with an empty BeanDetail, so a response whose msg is not "OK"
     * leaves that empty bean in place rather than the old data. If parseBean returns null, detail
     * becomes null and fillData returns early. A JSON error part-way through leaves the fields set
     * up to that point.
     */
    private void parseDetail(String response) {
        detail = new BeanDetail();
        try {
            JSONObject jsonBody = new JSONObject(response);
            String msg = jsonBody.getString("msg");
            if ("OK".equalsIgnoreCase(msg)) {
                // 成功
                JSONObject body = jsonBody.getJSONObject("body");
                detail = BeanDetailParser.parseBean(body);
                if (detail == null) {
                    return;
                }
                // totalCount is the server total that ends paging. For example, a total of 45 with
                // 20 books in the first page leaves 25 to be loaded by load-more.
                totalCount = detail.mBeanUpdate.mTotalBookCount;
                JSONArray books = body.getJSONArray(BookListKeys.BOOKS);
                detail.mDetailBookList = BeanDetailParser.parseBooks(books);
                JSONObject replenishBooksObject = body.getJSONObject(BookListKeys.ADDITION_BOOKS);
                detail.mBeanUpdate.mTotalRepNum = replenishBooksObject.optInt(BookListKeys.ADDITION_TOTAL);
                JSONArray replenishBooks = replenishBooksObject.getJSONArray(BookListKeys.ADDITION_BOOKS);
                // Both values come from the same field. optInt gives 0 when the field is missing,
                // whereas getInt throws into the catch, after mTotalRepNum and the replenish array
                // have already been read.
                totalAddBooks = replenishBooksObject.getInt(BookListKeys.ADDITION_TOTAL);
                detail.mReplenishBookList = BeanDetailParser.parseReplenishBooks(replenishBooks);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while likable is "true"; there is no unlike path. On code 0 it marks the list as
     * liked, adds one to the count, flags the my-book-list screen for refresh and updates the icon
     * and label on the UI thread. Any other code shows the server's msg.
     */
    private void likeBookList() {
        if (detail == null) {
            return;
        }
        if (BookListDetailHelper.isFastClick() || !"true".equalsIgnoreCase(detail.mLikeAble)) {
            return;
        }
        new BookListRequest().like(bookListId, new HttpCallback() {
            @Override
            public void onHttpEvent(int errorCode, Object result) {
                if (errorCode == 5 && result != null) {
                    String response = (String) result;
                    try {
                        JSONObject jsonBody = new JSONObject(response);
                        int code = jsonBody.getInt("code");
                        if (code == 0) {
                            detail.mLikeAble = "false";
                            detail.mLikeNum = ++detail.mLikeNum;
                            ActivityMyBookList.needRefresh = true;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setTopDrawable(likeNumView, R.drawable.booklist_like_press);
                                    likeNumView.setText(APP.getString(R.string.booklist_detail_dolike) + " "
                                            + detail.mLikeNum);
                                }
                            });
                        } else {
                            String msg = jsonBody.getString("msg");
                            APP.showToast(msg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Two debounce checks guard against repeated taps, and status "check" blocks with a toast. The
     * favorite_able flag decides the direction: "true" collects and anything else cancels. On code
     * 0 the count and flag change together, and the icon is swapped. Codes 31201 and 31202 show no
     * toast; any other non-zero code shows the server's msg.
     */
    private void toggleCollect() {
        if (detail == null) {
            return;
        }
        if (BookListDetailHelper.isFastClick() || Util.doubleClickFilter(800)) {
            return;
        }
        if (detail != null && "check".equalsIgnoreCase(detail.mStatus)) {
            APP.showToast(R.string.booklist_detail_collect_prompt);
            return;
        }
        if (!"true".equalsIgnoreCase(detail.mFavAble)) {
            // 取消收藏
            new BookListRequest().cancelCollect(bookListId, new HttpCallback() {

                @Override
                public void onHttpEvent(int errorCode, Object result) {
                    if (errorCode == 5 && result != null) {
                        String response = (String) result;
                        try {
                            JSONObject jsonBody = new JSONObject(response);
                            int code = jsonBody.getInt("code");
                            if (code == 0) {
                                detail.mFavNum = --detail.mFavNum;
                                detail.mFavAble = "true";
                                ActivityMyBookList.needRefresh = true;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        collectNumView.setText(APP.getString(R.string.booklist_detail_collect)
                                                + " " + detail.mFavNum);
                                        setTopDrawable(collectNumView, R.drawable.booklist_collect_normal);
                                        APP.showToast(R.string.booklist_detail_cancle_collect_sucess);
                                    }
                                });

                            } else if (code != 31201 && code != 31202) {
                                String msg = jsonBody.getString("msg");
                                APP.showToast(msg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        } else {// 收藏
            new BookListRequest().collect(bookListId, new HttpCallback() {

                @Override
                public void onHttpEvent(int errorCode, Object result) {
                    if (errorCode == 5 && result != null) {
                        String response = (String) result;
                        try {
                            JSONObject jsonBody = new JSONObject(response);
                            int code = jsonBody.getInt("code");
                            if (code == 0) {
                                detail.mFavNum = ++detail.mFavNum;
                                detail.mFavAble = "false";
                                ActivityMyBookList.needRefresh = true;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        collectNumView.setText(APP.getString(R.string.booklist_detail_collect)
                                                + " " + detail.mFavNum);
                                        setTopDrawable(collectNumView, R.drawable.booklist_collect_press);
                                        APP.showToast(R.string.booklist_detail_add_collect_sucess);
                                    }
                                });

                            } else if (code != 31201 && code != 31202) {
                                String msg = jsonBody.getString("msg");
                                APP.showToast(msg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Dispatches on view identity. The comment and load-more targets need a detail with a
     * non-empty name, and the no-net view retries with the spinner shown only when online. The
     * header image toggles the introduction panel, and the introduction row toggles the full
     * description.
     */
    protected void handleClick(View v) {
        if (v == collectNumView) {
            toggleCollect();
        } else if (v == shareNumView) {
            shareBookList();
        } else if (v == commentNumView) {
            if (detail == null) {
                return;
            }
            if (TextUtils.isEmpty(bookListId) || TextUtils.isEmpty(detail.mBeanUpdate.mName)) {
                return;
            }
            CommentEntrance.startComment(getActivity(), bookListId, detail.mBeanUpdate.mName, detail.mBeanUpdate.mCanAdd);

        } else if (v == likeNumView) {
            likeBookList();
        } else if (v == loadMoreView) {
            if (detail == null) {
                return;
            }
            if (TextUtils.isEmpty(bookListId) || TextUtils.isEmpty(detail.mBeanUpdate.mName)) {
                return;
            }
            BookListEntrance.startReplenishList(APP.getCurrActivity(), detail.mBeanUpdate.mTotalRepNum, bookListId,
                    detail.mBeanUpdate.mName, detail.mBeanUpdate.mCanAdd);
        } else if (v == noNetView) {
            if (DeviceInfor.getNetType(getActivity()) == -1) {
                APP.showToast(R.string.booklist_nonet_toast);
                return;
            }
            loadData(false);
        } else if (v == headDetailView) {
            // The tag cycles between null, "true" and "false". Null or "false" opens the panel
            // with an overshoot entry, and "true" closes it.
            Object tag = introduceImageView.getTag();// true 显示
            if (tag == null) {
                ArrayMap<String, String> values = new ArrayMap<String, String>();
                values.put("tg", "1");
                BEvent.event("bklistDetail_click", values);

                introduceImageView.setTag("true");
                introduceContainer.setVisibility(View.VISIBLE);
                introduceImageView.startAnim();
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_bookshelf_menu_enter);
                anim.setInterpolator(new OvershootInterpolator(1.5f));
                anim.setDuration(250);
                introduceContainer.startAnimation(anim);
            } else {
                if ("true".equalsIgnoreCase((String) tag)) {
                    ArrayMap<String, String> values = new ArrayMap<String, String>();
                    values.put("tg", "0");
                    BEvent.event("bklistDetail_click", values);

                    introduceImageView.setTag("false");
                    introduceImageView.endAnim();
                    introduceDeployView.setText(APP.getString(R.string.booklist_detail_deploy));
                    // Closing the panel also collapses an expanded description, so that reopening
                    // the panel starts in the short form.
                    introduceLayout.setTag("false");
                    hiddenIntroduceView.setVisibility(View.GONE);

                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.options_panel_exit);
                    anim.setInterpolator(new OvershootInterpolator(1.5f));
                    anim.setDuration(250);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The container is hidden only after the exit animation ends, posted
                            // so that it happens after the animation's own callbacks have
                            // finished.
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    introduceContainer.setVisibility(View.GONE);
                                }
                            });

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    introduceContainer.startAnimation(anim);
                } else {
                    ArrayMap<String, String> values = new ArrayMap<String, String>();
                    values.put("tg", "1");
                    BEvent.event("bklistDetail_click", values);

                    introduceImageView.setTag("true");
                    introduceContainer.setVisibility(View.VISIBLE);
                    introduceImageView.startAnim();
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_bookshelf_menu_enter);
                    anim.setInterpolator(new OvershootInterpolator(1.5f));
                    anim.setDuration(250);
                    introduceContainer.startAnimation(anim);
                }
            }

        } else if (v == introduceLayout) {
            // A null tag or "false" expands the description into the hidden text view and switches
            // the label; "true" collapses it again.
            Object tag = introduceLayout.getTag();
            if (tag == null) {
                introduceDeployView.setText(APP.getString(R.string.booklist_detail_up));
                introduceLayout.setTag("true");
                hiddenIntroduceView.setVisibility(View.VISIBLE);
                hiddenIntroduceView.setText(detail.mBeanUpdate.mDescription);
            } else {
                if ("true".equalsIgnoreCase((String) tag)) {
                    introduceDeployView.setText(APP.getString(R.string.booklist_detail_deploy));
                    introduceLayout.setTag("false");
                    hiddenIntroduceView.setVisibility(View.GONE);
                } else {
                    introduceDeployView.setText(APP.getString(R.string.booklist_detail_up));
                    introduceLayout.setTag("true");
                    hiddenIntroduceView.setVisibility(View.VISIBLE);
                    hiddenIntroduceView.setText(detail.mBeanUpdate.mDescription);
                }
            }
        }
    }

    /**
     * The cache path is stored as the slot's tag before the lookup. A cached bitmap is applied
     * immediately; otherwise the download result is applied only if the slot still carries the
     * same path, so covers from an earlier bind cannot land in a reused slot.
     */
    private void loadCover(final int index) {
        if (detail == null || detail.mDetailBookList == null || index >= detail.mDetailBookList.size()) {
            return;
        }
        final BeanDetailBook bookBean = (BeanDetailBook) detail.mDetailBookList.get(index);
        final String bitmapPath = FileDownloadConfig.getDownloadFullIconPathHashCode(bookBean.mBookCoverUrl);
        headDetailView.setDrawableTag(index, bitmapPath);
        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(bitmapPath);
        if (BitmapHelper.isInvalid(bitmap)) {
            VolleyLoader.getInstance().get(bookBean.mBookCoverUrl, bitmapPath, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley arg0) {
                }

                @Override
                public void onResponse(final ImageContainer container, boolean arg1) {
                    if (BitmapHelper.isInvalid(container.mBitmap)) {
                        return;
                    }
                    if (container.mCacheKey.equals(headDetailView.getDrawableTag(index))) {
                        setCoverDrawable(index, container.mBitmap, container.mCacheKey);
                    }

                }
            });
        } else {
            setCoverDrawable(index, bitmap, bitmapPath);
        }

    }

    /**
     * The first cover to arrive is also blurred into slot 4, the header backdrop. If the blur
     * throws or returns null, blurred stays false and the next cover that arrives tries again.
     */
    private void setCoverDrawable(int index, Bitmap bitmap, String bitmapPath) {
        headDetailView.setDrawable(index, new BitmapDrawable(bitmap));
        headDetailView.invalidate();
        if (!blurred) {
            try {
                Bitmap bm = ImageBlur.blur(getActivity(), bitmapPath, 13);
                if (bm != null) {
                    headDetailView.setDrawable(4, new BitmapDrawable(bm));
                    blurred = true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Called before each reload so the next cover to arrive becomes the new backdrop.
     */
    private void resetBlur() {
        blurred = false;
    }

    /**
     * Follows the immersive setting; needsetFitsSystemWindows returns the inverse, so the window
     * fits the system bars only when the status bar is not translucent.
     */
    @Override
    public boolean isTranslucentStatus() {
        return getIsImmersive();
    }

    @Override
    public boolean needsetFitsSystemWindows() {
        return !isTranslucentStatus();
    }

    /**
     * Stored so that onResume applies it again, because the status-bar mode belongs to the shared
     * cover fragment manager.
     */
    @Override
    public void setImmersiveStatus(boolean isImmersive) {
        immersiveStatusBar = isImmersive;
        getCoverFragmentManager().setStatusBarMode(isImmersive);
    }

    /**
     * Unbinds the play-trends view before super, then sets the shared status-bar mode back to
     * immersive for whatever screen shows next.
     */
    @Override
    public void onDestroy() {
        PlayTrendsBinder.unbind(playTrendsView);

        super.onDestroy();
        getCoverFragmentManager().setStatusBarMode(true);
    }

    /**
     * Only the list is told about the night-mode change here.
     */
    @Override
    public void onNightChanged() {
        listView.changeNightMode();
    }

    /**
     * Passes the multi-window change on to replenishContainer once it exists.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (replenishContainer != null) {
            replenishContainer.onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }
}
