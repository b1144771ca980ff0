/*
 * Holds one process-wide setting as a plain static field on a class with no instances; the field
 * is volatile, so a value written on one thread is seen by the others.
 */
package com.torbedor.iReader.task;

/**
 * Reading-time upload task settings for the running process.
 */
public final class ReadTimeTask {

    /**
     * Days between reading-time uploads. The server's config sets it (and stores it in
     * SPHelperTemp "readTimeUploadDays"); 7 until then.
     */
    public static volatile int uploadDays = 7;

    private ReadTimeTask() {
    }
}
