/*
 * Has the book's IdeaManager load one book's ideas again, passing itself as the presenter the
 * results go back to.
 */
package com.torbedor.iReader.idea;

import contract.IdeaContract;

/**
 * The presenter of the open book's ideas: it has the book's {@link IdeaManager} load them again
 * when they may have changed (e.g. after the book was bought).
 */
public class IdeaPresenter implements IdeaContract.IdeaPresenter {

    private final IdeaManager ideaManager;
    private final String bookId;

    public IdeaPresenter(IdeaManager ideaManager, String bookId) {
        this.ideaManager = ideaManager;
        this.bookId = bookId;
    }

    /** Loads the book's ideas again. */
    public void reload() {
        // With no manager, reload does nothing and nothing is loaded.
        if (ideaManager != null) {
            ideaManager.loadIdeas(bookId, this);
        }
    }
}
