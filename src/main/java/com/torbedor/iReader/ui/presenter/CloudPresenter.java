/*
 * Presents the cloud fragment's three tabs: books (type 0), albums (type 1) and sync (type 2), all
 * loaded through one CloudLoader. Each book or album request takes a new id by incrementing a
 * counter on the fragment, secondRequestId for books and firstRequestId for albums, and the
 * callback hands that id back to the view together with the result. Callbacks hold the presenter
 * only weakly and drop results once it or its view is gone. currentKeyword holds the active search
 * term in a static field; startSearch sets it and loadTabPage clears it.
 */
package com.torbedor.iReader.ui.presenter;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.CloudBookItem;
import com.torbedor.iReader.cloud3.vo.CloudReserveBean;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginRely;
import cloud.CloudLoader;

import java.lang.ref.WeakReference;
import java.util.List;

public class CloudPresenter extends FragmentPresenter<CloudFragment> {

    /**
     * Static and volatile, so every thread reads the last term written by startSearch or the empty
     * string written by loadTabPage.
     */
    public volatile static String currentKeyword;
    private CloudLoader cloudLoader;

    /**
     * The loader exists from construction and is released in onDestroy, so no call here should
     * come after onDestroy.
     */
    public CloudPresenter(CloudFragment fragment) {
        super(fragment);
        cloudLoader = new CloudLoader();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Books and albums both load as soon as the view exists, each with its own request id.
        loadBooks();
        loadAlbums(false);
    }

    public void openClubPlayer(int reqType, int albumId) {
        Bundle bundle = new Bundle();
        bundle.putInt("reqType", reqType);
        bundle.putInt("albumId", albumId);
        bundle.putBoolean("isPlay", false);
        PluginRely.startActivityOrFragment(mView.getActivity(), "page://main/ClubPlayerActivity", bundle);
    }

    public void loadAlbums(boolean isPlay) {
        AlbumListCallback callback = new AlbumListCallback(this);
        // Incrementing before the request means a result from an older album request carries a
        // smaller id than the newest one; the view gets the id along with the data.
        callback.requestId = ++((CloudFragment) getView()).firstRequestId;
        cloudLoader.loadAlbums(this, callback, isPlay);
    }

    public void loadBooks() {
        BookListCallback callback = new BookListCallback(this);
        callback.requestId = ++((CloudFragment) getView()).secondRequestId;
        cloudLoader.loadBooks(this, callback);
    }

    public void cancelLoading() {
        cloudLoader.cancelLoading(this);
    }

    /**
     * Does nothing when there is no view or when the loader reports it cannot load the chosen tab;
     * an unknown tab type passes this check, scrolls to the top and only shows loading.
     */
    public void loadTabPage(final int tabType, final int tabPageId) {
        if (getView() == null) {
            return;
        }
        currentKeyword = "";
        switch (tabType) {
            case 0:
                if (!cloudLoader.canLoadBooks()) {
                    return;
                }
                break;
            case 1:
                if (!cloudLoader.canLoadAlbums()) {
                    return;
                }
                break;
            case 2:
                if (!cloudLoader.canLoadSync()) {
                    return;
                }
                break;
        }
        getView().scrollToTop(tabType);
        // Loading and the request are posted to the view's handler, so they run after the scroll
        // step already queued there.
        getView().getHandler().post(new Runnable() {
            @Override
            public void run() {
                mView.showLoading(tabType);
                switch (tabType) {
                    case 0:
                        BookListCallback bookListCallback = new BookListCallback(CloudPresenter.this);
                        bookListCallback.requestId = ++((CloudFragment) getView()).secondRequestId;
                        cloudLoader.loadBookPage(tabPageId, bookListCallback);
                        break;
                    case 1:
                        AlbumListCallback albumListCallback = new AlbumListCallback(CloudPresenter.this);
                        albumListCallback.requestId = ++((CloudFragment) getView()).firstRequestId;
                        cloudLoader.loadAlbumPage(tabPageId, albumListCallback);
                        break;
                    case 2:
                        // The sync page comes straight from the loader without a callback, in one
                        // more posted task.
                        getView().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                getView().showSyncPage(cloudLoader.getSyncPage(tabPageId), cloudLoader.canLoadSync());
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public void openSearch(String key) {
        Bundle bundle = new Bundle();
        bundle.putString("keyWord", key);
        PluginFactory.launchSearchPlugin(getView().getActivity(), bundle, 3);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cloudLoader.release();
    }

    /**
     * Starts a book search and an album search at once, each only when the loader allows it, and
     * each with a fresh request id, so results from earlier requests carry older ids.
     */
    public void startSearch(String key) {
        currentKeyword = key;
        if (getView() != null) {
            if (cloudLoader.canLoadBooks()) {
                getView().showLoading(0);
                cloudLoader.searchBooks(key, this, ++((CloudFragment) getView()).secondRequestId, getView().getBookFilterType());
            }
            if (cloudLoader.canLoadAlbums()) {
                getView().showLoading(1);
                cloudLoader.searchAlbums(key, this, ++((CloudFragment) getView()).firstRequestId, getView().getSortType());
            }
        }
    }

    public void addAlbum(CloudBookItem cloudBookItem) {
        cloudLoader.addAlbum(this, cloudBookItem);
    }

    public void addReserveItem(CloudReserveBean.ReserveItem reserveItem) {
        cloudLoader.addReserve(reserveItem);
    }

    /**
     * Static, and holding the presenter through a WeakReference, so a pending load does not keep
     * the presenter alive.
     */
    private static class BookListCallback implements CloudLoader.CloudLoaderBookListener {

        public int requestId;
        private WeakReference<CloudPresenter> presenterRef;

        public BookListCallback(CloudPresenter presenter) {
            this.presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onCursorLoaded(Cursor cursor, List<String> collectionList) {
            // Results are dropped when the reference is null, the presenter has been collected or
            // its view is gone.
            if (presenterRef == null || presenterRef.get() == null || presenterRef.get().getView() == null) {
                return;
            }
            // A cursor result and a book list result both go to showFirstPageData: the cursor case
            // passes the cursor, the list case passes null with the list in its place.
            presenterRef.get().getView().showFirstPageData(cursor, collectionList, true, requestId);
        }

        @Override
        public void onBooksLoaded(List<CloudBook> bookList) {
            if (presenterRef == null || presenterRef.get() == null || presenterRef.get().getView() == null) {
                return;
            }
            presenterRef.get().getView().showFirstPageData(null, bookList, true, requestId);
        }

        @Override
        public void onFailed() {
            if (presenterRef == null || presenterRef.get() == null || presenterRef.get().getView() == null) {
                return;
            }
            // A failure passes no data and false, still with this request's id.
            presenterRef.get().getView().showFirstPageData(null, null, false, requestId);
        }

    }

    private static class AlbumListCallback implements CloudLoader.CloudLoaderAlbumListener {

        public int requestId;
        private WeakReference<CloudPresenter> presenterRef;

        public AlbumListCallback(CloudPresenter presenter) {
            this.presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void onAlbumsLoaded(List<CloudBookItem> albumList, boolean hasNext) {
            if (presenterRef == null || presenterRef.get() == null || presenterRef.get().getView() == null) {
                return;
            }
            // hasNext from the loader is passed on so the view can tell whether more album pages
            // exist.
            presenterRef.get().getView().showSecondPageData(albumList, true, hasNext, requestId);
        }

        @Override
        public void onFailed() {
            if (presenterRef == null || presenterRef.get() == null || presenterRef.get().getView() == null) {
                return;
            }
            presenterRef.get().getView().showSecondPageData(null, false, false, requestId);
        }

    }
}
