/*
 * Each bind adds a scroll listener that measures, on every downward scroll, how much content is
 * left below the visible part. Within preloadDistance it calls requestLoadMore, and the helper
 * then decides whether a page is actually loaded.
 */
package loadmore;

import android.support.v7.widget.RecyclerView;

import com.torbedor.iReader.app.APP;

/**
 * Ties a {@link RecyclerView} to a {@link LoadMoreHelper}: when the user scrolls down and the end
 * of the list is near, the helper is asked for the next page. "Near" means less than half a
 * screen of content left below the visible part, a distance measured by {@link #init()}.
 */
public final class ListLoadBinder {

    /** Distance in pixels from the end of the list at which the next page is requested. */
    private static int preloadDistance;

    private ListLoadBinder() {
    }

    /**
     * Measures the preload distance from the current screen height (it changes with rotation);
     * called when a paged screen builds its views.
     */
    public static void init() {
        // Example: a screen 1920 pixels high gives 960. Until init runs, the distance is 0, so
        // only reaching the very end of the list requests a page.
        preloadDistance = APP.getResources().getDisplayMetrics().heightPixels / 2;
    }

    public static void bind(RecyclerView listView, final LoadMoreHelper helper) {
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Upward scrolls and purely sideways scrolls never request a page.
                if (dy <= 0) {
                    return;
                }
                // Pixels of content still below the visible part of the list.
                int rest = recyclerView.computeVerticalScrollRange()
                        - recyclerView.computeVerticalScrollOffset()
                        - recyclerView.computeVerticalScrollExtent();
                // Example: range 5000, offset 3000 and extent 1800 leave 200, which is within 960,
                // so a page is requested. This repeats on every further scroll step while the list
                // is still that close to its end.
                if (rest <= preloadDistance) {
                    helper.requestLoadMore();
                }
            }
        });
    }
}
