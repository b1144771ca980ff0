/*
 * Holds two flags that the owner sets from its load results. requestLoadMore reads them but never
 * changes them. The owner must therefore call setLoading(true) when a load starts and
 * setLoading(false) when it ends, or every scroll step near the end starts another load.
 */
package loadmore;

/**
 * State of paging for one list: whether a page is being loaded and whether the server has no
 * more pages. {@link #requestLoadMore()} asks the callback for the next page only when neither
 * is the case.
 */
public class LoadMoreHelper {

    /** Asked to load the next page. */
    public interface LoadMoreCallback {
        void onLoadMore();
    }

    private final LoadMoreCallback callback;
    private boolean loading;
    private boolean noMore;

    public LoadMoreHelper(LoadMoreCallback callback) {
        this.callback = callback;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setNoMore(boolean noMore) {
        this.noMore = noMore;
    }

    /** Called when the end of the list comes into view; returns true if a load was started. */
    public boolean requestLoadMore() {
        // With a null callback no page is ever requested.
        if (loading || noMore || callback == null) {
            return false;
        }
        callback.onLoadMore();
        return true;
    }
}
