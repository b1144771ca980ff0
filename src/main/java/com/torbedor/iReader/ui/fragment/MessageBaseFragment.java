/*
 * Shows a pull-to-refresh, paged list of messages whose data lives in the presenter's msgList,
 * which the wrapped adapter also reads. The presenter calls back into the public methods below
 * (onDataLoaded, onLoadMoreSuccess, onDeleteSuccess, removeItemAt and others). Each callback
 * changes the list or footer, notifies the adapter and then calls refreshEmptyView, which on the
 * next frame chooses between the list and the empty view and reports to the EmptyStateListener.
 * The view tree is built once in onCreateView and reused. A load asked for before the presenter is
 * attached waits until onViewCreated, and the loaded list plus the scroll position survive
 * recreation through the saved Bundle.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.extend.swipeRefreshLayout.MultiSwipeRefreshLayout;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.AccountHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.message.adapter.MessageAdapter;
import com.torbedor.iReader.message.adapter.MessageWrapAdapter;
import com.torbedor.iReader.message.data.MsgBody;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.data.MsgResponse;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.MessagePresenter;
import com.torbedor.iReader.ui.view.message.FooterView;
import com.torbedor.iReader.ui.view.widget.base.ZYMenuPopWindow;

import loadmore.ListLoadBinder;
import loadmore.LoadMoreHelper;

import java.util.List;

/**
 * Subclasses supply the inner MessageAdapter, an optional header ViewGroup, the message type and
 * type name, and whether the footer follows load results. Building the views, paging, deletion,
 * read state, selection and state saving are shared here.
 */
public abstract class MessageBaseFragment extends BaseFragment<MessagePresenter> implements View.OnClickListener
{
    private static final String TAG = "MessageBaseFragment";
    // ---- bundle and intent keys ---
    private static final String KEY_DATA = "data";
    /**
     * Adapter position of the last visible row and the gap between the list's bottom and that
     * row's bottom, saved so onViewStateRestored can bring the scroll back.
     */
    private static final String KEY_LAST_ITEM_POSITION = "LastItemPosition";
    private static final String KEY_LAST_ITEM_OFFSET = "LastItemOffset";
    /**
     * Whether the presenter has already sent its show event; it is saved and handed back to the
     * presenter after recreation.
     */
    private static final String KEY_HAS_SEND_SHOW_EVENT = "HasSendShowEvent";
    public static final String RECOMMEND_TYPE = "recommend";
    /**
     * Extras of the result Intent: removeItemAt writes them and onFragmentResult reads them, as
     * the remaining inner item count and the presenter's group type.
     */
    private static final String KEY_MSG_COUNT = "MsgCount";
    private static final String KEY_GROUP_TYPE = "GroupType";
    /**
     * Used both as the request code and as the result code; onFragmentResult acts only when both
     * equal it.
     */
    public static final int REQUEST_CODE_GROUP = 1000;


    private boolean hasMoreData;
    protected RecyclerView listView;
    private MultiSwipeRefreshLayout refreshLayout;
    private LinearLayout emptyView;
    private TextView emptyTipView;
    private FooterView footerView;
    private BallProgressBar loadingView;

    private View rootView;
    private View closeTipView;
    private ZYMenuPopWindow menuPopWindow;
    public StatusListener statusListener;
    public OnIndexListener itemListener;
    /**
     * Load deferred by refreshWhenReady; onViewCreated runs it once and then clears it.
     */
    private Runnable pendingRunnable;
    private EmptyStateListener emptyStateListener;
    private LoadMoreHelper loadMoreHelper;

    public void setEmptyStateListener(EmptyStateListener emptyStateListener) {
        this.emptyStateListener = emptyStateListener;
    }


    /**
     * Receives the presenter's total, checked and checkable counts after every selection or
     * batch-delete change, through notifyCountChanged.
     */
    public interface StatusListener
    {
        void onStatusChanged(int total, int checked, int checkable);
    }

