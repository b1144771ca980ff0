/*
 * Holds one static pack index shared by every caller in the process. It starts at 0, and select
 * stores any value without a range check.
 */
package com.torbedor.iReader.ui.view.widget.editor;

/**
 * The shelf of emoticon packs under the editor's emoticon panel: which pack is chosen. Each time
 * the editor comes up it starts again at the first pack ({@link #reset()}).
 */
public final class ShelfAdapter {
    private ShelfAdapter() {
    }

    private static int selected;

    public static void reset() {
        selected = 0;
    }

    public static int getSelected() {
        return selected;
    }

    public static void select(int pack) {
        selected = pack;
    }
}
