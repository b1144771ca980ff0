/*
 * GridView base that owns the floating-drag machinery shared by the shelf and folder grids.
 * initDrag builds a full-screen FrameLayout holding one BookDragView. dragPopup and dragView are
 * never assigned in this class, and the grid counts as dragging only once both are set, the pop-up
 * is showing and the drag view is not released. While dragging, dispatchTouchEvent bypasses normal
 * list handling and forwards each event, moved into the pop-up's coordinates, to the drag view;
 * otherwise it only notes where the finger went down. animateItemsMove plays the slide of the
 * cells once the items have been re-ordered.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.tools.Util;

import dj.DragAdapter;
import shelflistener.FolderLongClickListener;

/**
 * Base of the shelf and folder grids: a GridView whose cells can be lifted into a floating
 * {@link BookDragView} shown in a full-screen pop-up. It keeps the drag state the subclasses work
 * with, feeds the finger's events to the drag view while it is up, and animates cells sliding to
 * their new places after a re-order.
 */
public abstract class AbsViewGridBookShelf extends GridView {

    /** What the grid needs from the shelf screen while dragging. */
    public interface ShelfModeListener {
        /** True while the grid must ignore touches. */
        boolean isTouchBlocked();

        /** Asks the shelf to switch to mode, starting from view. */
        void onShelfModeChanged(BookShelfFragment.ShelfMode mode, BookImageView view,
                                BookShelfFragment.ShelfCallback callback);
    }

    /** The pop-up content holding the drag view, and the pop-up while it shows. */
    protected FrameLayout dragLayout;
    /**
     * The same object as dragLayout, public so code outside the grid can reach the pop-up content.
     */
    public View popupView;
    protected PopupWindow dragPopup;
    protected BookDragView dragView;
    protected DragAdapter dragAdapter;
    protected BookItem2 dragBookItem;

    /** Adapter position touched last, then the dragged item's current position. */
    public int dragPosition = -1;
    protected int lastDragPosition = -1;
    protected int lastTargetPosition = -1;
    /** Raw screen position of the last touch down. */
    protected float downX;
    protected float downY;
    /** Position of the finger in this view while dragging. */
    protected float touchX;
    protected float touchY;
    protected float lastTouchY;
    /**
     * Event time of the last forwarded drag event, in MotionEvent's uptime milliseconds rather
     * than wall-clock time.
     */
    protected long lastMoveTime;
    protected long targetEnterTime;

    /** No drag animation is running. */
    protected boolean animStopped = true;
    protected boolean canReorder = true;
    protected boolean autoScrolling;
    protected boolean dragDisabled;

    /** Y of this view in the pop-up's coordinates. */
    protected int offsetTop;
    /** Finger within this distance of the top scrolls the grid up. */
    protected int topScrollEdge;
    protected int scrollStep;
    protected int edgeSlop;
    /** Pixels per second; a finger faster than three times this does not re-order. */
    protected int maxMoveSpeed;
    /** How long (ms) the finger must rest over a cell before the books swap places. */
    protected long reorderDelay = 150;

    protected OnBookItemClickListener bookItemClickListener;
    protected FolderLongClickListener longClickListener;
    protected ShelfModeListener shelfModeListener;

    public AbsViewGridBookShelf(Context context) {
        super(context);
        initDrag(context);
    }

    public AbsViewGridBookShelf(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrag(context);
    }

    public AbsViewGridBookShelf(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDrag(context);
    }

    /**
     * Called from every constructor, so the drag layout and the pixel sizes exist before any
     * subclass constructor body runs.
     */
    private void initDrag(Context context) {
        dragLayout = new FrameLayout(context);
        BookDragView view = new BookDragView(context);
        // Given the book-image id so code can look the drag view up by id inside the pop-up
        // content.
        view.setId(R.id.bookshelf_book_image);
        dragLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        popupView = dragLayout;
        // Distances are given in dp and converted once here, so later touch code can compare them
        // with pixel coordinates directly.
        topScrollEdge = Util.dipToPixel2(context, 25);
        scrollStep = Util.dipToPixel2(context, 8);
        edgeSlop = Util.dipToPixel2(context, 10);
        maxMoveSpeed = Util.dipToPixel2(context, 400);
    }