    public MessageBaseFragment()
    {
        // The presenter is created here, bound to this fragment, so mPresenter exists before any
        // view is built.
        setPresenter(new MessagePresenter((this)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Views are built only on the first call. Later calls return the same rootView, so every
        // field assigned below stays valid across calls.
        if(rootView==null) {
            // If the subclass returns a header, the list layout is placed inside it; if it returns
            // null, the inflated layout becomes the root.
            rootView = createHeaderView();
            View xmlRootView = inflater.inflate(R.layout.frag_msg_list_common, container, false);
            if (rootView == null) {
                rootView = xmlRootView;
            } else {
                // With a header that is not a RelativeLayout, the inflated layout is never added,
                // so the lookups below search the header's own children only.
                if (rootView instanceof RelativeLayout) {
                    // The list layout fills the parent below the view with id toolbar_layout_id,
                    // which the header therefore has to contain.
                    xmlRootView.setLayoutParams(
                            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    ((RelativeLayout.LayoutParams) xmlRootView.getLayoutParams()).addRule(RelativeLayout.BELOW,
                            R.id.toolbar_layout_id);
                    xmlRootView.setBackgroundColor(Color.parseColor("#FFF3F3F3"));
                    ((ViewGroup) rootView).addView(xmlRootView);

                    // A strip as tall as theme_shadow_up_height, also placed below the toolbar. It
                    // is added after the list layout, so it is drawn over the list's top edge.
                    View line = new View(getContext());
                    line.setLayoutParams(new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            getContext().getResources()
                                    .getDimensionPixelSize(R.dimen.theme_shadow_up_height)));
                    line.setBackgroundResource(R.drawable.cloud_slid_bar_layer);
                    ((RelativeLayout.LayoutParams) line.getLayoutParams()).addRule(RelativeLayout.BELOW,
                            R.id.toolbar_layout_id);
                    ((ViewGroup) rootView).addView(line);
                }
            }
            listView = (RecyclerView) rootView.findViewById(R.id.list_view);
            refreshLayout = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.pull_to_refresh);
            refreshLayout.setColorSchemeResources(R.color.color_common_text_accent);
            emptyView = (LinearLayout) rootView.findViewById(R.id.empty_view);
            emptyTipView = (TextView) rootView.findViewById(R.id.Id_none_tips);
            loadingView = (BallProgressBar) rootView.findViewById(R.id.loading_view);
            // The spinner starts stopped; showLoading starts it only on a cold start.
            loadingView.stopBallAnimation();
            // Both the list and the empty view are registered, so the pull gesture works whichever
            // of the two is visible.
            refreshLayout.setSwipeableChildren(listView);
            refreshLayout.setSwipeableChildren(emptyView);
            footerView = new FooterView(getActivity());
            // State 0 is the state in which a layout change of the footer calls loadMore (see
            // initListeners).
            footerView.setFooterState(0);
            footerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // This theme color replaces the accent color set above; onThemeChanged sets it again
            // when the theme switches.
            refreshLayout.setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));


            closeTipView = rootView.findViewById(R.id.ll_close_tip_hint);
            closeTipView.setOnClickListener(this);
            rootView.findViewById(R.id.close_hint).setOnClickListener(this);

            // Both stay hidden until refreshEmptyView picks one; showLoading relies on both being
            // GONE to tell that nothing has loaded yet.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            listView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));


            // The inner adapter is wrapped so the footer rows follow the messages.
            // getContentCount, refreshEmptyView and the casts elsewhere all assume this wrapper
            // type.
            MessageWrapAdapter adapter = new MessageWrapAdapter(createAdapter());
            adapter.addFooterView(footerView);
            listView.setAdapter(adapter);
            // With no item animator, notifyItemRemoved in removeItemAt changes rows at once,
            // without animation.
            listView.setItemAnimator(null);
            initListeners();

            if (mPresenter.isShowCloseTip()){
                closeTipView.setVisibility(View.VISIBLE);
            }
            // A saved MsgBody under "data" marks a restore: the presenter is flagged as restoring
            // here, and the list itself is handed back later in onViewStateRestored.
            if (bundle != null && bundle.getSerializable("data")!=null) {
                mPresenter.setRestoring(true);
                mPresenter.setHasSendShowEvent(bundle.getBoolean(KEY_HAS_SEND_SHOW_EVENT));
            }
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs a load that refreshWhenReady stored while the presenter was not yet attached, then
        // clears it so it runs once.
        if (pendingRunnable!=null){
            pendingRunnable.run();
            pendingRunnable = null;
        }
    }

