/*
 * Holds one message list in memory and keeps it in step with the message server. First-page loads
 * replace the list, load-more pages are appended after the paging cursor, and deletes or read
 * marks are posted and then reported to the fragment. Every server call goes through request(),
 * which drops the reply once the fragment is detached, so listener callbacks use mView without
 * checking. The list, the cursor lastId and the counters are shared by all paths. Server codes
 * other than 0 fail with JSONCodeException, which several callbacks tell apart from network or
 * parse errors.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.message.data.MsgBody;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.data.MsgResponse;
import com.torbedor.iReader.plugin.dync.DyncPlugin;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.ui.fragment.MessageBaseFragment;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Data of one message list (system notices or reminds) and its talk with the message server.
 * The fragment's arguments name the list: {@code moduleType} ("notice"/"message"),
 * {@code groupType} ("system"/"community") and {@code showCloseTipHint}.
 * <p>
 * Server (all signed with {@link URL#appendURLParam}, replies {@code {code, msg, body}} with code
 * 0 = ok, 50000 = login expired):
 * GET {@code /api/msg/list?moduleType&groupType&lastId&size} → body {@code {msgList[], lastId,
 * totalCount, unreadCount}}; POST {@code /api/msg/delete} (moduleType, groupType and one of
 * {@code ids} = comma list, {@code type}, {@code all}=1); POST {@code /api/msg/read}
 * (moduleType, groupType and {@code ids} or {@code all}=1).
 */
public class MessagePresenter extends FragmentPresenter<MessageBaseFragment> {

    /**
     * Sent as the size parameter of every list request, so one page asks for at most 20 items.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Marks a reload that follows a batch delete, so refreshAfterChange can report a failed reload
     * as a failed delete.
     */
    private static final String REFRESH_TYPE_BY_DELETE = "refresh_type_by_delete";

    /** The items shown, in list order. */
    public final List<MsgItemData> msgList = new ArrayList<MsgItemData>();
    /** The same list, handed to the list adapter. */
    public final List<MsgItemData> messageData = msgList;

    /**
     * Paging cursor: empty asks for the first page. requestPage overwrites it from each reply and
     * keeps it when a reply gives neither a lastId nor any item.
     */
    private String lastId = "";
    /**
     * Server total from the last page reply; a single delete lowers it and a clear sets it to 0.
     */
    private int totalCount;
    /**
     * Taken from the first-page reply only; later pages leave it alone, and restoreData recounts
     * it from the restored items.
     */
    private int unreadCount;
    /**
     * One-shot flag: when true, the next loadData returns at once and sets it back to false.
     */
    private boolean restoring;
    /**
     * Only stored and returned here; the presenter itself never reads it.
     */
    private boolean hasSendShowEvent;

    public MessagePresenter(MessageBaseFragment view) {
        super(view);
    }

    /**
     * Falls back to an empty Bundle when the view is gone or has no arguments, so every getter
     * below returns its default instead of failing.
     */
    private Bundle args() {
        Bundle args = mView == null ? null : mView.getArguments();
        return args == null ? new Bundle() : args;
    }

    private String getModuleType() {
        return args().getString("moduleType", "");
    }

    public String getGroupType() {
        return args().getString("groupType", "");
    }

    /** Whether the list shows the tip bar that the user can close. */
    public boolean isShowCloseTip() {
        return args().getBoolean("showCloseTipHint", false);
    }

    /** Set while the list is being restored from saved state, so the next load is skipped. */
    public void setRestoring(boolean restoring) {
        this.restoring = restoring;
    }

    public boolean hasSendShowEvent() {
        return hasSendShowEvent;
    }

    public void setHasSendShowEvent(boolean hasSendShowEvent) {
        this.hasSendShowEvent = hasSendShowEvent;
    }

