/*
 * Shows a single full-size button that starts ActivityBookListAddBook for the current list through
 * the fragment, so the result comes back to the fragment under REQUEST_REPLENISH. The fragment and
 * the list id must be set first; until then a tap does nothing. onReplenishResult handles that
 * result and onAuthResult handles a finished login. onResume and onPause enable and disable the
 * button with the host's lifecycle.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.vellelor.iReader.dj.zhdu.R;

/**
 * The bar under another user's book list: while the list takes books from others
 * ({@link #setReplenishVisibility}) it offers to add one; the added book reloads the list.
 */
public class ViewReplenishContainer extends LinearLayout {

    private final TextView replenishView;
    private BookListDetailFragment fragment;
    private String bookListId;
    private String bookListName;

    public ViewReplenishContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        replenishView = new TextView(context);
        replenishView.setText(R.string.booklist_detail_repenish);
        replenishView.setGravity(Gravity.CENTER);
        addView(replenishView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        replenishView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startReplenish();
            }
        });
    }

    public void setFragment(BookListDetailFragment fragment) {
        this.fragment = fragment;
    }

    public void setBookListIdAndName(String id, String name) {
        bookListId = id;
        bookListName = name;
    }

    public void setReplenishVisibility(int visibility) {
        replenishView.setVisibility(visibility);
    }

    private void startReplenish() {
        // Taps within BookListDetailHelper's fast-click window are dropped, so one burst of taps
        // opens only one add screen.
        if (fragment == null || bookListId == null || BookListDetailHelper.isFastClick()) {
            return;
        }
        Intent intent = new Intent(getContext(), ActivityBookListAddBook.class);
        // The extra is an int, so an id that is not a number, such as "abc", is sent as 0 instead
        // of failing.
        int id = 0;
        try {
            id = Integer.parseInt(bookListId);
        } catch (NumberFormatException e) {
        }
        intent.putExtra("BOOK_LIST_ID", id);
        intent.putExtra("BOOK_LIST_NAME", bookListName);
        intent.putExtra("FROM_SOURCE", 1);
        fragment.startActivityForResult(intent, BookListDetailFragment.REQUEST_REPLENISH);
    }

    /** The add-book screen closed: a book it added ({@code data} is its result) shows after a reload. */
    public void onReplenishResult(Intent data) {
        // A null result shows nothing and does not reload the list.
        if (data != null && fragment != null) {
            APP.showToast(R.string.booklist_detail_update_sucess);
            fragment.reload();
        }
    }

    /** The login asked for before adding a book ended; a signed-in user can add one now. */
    public void onAuthResult(boolean loggedIn) {
        if (loggedIn) {
            startReplenish();
        }
    }

    public void onResume() {
        replenishView.setEnabled(true);
    }

    public void onPause() {
        // The button is disabled while the host is paused, so a tap cannot start the add screen
        // when the host is not in front.
        replenishView.setEnabled(false);
    }

    public void onMultiWindowModeChanged(boolean inMultiWindow) {
        // Lays the bar out again, since the window size may have changed.
        requestLayout();
    }
}
