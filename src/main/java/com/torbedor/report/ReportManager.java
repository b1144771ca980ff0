/*
 * Stateless static gateway: report hands the field name and parameter map unchanged to
 * BEvent.event, so ReportAdapter and Reporter both end in this one call.
 */
package com.torbedor.report;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;

import java.util.Map;

/**
 * Sends the app's reports: each is recorded as a behaviour event named after its field (see
 * {@link com.torbedor.report.report.ReportField}) with the given parameters, and so goes to the
 * server with the next event upload.
 */
public final class ReportManager {

    private ReportManager() {
    }

    public static void report(String field, Map<String, String> params) {
        BEvent.event(field, params);
    }
}
