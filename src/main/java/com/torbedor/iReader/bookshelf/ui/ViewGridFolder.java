/*
 * A book-folder grid that lets the user long-press a book and drag it to a new place. A long click
 * on the item recorded in dragPosition snapshots that item into a bitmap, shows it in a
 * full-screen PopupWindow holding a BookDragView, and animates it from the item towards the
 * finger. The drag view then feeds moves to handleDrag, which either hands the book to the dismiss
 * listener when it leaves above the grid, or calls onDragMove to auto-scroll and reorder. On
 * release, updateDragViewPosition animates the image back to its slot, and the animation-end
 * callback clears the adapter's drag marker and dismisses the popup. The flags animStopped,
 * canReorder and autoScrolling are shared by these steps, and resetDragState resets them before
 * each drag starts.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import dj.DragAdapter;
import dj.IBookDragViewVisibleListener;
import dj.IDragAnimationListener;
import dj.IDragOnBookFolderListener;
import dj.IRecycleFolderListener;
import shelflistener.FolderDismissListener;
import shelflistener.FolderLongClickListener;
import shelflistener.FolderNotifyListener;

public class ViewGridFolder extends AbsViewGridBookShelf {
    private FolderDismissListener dismissFolderListener;
    private FolderNotifyListener notifyListener;

    /**
     * Also passed to the DBAdapter order updates and to notifyListener, so it must be set through
     * setmClassName before any reorder.
     */
    private String className;             //!< folder name

    // 退出文件夹的操作回调
    private IRecycleFolderListener recycleFolderListener = new IRecycleFolderListener() {
        @Override
        public void onRecycleFolder() {
            dismissPopup();
        }
    };

    /**
     * Animation 回调
     */
    private IDragAnimationListener animationListener = new IDragAnimationListener() {
        @Override
        public void onDragAnimation(int state, int method, int duration) {
            // State 1 sets animStopped to false, which makes onDragMove and reorderBook return
            // early; state 2 sets it back and branches on method. The method values match the
            // codes this class passes to startMoveAnimation: 21 from startDrag, 22 when returning
            // to a visible slot, 23 when the slot is off screen.
            switch (state) {
                case 1:
                    animStopped = false;
                    break;
                case 2:
                    animStopped = true;
                    switch (method) {
                        case 21:
                            // The lift animation from startDrag is over, so the drag view stops
                            // flagging it and the long-click listener is told about the dragged
                            // item.
                            dragView.showAnimating = false;
                            notifyDragStarted();
                            break;
                        case 22:
                            stopAutoScroll();
                            dragAdapter = (DragAdapter) getAdapter();
                            if (dragAdapter != null) {
                                // -100 replaces the dragged position with one outside the
                                // adapter's range, so no item is marked as dragged any more.
                                dragAdapter.setDragPosition(-100);
                            }
                            // The original item was hidden while the drag image was shown, so it
                            // is made visible again here before the popup closes.
                            BookImageFolderView view = (BookImageFolderView) getChildAt(dragPosition
                                    - getFirstVisiblePosition());
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            dismissPopupDelayed();
                            break;
                        // The slot was off screen, so there is no visible child to make visible
                        // again; only the drag marker and the popup are cleared.
                        case 23:
                            stopAutoScroll();
                            dragAdapter = (DragAdapter) getAdapter();
                            if (dragAdapter != null) {
                                dragAdapter.setDragPosition(-100);
                            }
                            dismissPopupDelayed();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * drag view 回调
     */
    private IDragOnBookFolderListener dragListener = new IDragOnBookFolderListener() {
        @Override
        public void onDrag(int statusFromDragView, MotionEvent ev) {
            // Status 1 routes a move to handleDrag; status 2 starts the return animation through
            // updateDragViewPosition.
            switch (statusFromDragView) {
                case 1:
                    handleDrag(ev);
                    break;
                case 2:
                    updateDragViewPosition();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reposts itself every 10 ms while a drag is shown and the finger stays near an edge,
     * scrolling scrollStep pixels per tick. When neither edge condition holds, it clears
     * autoScrolling, which lets onDragMove post it again.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Downward case: the touch is within half a cover height of the bottom, and either the
            // last visible item is not the adapter's last item, or its bottom (top plus
            // measuredItemHeight) still reaches past the view.
            if (dragView != null && dragView.isShown()//show
                    && touchY > getHeight() - BookImageView.coverHeight / 2
                    && (getLastVisiblePosition() != (getCount() - 1)
                    || getChildAt(getLastVisiblePosition()
                    - getFirstVisiblePosition()).getTop() + BookImageFolderView.measuredItemHeight >
                    getHeight())) {
                autoScrolling = true;
                int middleY = scrollStep;
                smoothScrollBy(middleY, 10);
                postDelayed(autoScrollRunnable, 10);
            } else if (dragView != null && dragView.isShown()//show
                    && touchY < topScrollEdge
                    && (getFirstVisiblePosition() != 0 || getChildAt(0).getTop() < 0)) {
                autoScrolling = true;
                int g = -scrollStep;
                // Near the start of the list the upward step is clamped. With the first child's
                // top at -30 and scrollStep at 50, g is -50 and y becomes -30, so the scroll
                // brings the first row's top to 0 instead of overshooting.
                int y = (getFirstVisiblePosition() == 0
                        && getChildAt(0).getTop() < getPaddingTop()) ?
                        (getChildAt(0).getTop() > g ?
                                getChildAt(0).getTop() : g) : g;
                smoothScrollBy(y, 10);
                postDelayed(autoScrollRunnable, 10);
            } else {
                autoScrolling = false;
            }
        }
    };

    public ViewGridFolder(Context context) {
        super(context);
        init(context);
    }

    public ViewGridFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewGridFolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context c) {
        // topScrollEdge is the 25dp band at the top of the grid that triggers upward auto-scroll.
        topScrollEdge = Util.dipToPixel2(APP.getAppContext(), 25);

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A click counts only when it lands on the item recorded in dragPosition and that
                // item is on screen.
                if (dragPosition == position && dragPosition <= getLastVisiblePosition()
                        && dragPosition >= getFirstVisiblePosition()) {
                    if (bookItemClickListener != null) {
                        bookItemClickListener.onBookItemClick(view, 1);
                    }
                }
            }
        });

        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // A long click inside the quick-click guard returns false, so the event is not
                // consumed.
                if (Util.inQuickClick()) {
                    return false;
                }

                // Leftover target, timing and scroll flags from the last drag are reset first. A
                // drag starts only when dragging is enabled and the pressed item is visible.
                resetDragState();
                if (!dragDisabled && dragPosition == position
                        && dragPosition <= getLastVisiblePosition()
                        && dragPosition >= getFirstVisiblePosition()) {
                    startDrag(downX, downY);
                    return true;
                }

                return false;
            }
        });

        // Uses the folder's own top padding and no bottom padding. With setClipToPadding(false),
        // items scroll through the padding area instead of being clipped at it.
        setPadding(
                c.getResources().getDimensionPixelSize(
                        R.dimen.bookshelf_gridview_padding),
                c.getResources().getDimensionPixelSize(
                        R.dimen.bookshelf_imageview_fold_paddingtop), c
                        .getResources().getDimensionPixelSize(
                                R.dimen.bookshelf_gridview_padding),
                0);

        this.setVerticalSpacing(c.getResources().getDimensionPixelSize(
                R.dimen.bookshelf_imageview_fold_vertical_spacing));
        setClipToPadding(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Resets the static measuredItemHeight, which autoScrollRunnable reads for its bottom-edge
        // test, each time this grid's size changes.
        BookImageFolderView.measuredItemHeight = -1;

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // offsetTop is refreshed after every draw, so handleDrag compares touches against the
        // grid's current position in the window.
        updateOffsetTop();
    }

    private void updateOffsetTop() {
        int[] location = new int[2];
        getLocationInWindow(location);
        // Subtracting IMenu.getDetaStatusBar() puts offsetTop in the coordinates the drag popup
        // uses; startDrag and updateDragViewPosition subtract the same amount.
        offsetTop = location[1] - IMenu.getDetaStatusBar();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the shelf-mode listener blocks touch, every event is consumed here and never
        // reaches the grid or its children.
        if (shelfModeListener != null && shelfModeListener.isTouchBlocked()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 开始drag拖动
     */
    @SuppressLint("RtlHardcoded")
    private void startDrag(float downTime, float idx) {
        // The dragged item must be visible, which the long-click check ensures; its child index is
        // dragPosition minus the first visible position.
        BookImageFolderView dragItemFolder = (BookImageFolderView) getChildAt(dragPosition
                - getFirstVisiblePosition());
        dragItemFolder.clearAnimation();
        dragItemFolder.setDrawableColorFilter(false);

        if (ShelfSelection.getInstance().getMode() == BookShelfFragment.ShelfMode.Normal) {
            dragItemFolder
                    .setmImageStatus(BookImageView.ImageStatus.Selected);
        }

        // The dragged book is the item's first book, which reorderBook later moves in the
        // database.
        dragBookItem = dragItemFolder.getBookItem(0);

        dragItemFolder.setDrawingCacheEnabled(true);
        Bitmap bitmap;
        // The drawing cache is copied into a new bitmap because destroyDrawingCache below releases
        // the cached one. If the copy throws, for example on a null cache, the drag is dropped
        // before any popup is created.
        try {
            bitmap = Bitmap.createBitmap(dragItemFolder
                    .getDrawingCache());
            VolleyLoader.getInstance().addCache("drag_bitmap_cache_folder", bitmap);
        } catch (Exception e) {
            return;
        }
        dragItemFolder.destroyDrawingCache();

        // 控件初始化
        dragView = (BookDragView) dragLayout.findViewById(R.id.bookshelf_book_image);
        dragView.reset();
        dragView.fromFolder = true;
        dragView.setmIDragOnBookFolderListener(dragListener);
        // A full-screen popup holds the drag image so it can move outside the grid, for example
        // above the folder where handleDrag detects an exit.
        dragPopup = new PopupWindow(dragLayout, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        Util.setPopupWindowLayoutType(dragPopup, 65536);
        dragView.setmIDragAnimationListener(animationListener);
        // 开始动画
        dragView.showAnimating = true;
        int[] location = new int[2];
        dragItemFolder.getLocationInWindow(location);
        final int left = location[0];
        // Converts to popup coordinates by subtracting the status-bar amount, as updateOffsetTop
        // does.
        int top = location[1] - IMenu.getDetaStatusBar();

        // Method code 21 is the value the animation listener matches, at the end of this
        // animation, to call notifyDragStarted.
        dragView.startMoveAnimation(left + BookImageView.coverHalfWidth, downTime,
                top + BookImageFolderView.coverTopOffset,
                idx - IMenu.getDetaStatusBar(), 1.0f, 1.1f, 300,
                21, -1);

        BitmapDrawable dragDrawable = new BitmapDrawable(bitmap);
        // The bounds centre the image horizontally on the drag point: with coverHalfWidth 60, x
        // runs from -60 to 60. Vertically it runs from -coverTopOffset to coverBottomOffset.
        dragDrawable.setBounds(new Rect(-BookImageView.coverHalfWidth, -BookImageFolderView.coverTopOffset,
                BookImageView.coverHalfWidth, BookImageFolderView.coverBottomOffset));
        if (ConfigMgr.getInstance()
                .getGeneralConfig().mEnableNight == true) {
            ColorMatrix mColorMatrix = new ColorMatrix();
            // In night mode the matrix scales red, green and blue to about 40% and keeps alpha,
            // which dims the drag image.
            mColorMatrix.set(new float[]{0.39999998f, 0, 0, 0, 0, 0, 0.39999998f, 0, 0, 0, 0, 0, 0.39999998f, 0, 0, 0,
                    0, 0, 1, 0});
            ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(
                    mColorMatrix);
            dragDrawable.setColorFilter(colorMatrixColorFilter);
        }
        dragView.setImageDrawable(dragDrawable);
        dragAdapter = (DragAdapter) getAdapter();
        if (dragAdapter != null) {
            dragAdapter.setDragPosition(dragPosition);
        }
        try {
            // A failure while showing the popup is only logged; the listeners below are still
            // attached.
            dragPopup.showAtLocation(this, Gravity.LEFT | Gravity.TOP, 0, 0);
            notifyDragEnded();
        } catch (Throwable e) {
            LOG.e(e);
        }

        dragView.setmIBookDragViewVisibleListener(new IBookDragViewVisibleListener() {
            @Override
            public void onVisibleChanged(int status) {
                // The first time the drag view reports status 1 while it is shown, the original
                // grid item is hidden on a later main-thread pass. The listener removes itself, so
                // this happens once per drag.
                if (status == 1) {
                    if (dragView != null && dragView.isShown()) {// show
                        dragView.setmIBookDragViewVisibleListener(null);
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                BookImageFolderView view = (BookImageFolderView) getChildAt(dragPosition
                                        - getFirstVisiblePosition());
                                if (view != null) {
                                    view.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                }
            }
        });

        dragView
                .setonViewStateChangeListener(new BookDragView.OnViewStateChangeListener() {
                    @Override
                    public void onViewStateChanged() {
                        // When the drag view's state changes, both references are dropped, so
                        // later callbacks and autoScrollRunnable see no active drag. The shelf is
                        // then switched to Edit_Normal with the dragged item.
                        if (dragView != null) {
                            dragView.setmMode(0);
                        }
                        dragPopup = null;
                        dragView = null;

                        if (shelfModeListener != null) {
                            BookImageFolderView child = (BookImageFolderView) getChildAt(dragPosition
                                    - getFirstVisiblePosition());
                            shelfModeListener.onShelfModeChanged(BookShelfFragment.ShelfMode.Edit_Normal,
                                    child, null);
                        }
                    }
                });

    }

    private void handleDrag(MotionEvent ev) {
        LOG.I("onDraging", "onDraging getFirstVisiblePosition:" + getFirstVisiblePosition() + " ev.getY():"
                + ev.getY() + " mOffsetTop:" + offsetTop + " getPaddingTop:" + getPaddingTop());

        // A move above the grid's top (offsetTop minus the top padding) counts as dragging out of
        // the folder. Auto-scroll stops and the dismiss listener takes over with the book and the
        // drag view. With no listener set, the move is handled as an ordinary in-folder move.
        if (ev.getY() < offsetTop - getPaddingTop()) {
            BEvent.event("ps0602");
            if (dismissFolderListener != null) {
                autoScrolling = false;
                removeCallbacks(autoScrollRunnable);
                // The drag view gets recycleFolderListener, so it can dismiss this folder's popup.
                dragView.setmIRecyleFolderListener(recycleFolderListener);
                dismissFolderListener.onDragFinished(dragBookItem, dragView);
                return;
            }
        }
        onDragMove(ev);
    }

    private void updateDragViewPosition() {
        if (dragView == null)
            return;
        // On release the drag view is marked released and set to mode 1. The target depends on
        // whether the dragged slot is below, above or inside the visible range.
        dragView.released = true;
        dragView.setmMode(1);
        if (dragPosition > getLastVisiblePosition()) {

            // For a slot past the last visible item, x comes from the visible child with the same
            // column index (with 3 columns, position 10 uses child 1), and y is 1.1 times the
            // display height. Code 23 then skips restoring a child.
            int index = dragPosition % getNumColumns();
            View view = getChildAt(index);
            if (view == null)
                return;
            int[] location = new int[2];
            view.getLocationInWindow(location);
            dragView.startMoveAnimation(
                    touchX,
                    location[0] + BookImageView.coverHalfWidth, getDragViewY(),
                    (int) (1.1 * DeviceInfor.DisplayHeight()), 1.1f, 1.0f,
                    300, 23, -1);
        } else if (dragPosition < getFirstVisiblePosition()) {
            // Same column lookup as above; y is the display height plus 65dp plus itemHeight.
            int index = dragPosition % getNumColumns();
            View view = getChildAt(index);
            if (view == null)
                return;
            int[] location = new int[2];
            view.getLocationInWindow(location);
            dragView.startMoveAnimation(
                    touchX,
                    location[0] + BookImageView.coverHalfWidth, getDragViewY(),
                    DeviceInfor.DisplayHeight() + Util.dipToPixel2(APP
                            .getAppContext(), 65)
                            + BookImageFolderView.itemHeight, 1.1f, 1.0f, 300, 23,
                    -1);
        } else {
            BookImageView view = (BookImageView) getChildAt(dragPosition
                    - getFirstVisiblePosition());
            if (view == null)
                return;
            int[] location = new int[2];
            view.getLocationInWindow(location);

            // For a visible slot, the image moves to the slot's cover position in popup
            // coordinates; code 22 later makes the hidden item visible again.
            dragView.startMoveAnimation(
                    touchX,
                    location[0] + BookImageView.coverHalfWidth, getDragViewY(),
                    (location[1] - IMenu.getDetaStatusBar())
                            + BookImageFolderView.coverTopOffset, 1.1f, 1.0f, 300, 22,
                    -1);
        }
    }

    /**
     * 收藏夹内图书排序
     *
     * @param ev
     */
    public void onDragMove(MotionEvent ev) {
        // Ignored while an animation runs, while auto-scroll is already looping, and while
        // canReorder is false; reorderBook clears canReorder and resetDragState sets it again.
        if (!animStopped) {
            return;
        }

        if (!canReorder) {
            return;
        }

        if (autoScrolling)
            return;

        // Every accepted move starts the auto-scroll runnable, which stops by itself when the
        // finger is not near an edge.
        postDelayed(autoScrollRunnable, 10);
        long currentMovedTime = ev.getEventTime();
        // Speed is in pixels per second: 40px in 20ms gives 2000. Above three times maxMoveSpeed
        // the finger is taken as passing through, and the hover target is forgotten.
        float speed = (Math.abs(touchY - lastTouchY) * 1000) / (currentMovedTime - lastMoveTime);
        if ((int) speed > maxMoveSpeed * 3) {
            lastTargetPosition = -1;
            return;
        }
        // A target must stay under the finger for longer than reorderDelay before a reorder. The
        // time is measured from targetEnterTime, which resets whenever the target changes.
        int targetPosition = findPositionAt((int) touchX, (int) touchY);
        if (targetPosition != dragPosition && targetPosition != -1) {
            if (targetPosition != lastTargetPosition) {
                targetEnterTime = currentMovedTime;
            }
            if (currentMovedTime - targetEnterTime > reorderDelay) {
                BookImageFolderView item = (BookImageFolderView) getChildAt(targetPosition
                        - getFirstVisiblePosition());
                // Moving forward onto a first-column item, the touch must be past the cover's left
                // padding plus edgeSlop; nearer the edge, nothing happens.
                if (targetPosition > dragPosition
                        && targetPosition % getNumColumns() == 0
                        && touchX < item.getLeft()
                        + BookImageView.coverPaddingLeft + edgeSlop) {
                    return;
                }
                // Moving back onto a last-column item, the touch must be left of the cover's right
                // padding minus edgeSlop.
                if (targetPosition < dragPosition
                        && (targetPosition + 1) % getNumColumns() == 0
                        && touchX > item.getRight()
                        - BookImageView.coverPaddingRight - edgeSlop) {
                    return;
                }

                // Moving forward, a touch left of the target's right part and above its bottom
                // lands before that item, so the target drops by one: dragging from 2 over the
                // left of 5 gives 4.
                if (targetPosition > dragPosition) {
                    int itemRight = item.getRight();
                    int itemBotton = item.getBottom();
                    if (touchX < itemRight - BookImageView.coverPaddingRight - edgeSlop
                            && touchY < itemBotton) {
                        targetPosition--;
                    }
                }

                // The adjustment can bring the target back to dragPosition, for example dragging
                // from 4 onto 5, and then nothing moves.
                if (targetPosition != dragPosition) {
                    reorderBook(targetPosition);
                }
            }
        }
        lastTargetPosition = targetPosition;
    }

    public String getClassName() {
        return className;
    }

    /**
     * 设置收藏夹名字
     *
     * @param s 收藏夹名
     */
    public void setmClassName(String s) {
        className = s;
    }

    public void setmILongClickListener(FolderLongClickListener listener) {
        longClickListener = listener;
    }

    public void setIDismissFolderLitener(FolderDismissListener listener) {
        dismissFolderListener = listener;
    }

    public void setOnBookItemClickListener(OnBookItemClickListener listener) {
        bookItemClickListener = listener;
    }

    public void setiNotifyListener(FolderNotifyListener listener) {
        notifyListener = listener;
    }

    /**
     * 书籍排序
     *
     * @param targetPosition 目标书籍位置
     */
    private void reorderBook(final int targetPosition) {
        if (!animStopped) {
            return;
        }

        if (!canReorder) {
            return;
        }

        // Cleared before any early return, so later moves cannot reorder until canReorder is set
        // again, for example by resetDragState.
        canReorder = false;
        // from and to are the folder order values stored in the database, not grid positions.
        int from = DBAdapter.getInstance().queryShelfOrderInFolderById(
                dragBookItem.id);

        BookImageFolderView targetItem = (BookImageFolderView) getChildAt(targetPosition
                - getFirstVisiblePosition());
        if (targetItem == null)
            return;
        BookItem2 targetBook = targetItem.getBookItem(0);
        if (targetBook == null)
            return;

        int to = DBAdapter.getInstance().queryShelfOrderInFolderById(
                targetBook.id);

        // The rows between the two orders shift by one to close the gap, then the dragged book
        // takes the target's order. For example, moving from order 2 to 5 shifts the rows between
        // down, and the dragged book is written as 5.
        if (from < to) {
            DBAdapter.getInstance()
                    .updateShelfOrderInFolderSubtract1FromTo(from, to,
                            className);
        } else if (from > to) {
            DBAdapter.getInstance()
                    .updateShelfOrderInFolderPlus1FromTo(to, from, className);
        } else {
            return;
        }

        DBAdapter.getInstance().updateShelfOrderInFolderById(
                dragBookItem.id, to);

        dragAdapter = (DragAdapter) getAdapter();
        if (dragAdapter != null) {
            dragAdapter.setDragPosition(targetPosition);
        }

        if (notifyListener != null) {
            notifyListener.onFolderNotify(className);
        }
        // lastDragPosition keeps the old slot so the item animation knows where the move began.
        lastDragPosition = dragPosition;
        dragPosition = targetPosition;
        final ViewTreeObserver observer = getViewTreeObserver();
        // The animation waits for the next pre-draw, so child views already show the new order.
        // The listener removes itself to run once, and an old slot that scrolled off screen is
        // clamped to the nearest visible edge.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                observer.removeOnPreDrawListener(this);
                if (lastDragPosition > getLastVisiblePosition()) {
                    lastDragPosition = getLastVisiblePosition();
                } else if (lastDragPosition < getFirstVisiblePosition()) {
                    lastDragPosition = getFirstVisiblePosition();
                }
                animateItemsMove(lastDragPosition, targetPosition);
                return true;
            }
        });

    }

    @Override
    protected int getItemCount() {
        // Counts only the attached child views, not the adapter's items.
        return getChildCount();
    }

    private void dismissPopup() {
        try {
            // dragPopup is set to null in every case, including a dismiss that throws.
            if (dragPopup != null && dragPopup.isShowing()) {
                dragPopup.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dragPopup = null;
        }
    }

    public void resetDragState() {
        lastTargetPosition = -1;
        lastTouchY = 0;
        lastMoveTime = 0;
        autoScrolling = false;
        canReorder = true;
    }

    public void stopAutoScroll() {
        removeCallbacks(autoScrollRunnable);
        autoScrolling = false;
    }

    private void dismissPopupDelayed() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissPopup();
            }
        }, 250);
    }

    private void notifyDragStarted() {
        // Reports the dragged item to the long-click listener only if it is currently a visible
        // child.
        BookImageFolderView dragItemFolder = (BookImageFolderView) getChildAt(dragPosition - getFirstVisiblePosition());
        if (longClickListener != null && dragItemFolder != null) {
            longClickListener.onLongPressEnd(dragItemFolder, 1);
        }
    }

    private void notifyDragEnded() {
        BookImageFolderView dragItemFolder = (BookImageFolderView) getChildAt(dragPosition - getFirstVisiblePosition());
        if (longClickListener != null && dragItemFolder != null) {
            longClickListener.onLongPressStart(dragItemFolder, 1);
        }
    }

    @Override
    protected int getItemHeight() {
        // Uses the static item height shared with BookImageFolderView.
        return BookImageFolderView.itemHeight;
    }
}
