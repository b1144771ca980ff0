/*
 * Builds every list request through request(), which returns the HttpChannel for that request. The
 * channel is kept in one field per list kind, and a non-null field means that kind's request is
 * still waiting. Starting a new request of a kind cancels the previous one. Each answer clears the
 * field before calling the listener. Reserved books are loaded all at once and paged locally by
 * getSyncPage. Shelf additions go through PluginRely for albums and through DBAdapter for books.
 * The fields are not synchronized.
 */
package cloud;

import android.app.Activity;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cloud3.vo.CloudBook;
import com.torbedor.iReader.cloud3.vo.CloudBookItem;
import com.torbedor.iReader.cloud3.vo.CloudReserveBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the signed-in user's cloud shelf from the server (GET {@code /api/cloud/list} with type
 * book, album or reserve, page, size, key, filter and sort; answer {list:[{id, name, author,
 * type}], hasNext}) and puts its entries on the shelf. Answers reach the listeners on the main
 * thread. A kind of list can be loaded again once its last request has answered.
 */
public class CloudLoader {

    /** Answers of the book list (tab 0). */
    public interface CloudLoaderBookListener {
        void onCursorLoaded(Cursor cursor, List<String> collectionList);

        void onBooksLoaded(List<CloudBook> bookList);

        void onFailed();
    }

    /** Answers of the album list (tab 1). */
    public interface CloudLoaderAlbumListener {
        void onAlbumsLoaded(List<CloudBookItem> albumList, boolean hasNext);

        void onFailed();
    }

    /** Entries in one page of books or albums; the sync tab shows as many reserves. */
    public static final int PAGE_SIZE = 20;

    /**
     * One channel per list kind, each null when no request of that kind is waiting.
     */
    private HttpChannel bookChannel;
    private HttpChannel albumChannel;
    private HttpChannel reserveChannel;
    /** All reserved books of the user, once loaded; the sync tab pages through them. */
    private List<CloudReserveBean.ReserveItem> reserves;

    /** One answered list: its entries (null when the request failed) and whether more follow. */
    private interface ListAnswer {
        void onAnswer(JSONArray list, boolean hasNext);
    }

