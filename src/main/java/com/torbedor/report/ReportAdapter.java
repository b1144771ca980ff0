/*
 * A stateless static entry point; the private constructor blocks instances, and each call goes
 * straight to ReportManager.report unchanged.
 */
package com.torbedor.report;

import java.util.Map;

/**
 * Takes a report that is not sent on its own but waits for the next event upload to commit it:
 * it is recorded at once (see {@link ReportManager}) and the upload timer carries it.
 */
public final class ReportAdapter {

    private ReportAdapter() {
    }

    public static void onWaitCommitReport(String field, Map<String, String> params) {
        ReportManager.report(field, params);
    }
}
