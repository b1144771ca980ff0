package com.torbedor.iReader.bookshelf.ui;

/**
 * State shared by the bookshelf screens: the shelf's mode (normal or one of the edit modes, the
 * values of BookShelfFragment.ShelfMode).
 */
public class ShelfSelection {

    private static final ShelfSelection INSTANCE = new ShelfSelection();

    private Enum<?> mode;

    private ShelfSelection() {
    }

    public static ShelfSelection getInstance() {
        return INSTANCE;
    }

    /**
     * Forgets the shelf state; the mode is unset until {@link #setMode} is called.
     */
    public void clear() {
        mode = null;
    }

    public void setMode(Enum<?> mode) {
        this.mode = mode;
    }

    public Enum<?> getMode() {
        return mode;
    }
}
