/*
 * Drags are built from a long-click listener and onTouchEvent: startDrag snapshots the pressed
 * cell into a bitmap and marks its position on MyChannelAdapter, each move swaps the dragged
 * channel into the cell under the finger, and release or cancel ends the drag and reports it.
 * dispatchTouchEvent keeps the last touch point, which positions the snapshot drawn on top in
 * dispatchDraw. A custom drawing order lets one cell be drawn above the others, and all touches
 * are swallowed while a cell animates to the other grid.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.torbedor.iReader.ui.adapter.MyChannelAdapter;

/**
 * The user's channel grid in the channel manager. A long press on a channel switches to edit mode
 * and picks the channel up: it follows the finger, and the channels reorder under it as it passes
 * over them (channels that are not editable stay where they are). While in edit mode a tap is
 * still an item click.
 */
public class DraggableGridView extends MoreChannelGridView {

    /** Told when edit mode is switched on or off. */
    public interface OnEditStateChangedListener {
        void onEditStateChanged(boolean isEditableNow);
    }

    /** Told about drags. */
    public interface OnDragHappenedListener {
        /** After a drag ends; true if it changed the order. */
        void onDragHappened(boolean isDragHappened);

        /** A dragged channel was dropped at {@code position}. */
        void onItemMoved(int position);
    }

    private boolean editMode;
    private boolean dragging;
    /**
     * Set only when at least one swap took place during the current drag.
     */
    private boolean moved;
    private boolean toOtherGridAnimating;
    /**
     * The adapter position the dragged channel occupies right now; it follows the channel through
     * moveTo.
     */
    private int dragPosition = INVALID_POSITION;
    private int drawingTopPosition = INVALID_POSITION;
    private Bitmap dragBitmap;
    private float touchX;
    private float touchY;
    /**
     * Offset of the finger inside the picked cell, so the snapshot keeps its place under the
     * finger.
     */
    private float grabX;
    private float grabY;
    private OnEditStateChangedListener editStateListener;
    private OnDragHappenedListener dragListener;

    public DraggableGridView(Context context) {
        this(context, null);
    }

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Needed for getChildDrawingOrder below to be used.
        setChildrenDrawingOrderEnabled(true);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so no item click follows it; false
                // leaves it unconsumed.
                return startDrag(view, position);
            }
        });
    }

    public boolean isEditMode() {
        return editMode;
    }

    /** Switches edit mode and tells the listener, which updates the cells. */
    public void setEditMode(boolean editMode) {
        // The listener is told even when the mode did not change.
        this.editMode = editMode;
        if (editStateListener != null) {
            editStateListener.onEditStateChanged(editMode);
        }
    }

    /** Redraws the cells after the edit mode of the adapter changed. */
    public void refreshEditState() {
        if (getAdapter() instanceof MyChannelAdapter) {
            ((MyChannelAdapter) getAdapter()).notifyDataSetChanged();
        }
    }

    public boolean isDragging() {
        return dragging;
    }

    /** Draws the cell at {@code position} over the others (for a cell animated out of the grid). */
    public void setDrawingTopPosition(int position) {
        drawingTopPosition = position;
    }

    /** While a cell moves to the other grid, touches are ignored; afterwards normal order returns. */
    public void setIsToOtherGridAnimating(boolean animating) {
        toOtherGridAnimating = animating;
        if (!animating) {
            drawingTopPosition = INVALID_POSITION;
        }
    }

    public void setOnEditStateChangedListener(OnEditStateChangedListener listener) {
        editStateListener = listener;
    }

    public void setOnDragHappenedListener(OnDragHappenedListener listener) {
        dragListener = listener;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Converts the adapter position to a child index; out of range means normal order. E.g. 5
        // children with the top one at index 1 give the order 0, 2, 3, 4, 1, so that cell is drawn
        // last.
        int top = drawingTopPosition - getFirstVisiblePosition();
        if (top < 0 || top >= childCount) {
            return i;
        }
        if (i == childCount - 1) {
            return top;
        }
        return i >= top ? i + 1 : i;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Consumes every touch without dispatching it, so no drag or click can start
        // mid-animation.
        if (toOtherGridAnimating) {
            return true;
        }
        // Stored before dispatch so startDrag, when the long press fires, and dispatchDraw read
        // the latest point.
        touchX = ev.getX();
        touchY = ev.getY();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Keeps a scrolling parent from taking the gesture while a channel is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                // pointToPosition yields INVALID_POSITION off the cells, which moveTo ignores.
                moveTo(pointToPosition((int) ev.getX(), (int) ev.getY()));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
            default:
                break;
        }
        return true;
    }

    private boolean startDrag(View view, int position) {
        MyChannelAdapter adapter = (MyChannelAdapter) getAdapter();
        // Non-editable channels cannot be picked up; a mid-animation long press is refused too.
        if (toOtherGridAnimating || !adapter.getChannel(position).isEditable) {
            return false;
        }
        if (!editMode) {
            setEditMode(true);
        }
        // Bitmap.createBitmap rejects a zero width or height, hence the minimum of 1.
        dragBitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(dragBitmap));
        // E.g. a cell at (100, 50) pressed at (130, 70) gives a grab of (30, 20); a later touch at
        // (400, 300) draws the snapshot at (370, 280).
        grabX = touchX - view.getLeft();
        grabY = touchY - view.getTop();
        dragging = true;
        moved = false;
        dragPosition = position;
        adapter.setHiddenPosition(position);
        return true;
    }

    private void moveTo(int position) {
        MyChannelAdapter adapter = (MyChannelAdapter) getAdapter();
        // Skips off-grid points, the channel's own cell and non-editable channels, so fixed
        // channels never move.
        if (position == INVALID_POSITION || position == dragPosition || !adapter.getChannel(position).isEditable) {
            return;
        }
        adapter.moveChannel(dragPosition, position);
        // The hidden position is moved along with the channel so the same channel stays marked.
        adapter.setHiddenPosition(position);
        dragPosition = position;
        moved = true;
    }

    private void stopDrag() {
        MyChannelAdapter adapter = (MyChannelAdapter) getAdapter();
        // Drag state is cleared and the snapshot recycled before the listener runs, so it sees the
        // grid no longer dragging.
        dragging = false;
        adapter.setHiddenPosition(INVALID_POSITION);
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        invalidate();
        if (dragListener != null) {
            if (moved) {
                // The final position is reported only when the order changed; onDragHappened
                // always follows.
                dragListener.onItemMoved(dragPosition);
            }
            dragListener.onDragHappened(moved);
        }
        dragPosition = INVALID_POSITION;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragging && dragBitmap != null) {
            // Drawn after the children so the snapshot lies above every cell.
            canvas.drawBitmap(dragBitmap, touchX - grabX, touchY - grabY, null);
        }
    }
}
