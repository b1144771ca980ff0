/*
 * Presents the discover page: it fetches the discover data over HTTP, parses it into DiscoverData
 * and shows it on the UI thread, using the same parse both for cached text offered by the channel
 * and for the network response. Two flags gate refresh: refreshing covers a request in flight, and
 * loading is set once a network response has been parsed, which stops further refreshes until an
 * account change clears it. Item clicks open the item URL and record the seen version of the
 * item's red point in SPHelper.
 */
package com.torbedor.iReader.ui.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.discover.DiscoverData;
import com.torbedor.iReader.discover.LineItemData;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.dync.DyncPlugin;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.DiscoverFragment;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpEventListener2;

import java.util.Map;

import org.json.JSONException;

public class DiscoverPresenter extends FragmentPresenter<DiscoverFragment> implements HttpEventListener, HttpEventListener2 {
    public static final String TAG = "DiscoverPresenter";

    /**
     * Taken from the view in onCreate and used by openUrl.
     */
    private Activity activity;
    /**
     * Replaced by each successful parse; when parsing throws, the previous data stays.
     */
    private DiscoverData discoverData;
    private HttpChannel httpChannel;
    private boolean refreshing;
    private boolean loading;

    public DiscoverPresenter(DiscoverFragment fragment) {
        super(fragment);
    }

    private IAccountChangeCallback accountListener = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String oldAccount, String newAccount) {
            return false;
        }

        @Override
        public boolean onAfterAccountChange(String oldAccount, String newAccount) {
            // Clearing loading lets refresh proceed again after an account change. The view is
            // bound again on the UI thread with the rows it has until the new account's arrive.
            loading = false;
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isViewAttached()) {
                        bindData();
                    }
                }
            });
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getView().getActivity();
        Account.getInstance().addAccountChangeCallback(accountListener);
    }

    @Override
    public void onDestroy() {
        Account.getInstance().removeAccountChangeCallback(accountListener);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Shows the data held so far, an empty DiscoverData on first creation, before the request
        // starts.
        bindData();
        refresh();
    }

    private void bindData() {
        getView().showData(discoverData == null ? new DiscoverData() : discoverData);
    }

    /**
     * Runs refresh on each resume, but the loading flag turns that into a no-op once a network
     * response has been parsed.
     */
    @Override
    public void onResume() {
        refresh();
        TaskMgr.getInstance().uploadTasks();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;
        switch (msg.what) {
            case 910030:
                // Without a view the code is treated as unhandled and passed to the superclass.
                if (!isViewAttached()) {
                    result = false;
                    break;
                }
                getView().scrollToTop();
                // Scrolling to the top also starts a refresh, subject to the same flags as any
                // other refresh call.
                refresh();
                Map<String, String> extMap = new ArrayMap<>();
                extMap.put("page_type", "tab_bar");
                extMap.put("cli_res_type", "fn_tab");
                extMap.put("cli_res_id", "2");
                extMap.put("act_type", "top");
                BEvent.clickEvent(extMap, true, null);

                break;
            default:
                result = false;
                break;
        }
        if (result) {
            return result;
        }
        return super.handleMessage(msg);
    }

    public void onItemClicked(LineItemData itemData) {
        // Items with no URL are ignored, and their red point is not marked as seen.
        if (TextUtils.isEmpty(itemData.url)) {
            return;
        }
        openUrl(Util.pinUrlParam(itemData.url, "pca=discovery"));
        if (itemData.focus.showRedPoint) {
            // Storing the current focus version under the item's key makes shouldShowRedPoint
            // return false for it until the server sends a different version.
            SPHelper.getInstance().setInt(redPointKey(itemData), itemData.focus.version);
        }
    }

    public void openUrl(String url) {
        DyncPlugin.open(activity, URL.appendURLParamNoSign(url), null);
    }

    public boolean shouldShowRedPoint(String key, LineItemData.FocusInfo focus) {
        // The red point shows only when the focus asks for it and the stored version, 0 when none
        // is stored, differs; for example a stored 3 against a focus version of 4 shows it again.
        return focus.showRedPoint && SPHelper.getInstance().getInt(key, 0) != focus.version;
    }

    public String redPointKey(LineItemData itemData) {
        // Keys are built from the item id, for example id 7 gives "discover_red_point_7".
        return "discover_red_point_" + itemData.id;
    }

    public void refresh() {
        if (loading) {
            return;
        }
        if (refreshing) {
            return;
        }
        refreshing = true;
        // A new channel is made for each refresh, with this presenter receiving both its events
        // and the cache check.
        httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(this);
        httpChannel.getUrlString(URL.appendURLParam(URL.URL_DISCOVER));
    }

    @Override
    public void onHttpEvent(HttpEvent event, int tag, Object msg) {
        switch (tag) {
            // Tag 5 carries the response text and tag 0 ends the request without data; both clear
            // refreshing, while any other tag leaves it set and blocks later refreshes.
            case 5:
                refreshing = false;
                loadFromJson((String) msg, false);
                break;

            case 0:
                refreshing = false;
                break;

            default:
                break;
        }
    }

    @Override
    public boolean isCacheAvailable(String sNet) {
        // Cached text is parsed in cache mode, which neither sets loading nor shows a toast; the
        // result tells the channel whether usable cached data existed.
        return loadFromJson(sNet, true);
    }

    private boolean loadFromJson(String sNet, boolean cache) {
        try {
            discoverData = new DiscoverData(sNet);
            if (!cache) {
                // Set right after a successful network parse, even when the item list turns out
                // empty.
                loading = true;
            }
            // An empty list is not shown and returns false, so the view keeps what it had.
            if (discoverData.items.size() != 0) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The posted task checks the view again, because it may detach before the
                        // task runs.
                        if (!isViewAttached()) return;
                        getView().showData(discoverData);
                    }
                });
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JSONCodeException e) {
            e.printStackTrace();
            // A JSONCodeException message is shown as a toast only for network data, never for
            // cached data.
            if (!cache) {
                APP.showToast(e.getMessage());
            }
        }
        return false;
    }
}
