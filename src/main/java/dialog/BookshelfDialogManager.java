package dialog;

/**
 * Knows whether one of the bookshelf's own dialogs is on screen, so guides and tips can wait.
 * The bookshelf dialogs are not in the build yet, so none is ever showing.
 */
public class BookshelfDialogManager {

    private static final BookshelfDialogManager INSTANCE = new BookshelfDialogManager();

    private BookshelfDialogManager() {
    }

    public static BookshelfDialogManager getInstance() {
        return INSTANCE;
    }

    public boolean isDialogShowing() {
        return false;
    }

    /** The shelf came back to the front; queued shelf dialogs would show now (none are queued). */
    public void onShelfResume() {
    }
}
