/*
 * A dialog base without a title bar: subclasses supply a gravity, and it is applied to the window
 * once the dialog is created.
 */
package com.torbedor.iReader.ui.window;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

/**
 * A dialog without a title whose window sits where {@link #getDialogGravity()} says.
 */
public abstract class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Window features have to be requested before any content is set, so this runs in the
        // constructor, ahead of any setContentView in a subclass.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            getWindow().setGravity(getDialogGravity());
        }
    }

    /** Where the window sits on the screen (a {@link android.view.Gravity} value). */
    protected abstract int getDialogGravity();
}
