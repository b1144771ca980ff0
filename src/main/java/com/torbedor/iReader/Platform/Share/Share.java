package com.torbedor.iReader.Platform.Share;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.app.APP;

/**
 * Entry point for sharing from the app. {@link #shareAPk()} recommends the app itself through the
 * system share sheet.
 */
public class Share {

    private static final Share INSTANCE = new Share();

    private Share() {
    }

    public static Share getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the system share sheet with a plain-text recommendation of the app (its label and
     * package name). Does nothing when no app can receive the text.
     */
    public void shareAPk() {
        Context context = APP.getAppContext();
        if (context == null) {
            return;
        }
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, label);
        send.putExtra(Intent.EXTRA_TEXT, label + " (" + context.getPackageName() + ")");
        Intent chooser = Intent.createChooser(send, label);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            // nothing can share text on this device
        }
    }
}
