/*
 * Builds AlertDialogs in code and reports the answer through IDefaultFooterListener; the caller
 * supplies every text.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/**
 * Shelf dialogs built in code.
 */
public final class ShelfDialogHelper {

    private ShelfDialogHelper() {
    }

    /**
     * Asks before removing a book whose file is gone. The checkbox ({@code checkText}) offers to
     * remove all such books. The right button calls the listener with event 11 and the checkbox
     * state (Boolean); the left button with event 12 and the state; dismissing otherwise with 1
     * and null.
     */
    public static void showClearDialog(Activity activity, String title, String checkText, String leftBtn,
                                       String rightBtn, final IDefaultFooterListener listener) {
        // Nothing is shown, and no event is sent, when the activity is null or finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final CheckBox check = new CheckBox(activity);
        check.setText(checkText);
        // A one-element array is used because the anonymous listeners cannot assign a local
        // variable. It records that a button has already reported.
        final boolean[] answered = {false};
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(check)
                .setNegativeButton(leftBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answered[0] = true;
                        listener.onEvent(12, check.isChecked());
                    }
                })
                .setPositiveButton(rightBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answered[0] = true;
                        listener.onEvent(11, check.isChecked());
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // A button click also dismisses the dialog, so without the flag the
                        // listener would get a second event. Example: the right button with the
                        // box ticked sends 11 and true, and the dismiss that follows sends
                        // nothing. Back or an outside touch sends only 1 and null.
                        if (!answered[0]) {
                            listener.onEvent(1, null);
                        }
                    }
                })
                .show();
    }
}
