/*
 * Shows a single-line text dialog for naming a folder and reports the result through
 * IDefaultFooterListener. Nothing is shown when the activity is null or finishing. Leaving with
 * back or an outside touch sends no event, because only the two buttons have listeners.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.widget.EditText;

import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/**
 * Asks for a folder name. OK with a name calls the listener with event 11 and the trimmed name;
 * cancel calls it with event 1 and null.
 */
public final class FolderNameDialog {

    static final int MAX_LENGTH = 10;

    private FolderNameDialog() {
    }

    public static void show(Activity activity, String title, final IDefaultFooterListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final EditText input = new EditText(activity);
        input.setSingleLine();
        // The length filter stops input at 10 characters, so a longer name cannot be typed or
        // pasted in full.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = input.getText().toString().trim();
                        // A name that is empty after trimming, such as three spaces, sends no
                        // event, and the dialog still closes.
                        if (listener != null && !TextUtils.isEmpty(name)) {
                            listener.onEvent(11, name);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onEvent(1, null);
                        }
                    }
                })
                .show();
    }
}
