/*
 * Holds GiftInfo, a plain data holder for one sent gift with public mutable fields. GiftManager
 * itself cannot be instantiated because its constructor is private.
 */
package gift;

/** Gifts sent to a book from the reader's gift page. */
public final class GiftManager {

    private GiftManager() {
    }

    /**
     * A sent gift as the gift page returns it: the gift, its picture and name, the sender, how
     * the comment that goes with it is shown and its default text, and the animation ("arc").
     */
    public static class GiftInfo {
        public int giftId;
        public String image;
        public String userName;
        public String userNick;
        public int commentStyle;
        public String defaultComment;
        public String giftName;
        public int arc;
    }
}