    @Override
    public void onThemeChanged(boolean isNight) {
        super.onThemeChanged(isNight);
        refreshLayout.setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        // Reacts only to a group screen that returned REQUEST_CODE_GROUP with an Intent. A missing
        // count defaults to 1, which keeps the group.
        if (requestCode == REQUEST_CODE_GROUP && resultCode == REQUEST_CODE_GROUP && data != null ){
            int msgCount = data.getIntExtra(KEY_MSG_COUNT, 1);
            // For example, a returned count of 0 removes the group row whose type matches the
            // returned group type.
            if (msgCount <= 0){
                removeGroupByType(data.getStringExtra(KEY_GROUP_TYPE));
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.close_hint) {
            closeTipView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves only a non-empty list. An empty list leaves no "data" key, so the next start is
        // treated as fresh rather than as a restore.
        if (mPresenter != null && mPresenter.msgList != null && mPresenter.msgList.size() > 0) {
            MsgBody data = new MsgBody();
            data.setMsgList(mPresenter.msgList);
            if (mPresenter.msgList.size() > 0) {
                // The id of the final item and the presenter's total count are stored with the
                // list, so restoreData gets them back together.
                data.setLastId(mPresenter.msgList.get(mPresenter.msgList.size() - 1).getId());
                data.setTotalCount(mPresenter.getTotalCount());
            }
            outState.putSerializable("data", data);
            outState.putBoolean(KEY_HAS_SEND_SHOW_EVENT, mPresenter.hasSendShowEvent());


            // This position counts the wrapper's rows, header and footer included, because the
            // layout manager sees the wrapped adapter.
            int position = ((LinearLayoutManager)listView.getLayoutManager()).findLastVisibleItemPosition();
            outState.putInt(KEY_LAST_ITEM_POSITION, position);
            if(listView.getChildCount()>0){
                // The offset is the list's bottom minus the last child's bottom; for example, a
                // list bottom of 1800 and a child bottom of 1750 give 50.
                int itemOffset = listView.getBottom() - listView.getChildAt(listView.getChildCount()-1).getBottom();
                outState.putInt(KEY_LAST_ITEM_OFFSET, itemOffset);
            }
            outState.putBoolean("CloseTipHintIsShow", closeTipView.getVisibility() == View.VISIBLE);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (mPresenter != null && savedInstanceState != null) {
            MsgBody data = (MsgBody)
                    savedInstanceState.getSerializable("data");
            // Nothing else is restored without a saved list, including the scroll and the close
            // tip.
            if(data==null){
                return;
            }
            mPresenter.restoreData(data);
            mPresenter.setHasSendShowEvent(savedInstanceState.getBoolean(KEY_HAS_SEND_SHOW_EVENT));


            // The listener comes from the presenter, so empty-state reports reach it again after
            // recreation.
            setEmptyStateListener(mPresenter.getEmptyStateListener());
            final int lastPosition = savedInstanceState.getInt(KEY_LAST_ITEM_POSITION);
            final int lastOffset = savedInstanceState.getInt(KEY_LAST_ITEM_OFFSET);
            // Two delayed steps: at 100 ms the list jumps so the saved row is in view, and at 200
            // ms it scrolls by the saved offset. The order matters because scrollBy moves from
            // wherever the jump left the list. If no child existed at save time, the offset reads
            // 0 and only the jump has an effect.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listView!=null) {
                        listView.scrollToPosition(lastPosition);
                    }
                }
            }, 100);

            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listView!=null) {
                        listView.scrollBy(0, lastOffset);
                    }
                }
            }, 200);

            if (closeTipView!=null) {
                boolean isShow = savedInstanceState.getBoolean("CloseTipHintIsShow");
                closeTipView.setVisibility(isShow? View.VISIBLE: View.GONE);
            }
        }
    }

    /**
     * Ignores the call while the menu is already open. Each opening logs an event with this
     * fragment's message type, and the pop window is built only once.
     */
    public void showItemMenu(View receiver, final int position, int x, int y){
        if(menuPopWindow != null && menuPopWindow.isShowing()){
            return;
        }
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put("type", "" + getMsgType());
        BEvent.event("news_neDel", params);

        if(menuPopWindow == null){
            menuPopWindow = new ZYMenuPopWindow(null, Util.dipToPixel2(getActivity(), 120), -2);
            menuPopWindow.setMenuItems(IMenu.initMessageMenu());
        }
        // The listener is replaced on every call so that it captures this call's position; the
        // menu entry with id 3 deletes that item through the presenter, using its id.
        menuPopWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
                if(id == 3){
                    MsgItemData data = mPresenter.msgList.get(position);
                    mPresenter.deleteMsg(position, data.getId());
                }
            }
        });
        menuPopWindow.show(receiver, Gravity.LEFT | Gravity.TOP, x, y);
    }

    /**
     * Loads at once when the presenter is attached. Otherwise the load is stored for
     * onViewCreated, and a second call before then replaces the first, so only one load runs.
     */
    public void refreshWhenReady(){
        if (mPresenter.isViewAttached()) {
            mPresenter.loadData();
        } else {
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    mPresenter.loadData();
                }
            };
        }
    }

    public void reloadData() {
        mPresenter.reload();
    }

    protected abstract MessageAdapter createAdapter();

    /**
     * Empties the shared list only when the adapter shows items, then sets the unread count to 0
     * and lets refreshEmptyView bring in the empty view.
     */
    public void onDeleteSuccess(String msgType, Object results) {
        APP.hideProgressDialog();
        if(((MessageWrapAdapter)listView.getAdapter()).getInnerAdapter().getItemCount()>0) {
            mPresenter.msgList.clear();
        }
        listView.getAdapter().notifyDataSetChanged();
        mPresenter.setUnreadCount(0);
        refreshEmptyView();

    }

    /**
     * Scans the leading run of items styled msg_group and stops at the first item with another
     * style. If several group items share the type, the last one wins; for example, with styles
     * [msg_group A, msg_group B, other] and type B, index 1 is removed.
     */
    private void removeGroupByType(String type){
        if(TextUtils.isEmpty(type) || mPresenter == null || mPresenter.msgList == null){
            return;
        }
        int index = - 1;
        // group items come first in the list
        for (int i = 0; i < mPresenter.msgList.size(); i++) {
            MsgItemData item = mPresenter.msgList.get(i);
            if(!"msg_group".equals(item.getStyle())){
                break;
            }
            if(type.equals(item.getType())){
                index = i;
            }
        }
        if(index > -1){
            removeItemAt(index);
        }
    }
    /**
     * An index outside the list does nothing beyond hiding the dialog. A removal notifies that one
     * row, then redraws everything 800 ms later if the list and its adapter still exist.
     */
    public void removeItemAt(final int i) {
        APP.hideProgressDialog();
        if(mPresenter.msgList==null || mPresenter.msgList.size()<=0 || i>= mPresenter.msgList.size()){
            return;
        }
        MsgItemData data = mPresenter.msgList.remove(i);
        this.listView.getAdapter().notifyItemRemoved(i);
        this.listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listView!=null && listView.getAdapter()!=null){
                    listView.getAdapter().notifyDataSetChanged();
                }
            }
        }, 800);
        // Removing an unread item lowers the presenter's unread count by one; removing a read item
        // leaves it unchanged.
        if (data.getIsRead() == 0) {
            int unreadCount = mPresenter.getUnreadCount();
            mPresenter.setUnreadCount(unreadCount - 1);
        }
        refreshEmptyView();

        // The remaining inner count and the group type become the fragment's result, which the
        // caller's onFragmentResult uses to drop the whole group once the count reaches 0.
        int msgCount = ((MessageWrapAdapter)listView.getAdapter()).getInnerAdapter().getItemCount();
        Intent intent = new Intent();
        intent.putExtra(KEY_MSG_COUNT, msgCount);
        intent.putExtra(KEY_GROUP_TYPE, mPresenter.getGroupType());
        setResult(REQUEST_CODE_GROUP, intent);
    }

    /**
     * A position outside the list is ignored. Only a change from unread (0) to read (1) lowers the
     * unread count, while the per-type count in MsgCenterManager is set to 0 for this group in
     * every accepted call.
     */
    public void updateReadState(int position, int readState) {
        if(mPresenter.msgList==null || position>=mPresenter.msgList.size() || position<0){
            return;
        }
        MsgItemData data = mPresenter.msgList.get(position);
        if (data.getIsRead() == 0 && readState == 1) {
            int unreadCount = mPresenter.getUnreadCount();
            mPresenter.setUnreadCount(unreadCount - 1);
            notifyEmptyStateChanged();
        }
        data.setIsRead(readState);
        listView.getAdapter().notifyItemChanged(position);
        MsgCenterManager.getInstance().setMsgNumForType(0, mPresenter.getGroupType());
    }

    public void onDeleteFail(int resultCode) {
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_delete_fail));
        refreshEmptyView();
    }

    /**
     * After the normal load handling, a refresh started by deleteByType also reports the new
     * counts, hides the dialog and shows the delete-success toast.
     */
    public void onRefreshWithType(MsgResponse<MsgBody> response, List<MsgItemData> data, String msgType, boolean isFirstTime) {
        onDataLoaded(response, data, isFirstTime);
        if(REFRESH_TYPE_BY_DELETE.equals(msgType)){
            notifyCountChanged();
            APP.hideProgressDialog();
            APP.showToast(APP.getString(R.string.message_checked_delete_success));
        }
    }

    /**
     * For subclasses that enable the footer, a non-empty page puts it in state 0 and an empty or
     * missing page puts it in state 2. The empty view is rechecked only on the first load.
     */
    public void onDataLoaded(MsgResponse<MsgBody> response, List<MsgItemData> data, boolean isFirstTime) {
        if (isFooterEnabled()) {
            if (response != null && response.body != null && response.body.getMsgList() != null && response.body.getMsgList().size() != 0) {
                footerView.setFooterState(0);
            } else {
                footerView.setFooterState(2);
            }
        }

        listView.getAdapter().notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
        if (isFirstTime) {
            refreshEmptyView();
        }
    }

    /**
     * Stops the spinner and rechecks the empty view before branching, so both happen on every
     * failure.
     */
    public void onRefreshFailed(Exception e) {
        LOG.D(TAG, getClass().getSimpleName() + "onRefreshFailed");
        refreshLayout.setRefreshing(false);
        refreshEmptyView();
        if (e instanceof JSONCodeException && ((JSONCodeException) e).mCode == 50000) {// re-authenticate, then reload
            AccountHelper.reLogin(getActivity(), new Runnable() {
                @Override
                public void run() {
                    mPresenter.loadData();
                }
            });
        } else {
            APP.showToast(APP.getString(R.string.message_refresh_fail));
        }
    }

    /**
     * Redraws and reports counts, because the presenter may have changed check marks before the
     * batch delete failed.
     */
    public void onBatchDeleteFailed() {
        listView.getAdapter().notifyDataSetChanged();
        refreshEmptyView();
        notifyCountChanged();
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_checked_delete_fail));
    }

    /**
     * An empty or missing page sets noMore and puts the footer in state 2; a non-empty page keeps
     * paging open with the footer in state 0.
     */
    public void onLoadMoreSuccess(MsgResponse<MsgBody> response) {
        refreshLayout.setRefreshing(false);
        loadMoreHelper.setLoading(false);
        if (response != null && response.body != null && response.body.getMsgList() != null && response.body.getMsgList().size() != 0) {
            loadMoreHelper.setNoMore(false);
            footerView.setFooterState(0);
        } else {
            loadMoreHelper.setNoMore(true);
            footerView.setFooterState(2);
        }

        listView.getAdapter().notifyDataSetChanged();
        refreshEmptyView();
    }

    /**
     * noMore stays false, and the footer goes to state 3, the state in which a click on it calls
     * loadMore again.
     */
    public void onLoadMoreFailed(Exception e) {
        refreshLayout.setRefreshing(false);
        LOG.D(TAG, getClass().getSimpleName() + "onLoadMoreFailed");
        APP.showToast(APP.getString(R.string.message_load_fail));
        Log.d(TAG, "\u52a0\u8f7d\u5931\u8d25");
        loadMoreHelper.setLoading(false);
        loadMoreHelper.setNoMore(false);
        footerView.setFooterState(3);
        refreshEmptyView();
    }

    public abstract String getTypeName();

    /**
     * Sets the read flag of every loaded item to 1 and the unread count to 0.
     * notifyEmptyStateChanged then passes false, because unread is no longer above 0.
     */
    public void markAllRead() {
        APP.hideProgressDialog();
        for (int i = 0; i < mPresenter.msgList.size(); i++) {
            MsgItemData data = mPresenter.msgList.get(i);
            data.setIsRead(1);
        }
        mPresenter.clearUnread();
        listView.getAdapter().notifyDataSetChanged();
        mPresenter.setUnreadCount(0);
        notifyEmptyStateChanged();
    }

    public void onMarkReadFailed() {
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_has_been_read_fail));
    }

    /**
     * The progress dialog shown here is hidden by markAllRead or onMarkReadFailed, whichever the
     * presenter calls.
     */
    public void requestMarkAllRead() {
        APP.showProgressDialog(APP.getString(R.string.message_has_been_read_process));
        mPresenter.markAllRead();
    }

    /**
     * Passes true only when unread is above 0 and the inner adapter has items; for example, 3
     * unread with 0 items passes false.
     */
    public void notifyEmptyStateChanged() {
        if (mPresenter.getUnreadCount() > 0 && ((MessageWrapAdapter)listView.getAdapter()).getInnerAdapter().getItemCount()>0) {
            if (emptyStateListener!=null) {
                emptyStateListener.onEmptyStateChanged(true);
            }
        } else {
            if (emptyStateListener!=null) {
                emptyStateListener.onEmptyStateChanged(false);
            }
        }
    }

    public void onItemsChanged() {
        notifyEmptyStateChanged();
    }

    public void onAdapterChanged() {
        notifyEmptyStateChanged();
    }

    /**
     * The dialog shown here is hidden by whichever outcome callback follows: onRefreshWithType,
     * onBatchDeleteFailed or onBatchDeleteError.
     */
    public void requestDeleteAll() {
        APP.showProgressDialog(APP.getString(R.string.message_delete_process));
        mPresenter.deleteChecked();
    }

    /**
     * Tags the refresh with REFRESH_TYPE_BY_DELETE, which onRefreshWithType recognizes in order to
     * report counts and show the success toast.
     */
    public void deleteByType(String type) {
        mPresenter.refreshWithType(REFRESH_TYPE_BY_DELETE, type);
    }

    public abstract int getMsgType();

    private static final String REFRESH_TYPE_BY_DELETE = "refresh_type_by_delete";

    public interface EmptyStateListener{
        void onEmptyStateChanged(boolean contains);
    }

    public void onBatchDeleteError() {
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_checked_delete_fail));
    }

    public abstract ViewGroup createHeaderView();

    /**
     * For example, 10 wrapped rows with a header give 8 messages, and without a header 9.
     */
    public int getContentCount() {
        MessageWrapAdapter  recyclerAdapter = (MessageWrapAdapter) this.listView.getAdapter();
        // the footer is always counted, the header only when present
        if(recyclerAdapter.getHeaderView() == null){
            return recyclerAdapter.getItemCount() - 1;
        }
        return recyclerAdapter.getItemCount() - 2;
    }

    /**
     * Selection state lives in the presenter; each change redraws every row and reports the new
     * counts.
     */
    public void setItemChecked(int position, boolean checked) {
        mPresenter.setItemChecked(position, checked);
        listView.getAdapter().notifyDataSetChanged();
        notifyCountChanged();
    }

    public void selectAll() {
        mPresenter.checkAll();
        listView.getAdapter().notifyDataSetChanged();
        notifyCountChanged();
    }

    public void deselectAll() {
        mPresenter.uncheckAll();
        listView.getAdapter().notifyDataSetChanged();
        notifyCountChanged();
    }

    public void setLoadMoreEnabled(boolean enabled) {
    }

    /**
     * Shows the spinner only while neither the list nor the empty view is visible, which is the
     * case only before the first refreshEmptyView.
     */
    public void showLoading(){
        if (listView.getVisibility() == View.GONE && emptyView.getVisibility()==View.GONE) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startBallAnimation();
        }
    }

    public void hideLoading(){
        if (loadingView.getVisibility() != View.GONE) {
            loadingView.setVisibility(View.GONE);
            loadingView.stopBallAnimation();
        }
    }

    public abstract boolean isFooterEnabled();

    protected void notifyCountChanged() {
        if (statusListener == null) return;
        statusListener.onStatusChanged(mPresenter.getTotalCount(), mPresenter.getCheckedCount(), mPresenter.getCheckableCount());
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * The work is posted so it runs after any adapter updates still pending, and it checks getView
     * again because the view may be gone by the time it runs.
     */
    private void refreshEmptyView() {
        if(getView()==null){
            return;
        }
        getView().post(new Runnable() {
            @Override
            public void run() {
                if (getView()==null) {
                    return;
                }
                MessageWrapAdapter  recyclerAdapter = (MessageWrapAdapter) MessageBaseFragment.this.listView.getAdapter();

                if(recyclerAdapter == null || recyclerAdapter.getInnerAdapter()==null || recyclerAdapter.getInnerAdapter().getItemCount() <=0){
                    MessageBaseFragment.this.listView.setVisibility(View.GONE);
                    showEmptyText();
                    emptyView.setVisibility(View.VISIBLE);
                }else{
                    // A list that holds only one item styled read_header is also shown as empty,
                    // because that item is the list's only entry.
                    if(mPresenter != null && mPresenter.msgList != null && mPresenter.msgList.size() ==1 && "read_header".equals(mPresenter.msgList.get(0).getStyle())){
                        MessageBaseFragment.this.listView.setVisibility(View.GONE);
                        showEmptyText();
                        emptyView.setVisibility(View.VISIBLE);
                    }else{
                        MessageBaseFragment.this.listView.setVisibility(View.VISIBLE);
                        MessageBaseFragment.this.emptyView.setVisibility(View.GONE);
                    }
                }
                // Called in every branch, so the listener hears after each empty-view decision.
                notifyEmptyStateChanged();
            }
        });

    }

    private void showEmptyText() {
        if (emptyTipView!=null) {
            // Message type 0 gets the no_notify text; every other type gets no_msg.
            emptyTipView.setText(getMsgType() == 0 ? R.string.no_notify : R.string.no_msg);
        }
    }

    /**
     * Returns false before onCreateView has built the views, so callers can tell that nothing
     * happened.
     */
    public boolean setRefreshing(boolean isRefreshing){
        if (refreshLayout != null) {
            if (isRefreshing) {
                refreshLayout.setRefreshing(true);
            } else {
                refreshLayout.setRefreshing(false);
            }
            return true;
        }
        return false;
    }

    public int getDataSize(){
        return mPresenter.msgList == null ? 0:mPresenter.msgList.size();
    }

    public boolean isHasMoreData() {
        return hasMoreData;
    }

    public interface OnIndexListener{
        void onIndexChanged(int index);
    }

    public void setItemListener(OnIndexListener itemListener) {
        this.itemListener = itemListener;
    }

    public void loadMore(){
        // Before the first page has come there is no page to follow: paging from an empty list
        // would fetch the first page a second time and append it to the one the first load sets.
        if (mPresenter.msgList.isEmpty()) {
            return;
        }
        // The helper stays busy, and the footer stays in state 1, until onLoadMoreSuccess or
        // onLoadMoreFailed resets them.
        if (loadMoreHelper!=null) {
            loadMoreHelper.setLoading(true);
        }
        footerView.setFooterState(1);
        mPresenter.loadMore();
    }

    /**
     * Three triggers call loadMore: a footer click in state 3, any layout change of the footer
     * while it is in state 0, and the LoadMoreHelper bound to the list. Because loadMore first
     * puts the footer in state 1, a layout pass during a load does not start another load. The
     * pull gesture instead asks the presenter for a full refresh.
     */
    private void initListeners() {
        footerView.setOnFooterClickListener(new FooterView.FooterClickListener() {
            @Override
            public void onFooterClick(int state) {
                if (state == 3) {
                    loadMore();
                }
            }
        });
        footerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int state = footerView.getFooterState();
                if (state == 0) {
                    loadMore();
                }
            }
        });
        loadMoreHelper = new LoadMoreHelper(new LoadMoreHelper.LoadMoreCallback() {
            @Override
            public void onLoadMore() {
                loadMore();
            }
        });
        ListLoadBinder.bind(listView, loadMoreHelper);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mPresenter.pullRefresh();
            }
        });
    }
}
