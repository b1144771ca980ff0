/*
 * Extends the shelf grid base with wiring for the header, taps, long presses and folder drags. The
 * header parent sets the top padding through setHeadParent and refreshLayout, and every
 * dispatchDraw calls back into it so the header follows the scroll. A tap hands the cell to the
 * book click listener. A long press calls the long-click listener's start and end at once and
 * switches the shelf mode to Edit_Normal. Drag state kept in the base class is cleared by
 * resetDrag, while setFolderInfo marks a pending refresh and asks the notify listener to reload.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.torbedor.iReader.bookshelf.item.BookItem2;

import shelfgrid.NotifyListener;
import shelflistener.FolderLongClickListener;

/**
 * The shelf grid: books and folders below the shelf header. The header area is kept free as top
 * padding. A tap reports the cell to the book click listener; a long press asks the shelf to enter
 * edit mode through the long-click listener. A book dragged out of a folder ends up on the shelf.
 */
public class ViewGridBookShelf extends AbsViewGridBookShelf {

    /** Told once after the grid has drawn with its content. */
    public interface DrawCompleteListener {
        void onDrawComplete();
    }

    /** A folder change is being laid out; cleared by the shelf once the grid has drawn again. */
    public boolean pendingRefresh;

    private ViewShelfHeadParent headParent;
    private DrawCompleteListener drawCompleteListener;
    private NotifyListener notifyListener;

