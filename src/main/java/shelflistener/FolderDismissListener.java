/*
 * Callback when a book is dragged out of an open folder, receiving the book item and the floating
 * drag view that carries on the drag.
 */
package shelflistener;

import com.torbedor.iReader.bookshelf.item.BookItem2;
import com.torbedor.iReader.bookshelf.ui.BookDragView;

/**
 * Told when a book is dragged out of an open folder: item is the book, bookView the floating view.
 */
public interface FolderDismissListener {
    void onDragFinished(BookItem2 item, BookDragView bookView);
}
