/*
 * Stateless and non-instantiable; report passes both arguments to ReportManager.report without
 * change.
 */
package com.torbedor.report;

import java.util.Map;

/** Short name for {@link ReportManager#report}. */
public final class Reporter {

    private Reporter() {
    }

    public static void report(String field, Map<String, String> params) {
        ReportManager.report(field, params);
    }
}
