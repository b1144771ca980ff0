/*
 * Two-step long-press callback, one when the drag view appears and one once it settles under the
 * finger, both with the cell's view and position.
 */
package shelflistener;

import com.torbedor.iReader.bookshelf.ui.BookImageView;

/**
 * Long press on a shelf or folder cell: start when the drag view appears, end when it has settled
 * under the finger.
 */
public interface FolderLongClickListener {
    void onLongPressStart(BookImageView bookView, int position);

    void onLongPressEnd(BookImageView bookView, int position);
}
