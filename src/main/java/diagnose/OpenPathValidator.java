/*
 * A stateless check on a book path, using TextUtils for null or empty input and FILE.isExist for
 * the file system.
 */
package diagnose;

import android.text.TextUtils;

import com.torbedor.iReader.tools.FILE;

/**
 * Decides whether a failure to open a book is worth reporting: only for a real book, i.e. a
 * non-empty path of a file or folder that exists (a book deleted or never downloaded is not an
 * open failure).
 */
public final class OpenPathValidator {

    private OpenPathValidator() {
    }

    public static boolean isValid(String bookPath) {
        return !TextUtils.isEmpty(bookPath) && FILE.isExist(bookPath);
    }

    /**
     * Gives the same answer as isValid: a null or empty path, or one that does not exist, gives
     * false.
     */
    public static boolean shouldReport(String bookPath) {
        return isValid(bookPath);
    }
}