    /** Puts back a list saved by the fragment. */
    public void restoreData(MsgBody data) {
        // Old items are replaced, not merged; a saved body without a list leaves the list empty.
        msgList.clear();
        if (data.getMsgList() != null) {
            msgList.addAll(data.getMsgList());
        }
        // A null saved cursor becomes empty, which makes the next loadMore ask from the start
        // again.
        lastId = data.getLastId() == null ? "" : data.getLastId();
        totalCount = data.getTotalCount();
        // The unread count is recounted from the restored items rather than read from data: three
        // items with isRead 0 among ten give 3.
        unreadCount = 0;
        for (MsgItemData item : msgList) {
            if (item.getIsRead() == 0) {
                unreadCount++;
            }
        }
    }

    /** The host screen (the message screen) when it listens to the list's unread state. */
    public MessageBaseFragment.EmptyStateListener getEmptyStateListener() {
        // Null when the view is detached or the parent fragment does not implement the listener.
        Fragment parent = mView == null ? null : mView.getParentFragment();
        return parent instanceof MessageBaseFragment.EmptyStateListener
                ? (MessageBaseFragment.EmptyStateListener) parent : null;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        // Negative values are clamped, so -2 is stored as 0.
        this.unreadCount = Math.max(0, unreadCount);
    }

    // ---- edit-mode selection ----

    public void setItemChecked(int position, boolean checked) {
        // Positions outside the list are ignored instead of throwing.
        if (position >= 0 && position < msgList.size()) {
            msgList.get(position).setChecked(checked);
        }
    }

    public void checkAll() {
        for (MsgItemData item : msgList) {
            // Caption rows are set unchecked rather than left as they were, so select-all never
            // includes them.
            item.setChecked(isCheckable(item));
        }
    }

    public void uncheckAll() {
        for (MsgItemData item : msgList) {
            item.setChecked(false);
        }
    }

    public int getCheckedCount() {
        int count = 0;
        for (MsgItemData item : msgList) {
            if (item.isChecked()) {
                count++;
            }
        }
        return count;
    }

    /** Items that can be selected: all but caption rows. */
    public int getCheckableCount() {
        int count = 0;
        for (MsgItemData item : msgList) {
            if (isCheckable(item)) {
                count++;
            }
        }
        return count;
    }

    private static boolean isCheckable(MsgItemData item) {
        // Only the read_header style is excluded; any other style, null included, counts as
        // checkable.
        return !"read_header".equals(item.getStyle());
    }

    // ---- loading ----

    /** Loads the first page, showing the loading view while the list is empty. */
    public void loadData() {
        if (restoring) {
            // The list came back from saved state; no request is needed.
            restoring = false;
            return;
        }
        // The callbacks below call mView directly because request() delivers nothing once the
        // fragment is detached.
        if (isViewAttached()) {
            mView.showLoading();
        }
        // When onPage runs, requestFirstPage has already replaced msgList and unreadCount, so the
        // fragment is handed the new list.
        requestFirstPage(new PageListener() {
            @Override
            public void onPage(MsgResponse<MsgBody> response) {
                mView.hideLoading();
                mView.onDataLoaded(response, msgList, true);
            }

            @Override
            public void onFail(Exception e) {
                mView.hideLoading();
                mView.onRefreshFailed(e);
            }
        });
    }

    /** Pull to refresh: loads the first page again. */
    public void pullRefresh() {
        // Same first-page request as loadData, but without the restoring check and without showing
        // or hiding the loading view.
        requestFirstPage(new PageListener() {
            @Override
            public void onPage(MsgResponse<MsgBody> response) {
                mView.onDataLoaded(response, msgList, true);
            }

            @Override
            public void onFail(Exception e) {
                mView.onRefreshFailed(e);
            }
        });
    }

