/*
 * Builds a view intent for a local file, takes its MIME type from the file extension and starts it
 * from the current foreground activity, so any app on the device that claims the file can open it.
 */
package com.torbedor.iReader.office;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.torbedor.iReader.app.APP;

import java.io.File;
import java.util.Locale;

/**
 * Opens Office documents (doc, xls, ppt ...) in an app of the device that views them.
 */
public final class OfficeLauncher {

    private OfficeLauncher() {
    }

    /** Returns false when there is no screen to start from or no app takes the file. */
    public static boolean open(String filePath, int source) {
        Activity activity = APP.getCurrActivity();
        if (activity == null || filePath == null) {
            return false;
        }
        // The extension is read from the file URI string, in which unsafe characters are already
        // escaped; for example /sdcard/a.docx gives docx.
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(filePath)).toString());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), mime == null ? "*/*" : mime);
        // Lets the receiving app read the file behind the URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
