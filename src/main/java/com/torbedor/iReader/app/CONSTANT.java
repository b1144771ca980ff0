/*
 * Holds a preference key name shared by the code that counts app starts.
 */
package com.torbedor.iReader.app;

/**
 * App-wide constant keys.
 */
public final class CONSTANT {

    /** SPHelper key of the start counter (0, then 1, then 2 for "started twice or more"). */
    public static final String IREADER_RUN_TIMES = "ireader_run_times";

    private CONSTANT() {
    }
}