    /** Loads the page after the last item and appends it. */
    public void loadMore() {
        // Uses the cursor left by the previous page. requestPage updates lastId before onPage
        // runs, so successive calls walk forward page by page.
        requestPage(lastId, new PageListener() {
            @Override
            public void onPage(MsgResponse<MsgBody> response) {
                // Appended, not replaced; unreadCount stays as the first page left it.
                msgList.addAll(response.body.getMsgList());
                mView.onLoadMoreSuccess(response);
            }

            @Override
            public void onFail(Exception e) {
                mView.onLoadMoreFailed(e);
            }
        });
    }

    /**
     * Refreshes the first page after a change; with a {@code type}, the messages of that type are
     * deleted first. {@code refreshType} is passed back to the fragment.
     */
    public void refreshWithType(final String refreshType, String type) {
        // An empty or null type skips the delete and only reloads the first page.
        if (TextUtils.isEmpty(type)) {
            refreshAfterChange(refreshType);
            return;
        }
        Map<String, String> params = listParams();
        params.put("type", type);
        // Deletes every message of that type within this module and group; the reload runs only
        // after the server accepted the delete.
        post("/api/msg/delete", params, new ResultListener() {
            @Override
            public void onResult(JSONObject json) {
                refreshAfterChange(refreshType);
            }

            @Override
            public void onFail(Exception e) {
                // A failed type delete is reported as a delete failure, and no reload is made.
                mView.onBatchDeleteFailed();
            }
        });
    }

    /**
     * Reloads the first page after a change and passes refreshType through to the fragment
     * unchanged.
     */
    private void refreshAfterChange(final String refreshType) {
        requestFirstPage(new PageListener() {
            @Override
            public void onPage(MsgResponse<MsgBody> response) {
                mView.onRefreshWithType(response, msgList, refreshType, true);
            }

            @Override
            public void onFail(Exception e) {
                // A reload that follows a batch delete reports its failure as a delete failure;
                // every other reload reports a refresh failure.
                if (REFRESH_TYPE_BY_DELETE.equals(refreshType)) {
                    mView.onBatchDeleteFailed();
                } else {
                    mView.onRefreshFailed(e);
                }
            }
        });
    }

    /**
     * Wraps requestPage with an empty cursor. On success it replaces the whole list and the unread
     * count before the caller's listener runs.
     */
    private void requestFirstPage(final PageListener listener) {
        requestPage("", new PageListener() {
            @Override
            public void onPage(MsgResponse<MsgBody> response) {
                msgList.clear();
                msgList.addAll(response.body.getMsgList());
                unreadCount = response.body.getUnreadCount();
                listener.onPage(response);
            }

            @Override
            public void onFail(Exception e) {
                listener.onFail(e);
            }
        });
    }

    /**
     * Builds the signed GET for one page. Every query value is URL-encoded, for example groupType
     * "a b" goes out as a+b, and size is always PAGE_SIZE.
     */
    private void requestPage(final String fromId, final PageListener listener) {
        String url = URL.URL_BASE_PHP + "/api/msg/list?moduleType=" + encode(getModuleType())
                + "&groupType=" + encode(getGroupType()) + "&lastId=" + encode(fromId) + "&size=" + PAGE_SIZE;
        request(URL.appendURLParam(url), null, new ResultListener() {
            @Override
            public void onResult(JSONObject json) {
                JSONObject bodyJson = json.optJSONObject("body");
                // A reply without a body object is parsed as an empty one, so a missing body still
                // yields a MsgBody.
                MsgBody body = MsgBody.fromJson(bodyJson == null ? new JSONObject() : bodyJson);
                // The cursor prefers the server's lastId; otherwise it takes the id of the last
                // item received, so a page ending with id 57 sets lastId to 57.
                if (!TextUtils.isEmpty(body.getLastId())) {
                    lastId = body.getLastId();
                } else if (!body.getMsgList().isEmpty()) {
                    lastId = body.getMsgList().get(body.getMsgList().size() - 1).getId();
                }
                // Updated on every page, first or later.
                totalCount = body.getTotalCount();
                // The code passed here is always 0, because request() fails any other code before
                // onResult is reached.
                listener.onPage(new MsgResponse<MsgBody>(json.optInt("code"), json.optString("msg"), body));
            }

            @Override
            public void onFail(Exception e) {
                listener.onFail(e);
            }
        });
    }

