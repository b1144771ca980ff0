/*
 * Shows a two-button dialog that picks the storage to scan and reports the choice to the listener
 * as event 11 with a Boolean. Nothing is shown for a null or finishing activity. Closing the
 * dialog without pressing a button sends no event, since only the buttons have listeners.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/**
 * Asks where to look for books to import: the SD card (event 11, Boolean true) or the phone's
 * own storage (event 11, Boolean false).
 */
public final class SdcardTipHelper {

    static final String TITLE = "导入本地书籍";
    static final String SDCARD = "SD卡";
    static final String PHONE = "手机存储";

    private SdcardTipHelper() {
    }

    public static void show(Activity activity, final IDefaultFooterListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(TITLE)
                .setPositiveButton(SDCARD, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onEvent(11, Boolean.TRUE);
                    }
                })
                .setNegativeButton(PHONE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onEvent(11, Boolean.FALSE);
                    }
                })
                .show();
    }
}