    /** Connects the grid to the shelf screen that owns it. */
    public void setBookShelfFragment(final BookShelfFragment fragment) {
        // A null fragment removes the listener, so the grid no longer holds on to an old screen.
        if (fragment == null) {
            shelfModeListener = null;
            return;
        }
        // The listener captures fragment, so each call replaces the earlier binding.
        shelfModeListener = new ShelfModeListener() {
            @Override
            public boolean isTouchBlocked() {
                // While a folder is being renamed the grids below take no touches.
                return fragment.isDragLayoutShown();
            }

            @Override
            public void onShelfModeChanged(BookShelfFragment.ShelfMode mode, BookImageView view,
                                           BookShelfFragment.ShelfCallback callback) {
                fragment.switchShelfMode(mode, view, callback);
            }
        };
    }

    /** Entering or leaving edit mode: the cells are drawn again with or without their marks. */
    public void setEditMode(boolean edit) {
        // invalidateViews redraws every visible cell without rebuilding the adapter's data.
        invalidateViews();
    }

    /** Number of items the re-order animation may move. */
    protected abstract int getItemCount();

    /** Height of one cell. */
    protected abstract int getItemHeight();

    /** The adapter position under (x, y) in this view, or -1. */
    protected int findPositionAt(int x, int y) {
        // Coordinates are relative to this view; pointToPosition gives INVALID_POSITION (-1)
        // outside any cell. The method is protected and non-final, so subclasses can override it.
        return pointToPosition(x, y);
    }

    /** Y of the dragged image in the pop-up's coordinates. */
    protected float getDragViewY() {
        return dragView != null ? dragView.getCenterY() : touchY;
    }

    /**
     * After the item at from has moved to to, slides each visible cell between them from the place
     * it had before to the place it has now.
     */
    protected void animateItemsMove(int from, int to) {
        // Nothing moved, so there is nothing to animate.
        if (from == to) {
            return;
        }
        // getNumColumns can report AUTO_FIT (-1) before layout; the floor of 1 keeps the % and /
        // below from dividing by zero or a negative value.
        int columns = Math.max(1, getNumColumns());
        int first = getFirstVisiblePosition();
        int count = getItemCount();
        int step = from < to ? 1 : -1;
        // Cells between from and to each moved one place towards from.
        for (int p = from; p != to; p += step) {
            // Child views exist only for visible cells, so the adapter position is turned into a
            // child index; cells outside the visible range are skipped.
            int index = p - first;
            if (index < 0 || index >= count) {
                continue;
            }
            View child = getChildAt(index);
            if (child == null) {
                continue;
            }
            // The cell now at p held position p + step before the move; with from = 2 and to = 5,
            // positions 2, 3 and 4 get the books that were at 3, 4 and 5, and position 5 itself is
            // not animated.
            int old = p + step;
            // Worked example with 4 columns: p = 3 came from old = 4, so dx = (0 − 3) × width and
            // dy = (1 − 0) × (height + spacing); the cell starts three cells to the left and one
            // row down, then slides up and right into place.
            int dx = (old % columns - p % columns) * child.getWidth();
            int dy = (old / columns - p / columns) * (getItemHeight() + getVerticalSpacing());
            // Runs from the old offset to 0, which is the view's real layout position, so the cell
            // ends exactly where the grid placed it.
            TranslateAnimation animation = new TranslateAnimation(dx, 0, dy, 0);
            animation.setDuration(200);
            child.startAnimation(animation);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Only a visible pop-up with an unreleased drag view counts as a drag; in every other case
        // the list handles the event as usual.
        boolean dragging = dragView != null && dragPopup != null && dragPopup.isShowing()
                && !dragView.released;
        if (!dragging) {
            if (action == MotionEvent.ACTION_DOWN) {
                downX = ev.getRawX();
                downY = ev.getRawY();
                // Recorded on every down, so the cell under the finger is known if a drag begins
                // later in the same gesture; the value is -1 when the down lands between cells.
                dragPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
            }
            return super.dispatchTouchEvent(ev);
        }
        // Kept in this view's coordinates, while the copy sent to the drag view below uses screen
        // coordinates.
        touchX = ev.getX();
        touchY = ev.getY();
        // The drag view lives in the pop-up, whose origin lies below the status bar.
        MotionEvent event = MotionEvent.obtain(ev);
        // Only the copy is moved and then recycled, so ev keeps its own coordinates for the cancel
        // sent to super below.
        event.setLocation(ev.getRawX(), ev.getRawY() - IMenu.getDetaStatusBar());
        dragView.onDragEvent(event);
        event.recycle();
        lastTouchY = touchY;
        lastMoveTime = ev.getEventTime();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Lets the list clear its pressed and long-press state.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        // Consumed in every drag case, so while a book is held, moves never scroll the grid or
        // trigger item clicks.
        return true;
    }
}