    /**
     * For example, type "book", page 2 and size 20 give
     * .../api/cloud/list?type=book&page=2&filter=0&sort=0&size=20. A size of 0 leaves size out,
     * and the key is escaped with Uri.encode.
     */
    private HttpChannel request(String type, int page, int size, String key, int filter, int sort, final ListAnswer answer) {
        StringBuilder url = new StringBuilder(URL.URL_BASE_PHP).append("/api/cloud/list?type=").append(type)
                .append("&page=").append(page).append("&filter=").append(filter).append("&sort=").append(sort);
        if (size > 0) {
            url.append("&size=").append(size);
        }
        if (key != null && key.length() > 0) {
            url.append("&key=").append(android.net.Uri.encode(key));
        }
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int eventType, Object data) {
                if (eventType == HttpEvent.EVENT_SUCCESS) {
                    try {
                        JSONObject json = new JSONObject((String) data);
                        JSONObject body = json.optJSONObject("body");
                        // The list is passed on only when code is 0 and body holds a "list" array.
                        // A non-zero code, a missing list or unparsable text all end as a failure
                        // below.
                        if (json.optInt("code", -1) == 0 && body != null && body.optJSONArray("list") != null) {
                            answer.onAnswer(body.optJSONArray("list"), body.optBoolean("hasNext"));
                            return;
                        }
                    } catch (Exception e) {
                        // an unreadable answer counts as a failure
                    }
                    answer.onAnswer(null, false);
                } else if (eventType == HttpEvent.EVENT_FAIL) {
                    // Event types other than success and failure are ignored, so the answer is
                    // called exactly once per finished request.
                    answer.onAnswer(null, false);
                }
            }
        });
        channel.request(URL.appendURLParam(url.toString()), 0, 1);
        return channel;
    }

    /**
     * Builds each entry through kind's no-argument constructor. Entries whose read throws, such as
     * a non-object at that index, are skipped, so the result can be shorter than the array.
     */
    private static <T extends CloudBookItem> List<T> read(JSONArray list, Class<T> kind) {
        List<T> items = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            try {
                T item = kind.newInstance();
                item.read(list.optJSONObject(i));
                items.add(item);
            } catch (Exception e) {
                // not an entry: skipped
            }
        }
        return items;
    }

    /** The first page of books, and all reserved books for the sync tab. */
    public void loadBooks(CloudPresenter presenter, CloudLoaderBookListener listener) {
        // The book page and the reserve list are requested side by side and answer on their own.
        loadBookPage(0, listener);
        if (reserveChannel != null) {
            reserveChannel.cancel();
        }
        // Page 0 and no size ask for the whole reserve list in one answer.
        reserveChannel = request("reserve", 0, 0, null, 0, 0, new ListAnswer() {
            @Override
            public void onAnswer(JSONArray list, boolean hasNext) {
                reserveChannel = null;
                // A failed reload keeps the reserves loaded before, which are null on the first
                // load, so canLoadSync stays false until a load succeeds.
                if (list != null) {
                    reserves = read(list, CloudReserveBean.ReserveItem.class);
                }
            }
        });
    }

    /** Page {@code page} (from 0) of the user's books. */
    public void loadBookPage(int page, CloudLoaderBookListener listener) {
        // The current search keyword also applies to ordinary paging.
        loadBooks(page, CloudPresenter.currentKeyword, 0, listener);
    }

    private void loadBooks(int page, String key, int filter, final CloudLoaderBookListener listener) {
        // Searches and page loads share this channel, so each one cancels the other.
        if (bookChannel != null) {
            bookChannel.cancel();
        }
        bookChannel = request("book", page, PAGE_SIZE, key, filter, 0, new ListAnswer() {
            @Override
            public void onAnswer(JSONArray list, boolean hasNext) {
                // Cleared before the listener runs, so the listener can ask for the next page and
                // canLoadBooks already returns true.
                bookChannel = null;
                if (list == null) {
                    listener.onFailed();
                } else {
                    listener.onBooksLoaded(read(list, CloudBook.class));
                }
            }
        });
    }

    /**
     * The first page of the user's audio albums; with {@code isPlay} the first album is then
     * opened in the player.
     */
    public void loadAlbums(final CloudPresenter presenter, final CloudLoaderAlbumListener listener, final boolean isPlay) {
        // A weak reference, so the waiting request does not keep the presenter alive.
        final WeakReference<CloudPresenter> ref = new WeakReference<>(presenter);
        loadAlbums(0, CloudPresenter.currentKeyword, 0, new CloudLoaderAlbumListener() {
            @Override
            public void onAlbumsLoaded(List<CloudBookItem> albumList, boolean hasNext) {
                listener.onAlbumsLoaded(albumList, hasNext);
                CloudPresenter p = ref.get();
                // The player opens only for a non-empty list while the presenter is still alive
                // and its view is attached.
                if (isPlay && !albumList.isEmpty() && p != null && p.isViewAttached()) {
                    p.openClubPlayer(albumList.get(0).mType, albumList.get(0).mBookId);
                }
            }

            @Override
            public void onFailed() {
                listener.onFailed();
            }
        });
    }

    /** Page {@code page} (from 0) of the user's audio albums. */
    public void loadAlbumPage(int page, CloudLoaderAlbumListener listener) {
        loadAlbums(page, CloudPresenter.currentKeyword, 0, listener);
    }

    private void loadAlbums(int page, String key, int sort, final CloudLoaderAlbumListener listener) {
        if (albumChannel != null) {
            albumChannel.cancel();
        }
        albumChannel = request("album", page, PAGE_SIZE, key, 0, sort, new ListAnswer() {
            @Override
            public void onAnswer(JSONArray list, boolean hasNext) {
                albumChannel = null;
                if (list == null) {
                    listener.onFailed();
                } else {
                    listener.onAlbumsLoaded(read(list, CloudBookItem.class), hasNext);
                }
            }
        });
    }

    /** Page {@code page} (from 0) of the reserved books; empty before they are loaded. */
    public CloudReserveBean getSyncPage(int page) {
        CloudReserveBean bean = new CloudReserveBean();
        if (reserves != null) {
            // A negative page counts as 0. With 45 reserves, page 2 gives items 40 to 44 and
            // mHasNext false. Page 3 gives from 60 and to 45, so the page is empty and mHasNext is
            // false.
            int from = Math.max(0, page) * PAGE_SIZE;
            int to = Math.min(reserves.size(), from + PAGE_SIZE);
            if (from < to) {
                bean.mList.addAll(reserves.subList(from, to));
            }
            bean.mHasNext = to < reserves.size();
        }
        return bean;
    }

    /** True when no book request is waiting for its answer. */
    public boolean canLoadBooks() {
        return bookChannel == null;
    }

    /** True when no album request is waiting for its answer. */
    public boolean canLoadAlbums() {
        return albumChannel == null;
    }

    /** True once the reserved books are loaded and no reload is waiting. */
    public boolean canLoadSync() {
        // False before the first successful load and during a reload.
        return reserves != null && reserveChannel == null;
    }

    /** The books matching {@code key}; the answer goes to the presenter's view under {@code requestId}. */
    public void searchBooks(String key, CloudPresenter presenter, final int requestId, int filterType) {
        // Uses page 0 of the book list with the given key, and cancels any book page load that is
        // still waiting.
        final WeakReference<CloudPresenter> ref = new WeakReference<>(presenter);
        loadBooks(0, key, filterType, new CloudLoaderBookListener() {
            @Override
            public void onCursorLoaded(Cursor cursor, List<String> collectionList) {
            }

            @Override
            public void onBooksLoaded(List<CloudBook> bookList) {
                if (ref.get() != null && ref.get().getView() != null) {
                    // requestId goes back with the answer, and the view receives null albums and
                    // the book list.
                    ref.get().getView().showFirstPageData(null, bookList, true, requestId);
                }
            }

            @Override
            public void onFailed() {
                if (ref.get() != null && ref.get().getView() != null) {
                    ref.get().getView().showFirstPageData(null, null, false, requestId);
                }
            }
        });
    }

    /** The albums matching {@code key}; the answer goes to the presenter's view under {@code requestId}. */
    public void searchAlbums(String key, CloudPresenter presenter, final int requestId, int sortType) {
        final WeakReference<CloudPresenter> ref = new WeakReference<>(presenter);
        // sortType is passed as the sort of the album request.
        loadAlbums(0, key, sortType, new CloudLoaderAlbumListener() {
            @Override
            public void onAlbumsLoaded(List<CloudBookItem> albumList, boolean hasNext) {
                if (ref.get() != null && ref.get().getView() != null) {
                    ref.get().getView().showSecondPageData(albumList, true, hasNext, requestId);
                }
            }

            @Override
            public void onFailed() {
                if (ref.get() != null && ref.get().getView() != null) {
                    ref.get().getView().showSecondPageData(null, false, false, requestId);
                }
            }
        });
    }

    /**
     * Puts an entry of the book or album list on the shelf: an album the way the app adds albums
     * (PluginRely.add2Bookshelf), a book as a shelf row keyed "book_" + its id.
     */
    public void addAlbum(CloudPresenter presenter, CloudBookItem item) {
        // A CloudBook entry is added as a book. Every other item is added as an album.
        if (item instanceof CloudBook) {
            addBook(item);
            return;
        }
        HashMap<String, String> album = new HashMap<>();
        album.put("type", String.valueOf(item.mType));
        album.put("albumId", String.valueOf(item.mBookId));
        album.put("albumName", item.mBookName);
        PluginRely.add2Bookshelf(album);
    }

    /** Puts a reserved book on the shelf. */
    public void addReserve(CloudReserveBean.ReserveItem item) {
        addBook(item);
    }

    private static void addBook(CloudBookItem item) {
        BookItem book = new BookItem();
        book.mBookID = item.mBookId;
        book.mName = item.mBookName;
        book.mAuthor = item.mAuthor;
        book.mType = item.mType;
        // The shelf row's file name is "book_" plus the id, for example "book_123".
        book.mFile = "book_" + item.mBookId;
        DBAdapter.getInstance().insertBook(book);
        // 920006: added to the shelf (arg1 = book id), as for albums
        Activity activity = APP.getCurrActivity();
        // The message is sent only when the current activity is an ActivityBase with a handler.
        // Otherwise the row is inserted without it.
        if (activity instanceof ActivityBase && ((ActivityBase) activity).getHandler() != null) {
            ((ActivityBase) activity).getHandler().obtainMessage(920006, item.mBookId, 0).sendToTarget();
        }
    }

    /** Drops the answers of the requests still waiting. */
    public void cancelLoading(CloudPresenter presenter) {
        for (HttpChannel channel : new HttpChannel[] {bookChannel, albumChannel, reserveChannel}) {
            if (channel != null) {
                channel.cancel();
            }
        }
        // Cleared so that every canLoad check returns true afterwards.
        bookChannel = null;
        albumChannel = null;
        reserveChannel = null;
    }

    /** Ends the loader: waiting requests are dropped and the reserves forgotten. */
    public void release() {
        cancelLoading(null);
        // With reserves cleared, getSyncPage returns empty pages and canLoadSync stays false until
        // loadBooks loads them again.
        reserves = null;
    }
}
