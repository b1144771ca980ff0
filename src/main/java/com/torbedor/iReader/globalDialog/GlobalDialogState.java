/*
 * Holds one static flag shared across the app; the private constructor keeps the class from being
 * made into objects.
 */
package com.torbedor.iReader.globalDialog;

/**
 * Whether an app-wide dialog (one not owned by a single screen) is on screen right now, so the
 * bookshelf can hold back its own guides and pop-ups until it is gone.
 */
public class GlobalDialogState {

    /** True while an app-wide dialog is showing; whoever shows one sets it and clears it. */
    public static boolean isShowing = false;

    private GlobalDialogState() {
    }
}