    // ---- changes ----

    /** Deletes one message; the row goes once the server agreed. */
    public void deleteMsg(final int position, String id) {
        // Deletes one message by id; msgList is not changed here, and the view removes the row at
        // position.
        Map<String, String> params = listParams();
        params.put("ids", id);
        post("/api/msg/delete", params, new ResultListener() {
            @Override
            public void onResult(JSONObject json) {
                // Clamped at zero, so a delete after a clear cannot drive the count negative.
                totalCount = Math.max(0, totalCount - 1);
                mView.removeItemAt(position);
            }

            @Override
            public void onFail(Exception e) {
                // Server refusals pass their code to the view; network or parse failures pass -1.
                mView.onDeleteFail(e instanceof JSONCodeException ? ((JSONCodeException) e).mCode : -1);
            }
        });
    }

    /** Deletes the selected messages, then shows the first page again. */
    public void deleteChecked() {
        // Joins the checked ids with commas in list order: checked items with ids 4 and 9 give
        // "4,9".
        StringBuilder ids = new StringBuilder();
        for (MsgItemData item : msgList) {
            if (item.isChecked()) {
                if (ids.length() > 0) {
                    ids.append(',');
                }
                ids.append(item.getId());
            }
        }
        // With nothing checked, no request is made and the view gets the same error as a server
        // refusal.
        if (ids.length() == 0) {
            mView.onBatchDeleteError();
            return;
        }
        Map<String, String> params = listParams();
        params.put("ids", ids.toString());
        post("/api/msg/delete", params, new ResultListener() {
            @Override
            public void onResult(JSONObject json) {
                // Checked items are dropped locally before the reload, which then replaces the
                // whole list from the server.
                Iterator<MsgItemData> it = msgList.iterator();
                while (it.hasNext()) {
                    if (it.next().isChecked()) {
                        it.remove();
                    }
                }
                refreshAfterChange(REFRESH_TYPE_BY_DELETE);
            }

            @Override
            public void onFail(Exception e) {
                // Server refusals go to onBatchDeleteError; network and parse failures go to
                // onBatchDeleteFailed.
                if (e instanceof JSONCodeException) {
                    mView.onBatchDeleteError();
                } else {
                    mView.onBatchDeleteFailed();
                }
            }
        });
    }

    /** Clears the whole list on the server (the "clear messages" action). */
    public void reload() {
        // msgList is not cleared here. The view gets the group type and the raw reply body, which
        // is null when the reply has none.
        Map<String, String> params = listParams();
        params.put("all", "1");
        post("/api/msg/delete", params, new ResultListener() {
            @Override
            public void onResult(JSONObject json) {
                totalCount = 0;
                mView.onDeleteSuccess(getGroupType(), json.opt("body"));
            }

            @Override
            public void onFail(Exception e) {
                mView.onDeleteFail(e instanceof JSONCodeException ? ((JSONCodeException) e).mCode : -1);
            }
        });
    }

    /** Marks every message of the list read on the server. */
    public void markAllRead() {
        Map<String, String> params = listParams();
        params.put("all", "1");
        // Changes only the server state; the local items and unreadCount stay as they are, and
        // clearUnread is a separate call.
        post("/api/msg/read", params, new ResultListener() {
            @Override
            public void onResult(JSONObject json) {
                mView.markAllRead();
            }

            @Override
            public void onFail(Exception e) {
                mView.onMarkReadFailed();
            }
        });
    }

    /** Zeroes the stored unread counts of this list (after everything was marked read). */
    public void clearUnread() {
        unreadCount = 0;
        // Zeroes the stored count under both the module-type key and the group-type key.
        MsgCenterManager.getInstance().setMsgNumForType(0, getModuleType());
        MsgCenterManager.getInstance().setMsgNumForType(0, getGroupType());
    }

