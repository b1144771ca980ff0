/*
 * Maps the numeric book type to the name reported in events with a switch; the range 14 to 22 is
 * handled in the default branch.
 */
package booktype;

/**
 * Names of the book file types ({@code BookItem.mType}), as the reader reports them in its
 * events ("book_type").
 */
public final class BookTypeHelper {

    private BookTypeHelper() {
    }

    /** The name of book type {@code type}; an unknown type is named by its number. */
    public static String getTypeName(int type) {
        switch (type) {
            case 1:
                return "txt";
            case 3:
                return "chm";
            case 4:
                return "html";
            case 12:
                return "pdf";
            case 24:
                return "serial_epub";
            case 26:
            // Both 26 and 27 are reported as audio.
            case 27:
                return "audio";
            default:
                // Example: type 18 gives office, type 5 gives the text 5.
                if (type >= 14 && type <= 22) {
                    return "office";
                }
                return String.valueOf(type);
        }
    }
}
