/*
 * A single callback telling the caller that a share went through.
 */
package com.torbedor.iReader.Platform.Share;

/**
 * Told when a share has been handed to the app the user picked.
 */
public interface OnShareSuccessListener {

    void onShareSuccesss();
}