    /** A tap on a row: marks it read and opens its link, if it has one. */
    public void onItemClick(final int position) {
        // Ignores taps outside the list or after detach, since mView is used below without further
        // checks.
        if (position < 0 || position >= msgList.size() || !isViewAttached()) {
            return;
        }
        MsgItemData item = msgList.get(position);
        // Only unread rows send a read request; if it fails, nothing happens and the row stays
        // unread.
        if (item.getIsRead() == 0) {
            Map<String, String> params = listParams();
            params.put("ids", item.getId());
            post("/api/msg/read", params, new ResultListener() {
                @Override
                public void onResult(JSONObject json) {
                    // Uses the position captured at tap time.
                    mView.updateReadState(position, 1);
                }

                @Override
                public void onFail(Exception e) {
                }
            });
        }
        // The link opens at once, without waiting for the read request, after passing through
        // URL.toConversion.
        if (!TextUtils.isEmpty(item.getUrl())) {
            DyncPlugin.openUrl(mView.getActivity(), URL.toConversion(item.getUrl()), null, -1, false);
        }
    }

    // ---- server ----

    private interface ResultListener {
        /**
         * Receives the whole reply object; it is only called when the reply code is 0.
         */
        void onResult(JSONObject json);

        void onFail(Exception e);
    }

    private interface PageListener {
        /**
         * Called after the shared fields lastId and totalCount have been updated from the page.
         */
        void onPage(MsgResponse<MsgBody> response);

        void onFail(Exception e);
    }

    private Map<String, String> listParams() {
        // A new map on each call, so callers can add ids, type or all without affecting other
        // requests.
        Map<String, String> params = new HashMap<String, String>();
        params.put("moduleType", getModuleType());
        params.put("groupType", getGroupType());
        return params;
    }

    private void post(String path, Map<String, String> params, ResultListener listener) {
        // The non-null map makes request() send a form POST to the signed URL.
        request(URL.appendURLParam(URL.URL_BASE_PHP + path), params, listener);
    }

    /**
     * GET (no params) or form POST; the reply reaches the listener only while the fragment is
     * attached. A code other than 0 fails with a {@link JSONCodeException}.
     */
    private void request(String url, Map<String, String> params, final ResultListener listener) {
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int what, Object data) {
                // Only events 0 and 5 are handled: 0 counts as a network failure and 5 carries the
                // reply text; any other event is ignored.
                if (what != 0 && what != 5) {
                    return;
                }
                // Once the fragment is detached, the listener is never called, for failures as
                // well as replies.
                if (!isViewAttached()) {
                    return;
                }
                if (what == 0) {
                    listener.onFail(new Exception("network error"));
                    return;
                }
                JSONObject json;
                try {
                    // String.valueOf turns a null reply into the text null, which fails parsing
                    // and reaches onFail.
                    json = new JSONObject(String.valueOf(data));
                } catch (Exception e) {
                    listener.onFail(e);
                    return;
                }
                // A missing code reads as -1 and so counts as a failure.
                int code = json.optInt("code", -1);
                if (code != 0) {
                    listener.onFail(new JSONCodeException(code, json.optString("msg")));
                    return;
                }
                listener.onResult(json);
            }
        });
        if (params == null) {
            // Without params the request is a plain GET.
            channel.getUrlString(url, 0, 1);
        } else {
            channel.getUrlStringWithParams(url, params);
        }
    }

    private static String encode(String value) {
        try {
            // A null value is sent as empty. UTF-8 support is guaranteed by Java, so the catch
            // branch does not run in practice.
            return java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    /** The list's title, as given by the "title" argument of whoever opened it; "" if none. */
    public String getTitle() {
        return args().getString("title", "");
    }
}
