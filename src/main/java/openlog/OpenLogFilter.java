/*
 * Decides whether an open failure is logged by passing the book path to
 * OpenPathValidator.shouldReport and returning its answer unchanged.
 */
package openlog;

import diagnose.OpenPathValidator;

/** Lets into the open log only the failures of books that exist (see {@link OpenPathValidator}). */
public final class OpenLogFilter {

    private OpenLogFilter() {
    }

    public static boolean accept(String bookPath) {
        return OpenPathValidator.shouldReport(bookPath);
    }
}
