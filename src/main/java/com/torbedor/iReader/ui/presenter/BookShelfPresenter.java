/*
 * Presents the bookshelf fragment and ties it to several helpers: a WelfareHelper whose result is
 * posted to the view as sign info, a BannerRequester whose banner list is kept in memory and saved
 * across recreation, a receiver that requests the welfare data again when the network returns and
 * no result exists yet, and the account callback. onCreate builds the helpers and registers the
 * receiver and the callback, and onDestroy unregisters both. Each resume may request banners,
 * schedules the cloud-sync guide when a preference asks for it, and reports once which online
 * books sit on the shelf. Banner clicks open the detail page of the chosen book.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorHelper;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.adThird.TDHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.item.ShelfBanner;
import com.torbedor.iReader.bookshelf.manager.BookShelfManager;
import com.torbedor.iReader.bookshelf.manager.ShelfLimitManager;
import com.torbedor.iReader.bookshelf.manager.ShelfManager;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.bookshelf.ui.shelfBanner.IMultiData;
import com.torbedor.iReader.bookshelf.ui.shelfBanner.OnBannerItemClickListener;
import com.torbedor.iReader.cloud3.ui.CloudUiState;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailHelper;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.sign.ReadTimeHelper;
import com.torbedor.iReader.tools.Util;
import dialog.BookshelfDialogManager;
import banner.BannerRequester;
import welfare.WelfareCallback;
import welfare.WelfareHelper;
import welfare.WelfareResult;
import privilege.PrivilegeListener;

import java.util.ArrayList;

public class BookShelfPresenter extends FragmentPresenter<BookShelfFragment> implements View.OnClickListener, IAccountChangeCallback,
        OnBannerItemClickListener, PrivilegeListener<ArrayList<IMultiData>> {

    /**
     * Bundle key under which onSaveInstanceState stores the banners and onCreate reads them back.
     */
    private final String bannerKey = "shelf_banner_key";
    private ShelfManager shelfManager;
    /**
     * Keeps reportExposure to a single report for each presenter instance.
     */
    private boolean statsReported = false;
    private BannerRequester bannerRequester;
    /**
     * Filled from the saved state in onCreate or by onSuccess, and read by onItemClick and
     * getBanners.
     */
    private ArrayList<IMultiData> banners;
    private WelfareHelper welfareHelper;
    private BroadcastReceiver netReceiver;

    public BookShelfPresenter(BookShelfFragment fragment) {
        super(fragment);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Banners are saved only when Util.isNull says a list is present, so a recreated presenter
        // starts with null banners otherwise.
        if (!Util.isNull(banners)) {
            outState.putParcelableArrayList(bannerKey, banners);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the banners before the helpers exist, so getBanners can return them without
            // a new request.
            ArrayList<IMultiData> datas = savedInstanceState.getParcelableArrayList(bannerKey);
            banners = datas;
        }
        Account.getInstance().addAccountChangeCallback(this);
        shelfManager = new ShelfManager();
        bannerRequester = new BannerRequester(this);
        welfareHelper = new WelfareHelper();
        // Needs mView's context here, and onDestroy unregisters through the same view context.
        registerNetReceiver(mView.getContext());
        loadBanners();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        int interval = 0;
        super.onResume();
        // The preference flag is cleared only in onSuccess, so a failed or dropped banner request
        // is tried again on each resume until one succeeds.
        if (SPHelperTemp.getInstance().getBoolean("sp_key_request_shelf_banner", false) && bannerRequester != null) {
            bannerRequester.request();
        }
        BookshelfDialogManager.getInstance().onShelfResume();

        mView.setHeadVisible(true);
        boolean isSyncGuide = SPHelper.getInstance().getBoolean("KEY_CLOUD_SYNC_GUIDE", false);

        // The delay comes from the count the view returns: with, say, 3 books per row the limit is
        // 30, so 31 books wait 800 ms, 1 to 30 books wait 500 ms and 0 books start the guide at
        // once.
        if (isSyncGuide) {
            // the more books on the shelf, the longer the guide waits
            int syncBookCount = getView().loadBanners();
            if (syncBookCount > BookImageView.booksPerRow * 10) {
                interval = 800;
            } else if (syncBookCount != 0) {
                interval = 500;
            }
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BookShelfManager.getInstance().startSyncGuide();
                }
            }, interval);
        }

        // Runs on every resume, but statsReported lets only the first call report.
        reportExposure();

        TDHelper.onPageStart(APP.getAppContext(), "BookShelfPageName");
    }

    /**
     * Requests the welfare result rather than the banners; the result is posted to the application
     * handler so updateSignInfo runs there and not on the thread that delivers the callback.
     */
    public void loadBanners() {
        if (welfareHelper != null) {
            welfareHelper.request(new WelfareCallback() {
                @Override
                public void onResult(WelfareResult welfareResult) {
                    final WelfareResult welfareResultFinal = welfareResult;
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The view may be gone by the time the posted task runs, so a null
                            // view drops the result.
                            if (mView != null) {
                                mView.updateSignInfo(welfareResultFinal);
                            }
                        }
                    });
                }
            }, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the sync guide that onResume may have scheduled, so the guide runs only while the
        // shelf is shown.
        BookShelfManager.getInstance().stopSyncGuide();
        mView.setHeadVisible(false);
        TDHelper.onPageEnd(APP.getAppContext(), "BookShelfPageName");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterNetReceiver(mView.getContext());
        Account.getInstance().removeAccountChangeCallback(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.welfare_tv:
                // Passes the last stored welfare result, which is null until a request has
                // returned one.
                mView.onSignClick(welfareHelper.getResult());
                break;
        }
    }

    public void reportBannerClick() {
        ArrayMap<String, String> attr = new ArrayMap<>();
        attr.put("tg", "0");
        BEvent.event("cldButton", attr);
    }

    public boolean canShowBanner() {
        return false;
    }

    public ArrayList<IMultiData> getBanners() {
        return banners;
    }

    @Override
    public boolean onBeforeAccountChange(String oldAccount, String newAccount) {
        return false;
    }

    @Override
    public boolean onAfterAccountChange(String oldAccount, String newAccount) {
        ReadTimeHelper.getInstance().sendUpdateBroadcast();
        // Logging in again as the same non-empty account changes nothing, so the method returns
        // before the welfare data is requested again.
        if (!TextUtils.isEmpty(oldAccount) && oldAccount.equals(newAccount)) {
            return true;
        }
        loadBanners();
        // After a logout the cloud screen is not marked for refresh; a login as a different
        // account sets CloudUiState.needRefresh.
        if (!Account.getInstance().isLoggedIn()) {
            return true;
        }
        CloudUiState.needRefresh = true;
        return false;
    }

    public void addShelfItem(BookItem2 book) {
        shelfManager.addItem(book);
    }


    public void reportExposure() {
        if (statsReported) return;
        statsReported = true;
        ArrayList<BookItem> books = DBAdapter.getInstance().queryALLBook();
        // No books means no report, but statsReported is already set, so this presenter never
        // tries again.
        if (books == null || books.size() == 0) {
            return;
        }

        boolean hasOnlineBook = false;
        int lastOnlineBookId = 0;
        StringBuilder sb = new StringBuilder();
        // Only books whose source value is 2 are listed: with ids 11 (source 2), 12 (source 1) and
        // 13 (source 2), the ids string is "11,13" and lastOnlineBookId is 13.
        for (int i = 0; i < books.size(); i++) {
            BookItem book = books.get(i);
            if (book.mBookSrc == 2) {
                sb.append(hasOnlineBook ? "," : "");
                sb.append(book.mBookID);
                lastOnlineBookId = book.mBookID;
                hasOnlineBook = true;
            }
        }
        if (hasOnlineBook) {
            EventMapData data = new EventMapData();
            data.page_type = "bookshelf";
            data.page_name = "书架页";
            data.cli_res_type = "expose";
            data.cli_res_id = sb.toString();
            ArrayMap<String, String> extMap = new ArrayMap<>();
            extMap.put("book_type", "1");
            // The activity type depends only on the last listed book, so in the example only book
            // 13 is checked with ShelfLimitManager.
            extMap.put("activity_type", ShelfLimitManager.getInstance().isLimitFree(String.valueOf(lastOnlineBookId)) ? "限免" : "");
            data.ext = extMap;
            Util.showEvent(data);
        }
    }

    @Override
    public void onSuccess(ArrayList<IMultiData> bannerList) {
        // With no view attached the result is dropped and the request flag stays set, so the next
        // resume requests again.
        if (!isViewAttached()) {
            return;
        }
        SPHelperTemp.getInstance().setBoolean("sp_key_request_shelf_banner", false);
        if (bannerList != null) {
            // A null list keeps any earlier banners and leaves the view unchanged.
            banners = bannerList;
            mView.canShowBanner();
        }
    }

    @Override
    public void onError(int code, String msg) {
    }

    @Override
    public void onItemClick(View view, int index) {
        if (!isViewAttached()) {
            return;
        }
        // Guards against an index from a view whose list is longer than the stored banners, or
        // against banners that are still null.
        if (banners == null || banners.size() <= index) {
            return;
        }
        IMultiData data = banners.get(index);

        // Banner entries of other IMultiData types are ignored.
        if (data instanceof ShelfBanner) {
            ShelfBanner banner = (ShelfBanner) data;
            BookListDetailHelper.openBookDetail(String.valueOf(banner.mBookId));
            BehaviorHelper.reportBookClick(banner.mBookName, banner.mBookId);
        }
    }

    private void registerNetReceiver(Context context) {
        netReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Time ticks are part of the filter but are handled as a no-op; only the
                // network-change action can trigger a reload.
                if (Intent.ACTION_TIME_TICK.equals(action)) {
                    // time ticks are ignored
                } else if ("com.torbedor.iReader.net.change".equals(action)) {
                    if (isNetworkAvailable()) {
                        reloadBannersIfEmpty();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction("com.torbedor.iReader.net.change");
        context.registerReceiver(netReceiver, filter);
    }

    private void unregisterNetReceiver(Context context) {
        if (netReceiver != null) {
            try {
                // Any failure while unregistering, for example a receiver that is no longer
                // registered, is caught and only printed.
                context.unregisterReceiver(netReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void reloadBannersIfEmpty() {
        if (!isViewAttached()) {
            return;
        }
        WelfareResult welfareResult = welfareHelper.getResult();
        // A missing welfare result counts as the sign that the earlier request failed, so the data
        // is requested only then and not on every network change.
        if (welfareResult == null) {
            loadBanners();
        }
    }

    private boolean isNetworkAvailable() {
        // Any network type other than -1 counts as connected.
        return Device.getNetType() != -1;
    }
}
