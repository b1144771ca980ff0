/*
 * Holds string constants only; the private constructor prevents instances, so values are read as
 * ReportField.OPEN_BOOK.
 */
package com.torbedor.report.report;

/** Names of the reports the app sends; each is the event name the report is recorded under. */
public final class ReportField {

    /** A book or one of its chapters failed to open. */
    public static final String OPEN_BOOK = "open_book_error";

    private ReportField() {
    }
}