    public ViewGridBookShelf(Context context) {
        super(context);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the tapped view goes to the listener, always with index 0; with no listener
                // set, taps are ignored.
                if (bookItemClickListener != null) {
                    bookItemClickListener.onBookItemClick(view, 0);
                }
            }
        });
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the press unconsumed, so the grid does its default
                // handling; this covers disabled drag, a missing listener and cells that are not
                // BookImageView.
                if (dragDisabled || longClickListener == null || !(view instanceof BookImageView)) {
                    return false;
                }
                BookImageView cell = (BookImageView) view;
                longClickListener.onLongPressStart(cell, position);
                longClickListener.onLongPressEnd(cell, position);
                // Nothing is dragged on the shelf itself: the press ends in place and the shelf
                // stays in edit mode, where taps select books.
                if (shelfModeListener != null) {
                    shelfModeListener.onShelfModeChanged(BookShelfFragment.ShelfMode.Edit_Normal, cell, null);
                }
                // Consuming the long press keeps the same press from also counting as a tap when
                // the finger lifts.
                return true;
            }
        });
    }

    public void setHeadParent(ViewShelfHeadParent headParent) {
        this.headParent = headParent;
        refreshLayout();
    }

    /** Makes the top padding match the header again (after a theme or size change). */
    public void refreshLayout() {
        // Without a header parent the current top padding is kept; otherwise it becomes the header
        // height, so the first row starts just below the header.
        int top = headParent == null ? getPaddingTop() : headParent.getHeadHeight();
        setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
        // requestLayout makes the new padding take effect on the next layout pass.
        requestLayout();
    }

    /**
     * The top padding: added to (first visible position x item height - first child's top)
     * it gives how far the content has scrolled.
     */
    public int getHeaderOffset() {
        // For example, padding 200, first visible position 2, item height 300 and first child top
        // -50 give 200 + (600 + 50) = 850 pixels scrolled.
        return getPaddingTop();
    }

    /** Same value as {@link #getHeaderOffset()}. */
    public int getScrollPaddingTop() {
        return getHeaderOffset();
    }

    /** True when the first row is fully shown at the top. */
    public boolean isOnTop() {
        // An empty grid counts as on top, so the header can still be pulled down.
        if (getChildCount() == 0) {
            return true;
        }
        // A first child whose top is above the padding has slid into the header area, so the grid
        // is not at its top.
        return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
    }

    /** Scrolls so that position sits offset pixels below the top padding. */
    public void scrollToPosition(int position, int offset) {
        // Negative positions are clamped to 0; the offset is measured from the padding so the row
        // lands below the header, not under it.
        setSelectionFromTop(Math.max(0, position), getPaddingTop() + offset);
    }

    public void setIdrawCompleteListener(DrawCompleteListener listener) {
        drawCompleteListener = listener;
    }

    public void setiNotifyListener(NotifyListener listener) {
        notifyListener = listener;
    }

    public void setOnBookItemClickListener(OnBookItemClickListener listener) {
        bookItemClickListener = listener;
    }

    public void setmILongClickListener(FolderLongClickListener listener) {
        longClickListener = listener;
    }

    /** Stops any drag of the shelf itself, so that an opening folder can take over. */
    public void setIGridFolderDismissListener() {
        resetDrag();
    }

    /** Forgets the drag state and closes the drag pop-up. */
    public void resetDrag() {
        // The pop-up is dismissed before its reference is dropped, so it cannot stay on screen
        // with nothing left to close it.
        if (dragPopup != null && dragPopup.isShowing()) {
            dragPopup.dismiss();
        }
        dragPopup = null;
        dragView = null;
        dragBookItem = null;
        // -1 stands for no position; both positions are cleared together with the dragged view and
        // item.
        lastDragPosition = -1;
        lastTargetPosition = -1;
        autoScrolling = false;
        canReorder = true;
    }

    /**
     * A book was dragged out of a folder onto the shelf: the folder's drag pop-up is released and
     * the shelf reloads so the book shows up.
     */
    public void setFolderInfo(BookItem2 item, BookDragView view) {
        // Set before the listener runs, so the flag is already true while the reload it triggers
        // is laid out.
        pendingRefresh = true;
        dragBookItem = item;
        if (view != null) {
            // The view may be null; then only the shelf side is updated.
            view.recycleFolder();
        }
        // With no notify listener nothing reloads the shelf here.
        if (notifyListener != null) {
            notifyListener.onNotify();
        }
    }

    /** The cell on screen for adapter position, or null when it is not visible. */
    public BookImageView getItemView(int position) {
        // The child index is the position minus the first visible position: with first visible 6,
        // position 8 is child 2. An index outside the children makes getChildAt return null, which
        // fails the instanceof check.
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof BookImageView ? (BookImageView) child : null;
    }

    /** The visible cell of the book whose file path or book id is key, or null. */
    public BookImageView findBookView(String key) {
        // Null or empty keys never match.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Folder cells are skipped; for a book cell only its first item, getBookItem(0), is
            // compared.
            if (child instanceof BookImageView && !((BookImageView) child).isFolder) {
                BookItem2 item = ((BookImageView) child).getBookItem(0);
                // The key matches either the file path or the decimal text of bookId, so "42"
                // finds the book whose id is 42.
                if (item != null && (key.equals(item.filePath) || key.equals(String.valueOf(item.bookId)))) {
                    return (BookImageView) child;
                }
            }
        }
        return null;
    }

    /** The visible cell of the folder called name, or null. */
    public BookImageView findFolderView(String name) {
        if (name == null) {
            return null;
        }
        // Only cells on screen are searched, and the first folder whose name equals name wins.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof BookImageView && ((BookImageView) child).isFolder
                    && name.equals(((BookImageView) child).getFolderName())) {
                return (BookImageView) child;
            }
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Before the first measure getNumColumns can be 0 or less; then the static booksPerRow
        // keeps its previous value instead of being set to that.
        if (getNumColumns() > 0) {
            // booksPerRow is static, so every BookImageView sees the column count of whichever
            // grid was laid out last.
            BookImageView.booksPerRow = getNumColumns();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, then the header is moved to match the scroll this frame shows.
        super.dispatchDraw(canvas);
        if (headParent != null) {
            headParent.onGridScrolled(this);
        }
        // The listener is called on every draw pass that has at least one child; a draw of an
        // empty grid is not reported.
        if (drawCompleteListener != null && getChildCount() > 0) {
            drawCompleteListener.onDrawComplete();
        }
    }

    @Override
    protected int getItemCount() {
        // Counts the cells currently on screen, not the adapter's items.
        return getChildCount();
    }

    @Override
    protected int getItemHeight() {
        return BookImageView.ITEM_HEIGHT;
    }
}
