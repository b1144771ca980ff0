/*
 * An eagerly created singleton with no state of its own; every answer comes from the static dialog
 * queue in DialogPresenter.
 */
package dialog;

import dk.DialogPresenter;

/**
 * Knows whether one of the bookshelf's own dialogs (those of the dialog queue, see
 * {@link DialogPresenter}) is on screen, so guides and tips can wait; and shows the queued ones
 * when the shelf comes back to the front.
 */
public class BookshelfDialogManager {

    private static final BookshelfDialogManager INSTANCE = new BookshelfDialogManager();

    private BookshelfDialogManager() {
    }

    public static BookshelfDialogManager getInstance() {
        return INSTANCE;
    }

    public boolean isDialogShowing() {
        return DialogPresenter.getCurrent() != null;
    }

    /** The shelf came back to the front: the first queued dialog that may show now shows. */
    public void onShelfResume() {
        // Does nothing while a queue dialog is on screen, so resuming the shelf never stacks a
        // second queued dialog over it.
        if (!isDialogShowing()) {
            DialogPresenter.showWaiting();
        }
    }
}
