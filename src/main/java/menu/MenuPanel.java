/*
 * Item is an immutable pair of id and title. MenuPanel itself holds no state.
 */
package menu;

/**
 * A reader menu panel. A chosen entry is handed to the reader as its {@link Item}.
 */
public class MenuPanel {

    /** One entry: the id the reader switches on and the title shown. */
    public static class Item {

        public final int id;
        public final String title;

        public Item(int id, String title) {
            this.id = id;
            this.title = title;
        }
    }
}
