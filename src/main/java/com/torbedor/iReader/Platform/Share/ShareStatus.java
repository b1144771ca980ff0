/*
 * Moves from STATUS_NONE to STATUS_SHARING on onStart and to STATUS_DONE on onResult; onResult
 * without onStart still reaches STATUS_DONE.
 */
package com.torbedor.iReader.Platform.Share;

/**
 * Follows one share request: the share is started, then ends with the result code the sharing
 * app reported (0 = shared). {@link Share#setSharedStatus} records the same code.
 */
public class ShareStatus {

    public static final int STATUS_NONE = -1;
    public static final int STATUS_SHARING = 1;
    public static final int STATUS_DONE = 2;

    private int status = STATUS_NONE;
    /**
     * Starts at Integer.MIN_VALUE, which is never 0, so isSuccess stays false until a result of 0
     * arrives; Share.onShare reports -1 when no chooser opens.
     */
    private int resultCode = Integer.MIN_VALUE;

    public void onStart() {
        status = STATUS_SHARING;
    }

    public void onResult(int code) {
        resultCode = code;
        status = STATUS_DONE;
    }

    public int getStatus() {
        return status;
    }

    /** True once the share ended with code 0. */
    public boolean isSuccess() {
        return status == STATUS_DONE && resultCode == 0;
    }
}
