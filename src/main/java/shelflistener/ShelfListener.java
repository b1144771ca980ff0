/*
 * Single shelf-event callback; the value 2 marks a re-layout after a folder change.
 */
package shelflistener;

/**
 * Shelf events sent to a plugin or host; 2 means the shelf was re-laid out after a folder change.
 */
public interface ShelfListener {
    void onShelfEvent(int event);
}
