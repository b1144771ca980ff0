/*
 * Enums whose constants name behaviour ids for statistics events.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

/**
 * Behaviour ids sent with statistics events.
 */
public final class BID {

    private BID() {
    }

    /** Where a menu entry sits; events send the ordinal as "pos". */
    public enum MenuPosition {
        /**
         * This is the only constant, so the "pos" it sends is 0; reordering or inserting constants
         * changes the sent values.
         */
        bookview_top_menu
    }

    /** Why speech (TTS) stopped; notRecord stops without counting the stop. */
    public enum TTSStopBy {
        notRecord,
        back,
        menu,
        fee,
        reachEnd
    }
}
