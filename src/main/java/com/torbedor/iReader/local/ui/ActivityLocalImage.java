/*
 * Drives one pick of a background image. onCreate starts the system picker, and onActivityResult
 * receives its answer. The chosen Uri goes to saveBackground, whose outcome becomes the activity
 * result just before finish. saveBackground writes the new file first, points the stored user
 * config at it only after the copy worked, and then removes the image it replaced.
 */
package com.torbedor.iReader.local.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.UserStoreConfig;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.InputStream;

/**
 * Picks an image on the device as the user's page background: the system's image picker opens
 * at once; the picked image is copied into the app's skin folder and becomes the user's
 * background image (UserStoreConfig), and the screen closes with RESULT_OK. Closing the picker
 * or a failed copy closes it with RESULT_CANCELED. The extra "BookPath" names the open book
 * (empty: the background is for every book).
 */
public class ActivityLocalImage extends ActivityBase {

    private static final int REQUEST_PICK = 1;
    private static final String BG_FILE_PREFIX = "user_bg_";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the picker was already started, so starting it again would open a
        // second picker; its answer still arrives in onActivityResult.
        if (savedInstanceState != null) {
            return;
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(pick, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            LOG.I("ActivityLocalImage", "no image picker: " + e.getMessage());
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        // A closed picker may answer with no Intent at all, so data is checked before its Uri is
        // read; the && chain calls saveBackground only for RESULT_OK with a Uri.
        Uri uri = data == null ? null : data.getData();
        boolean saved = resultCode == Activity.RESULT_OK && uri != null && saveBackground(uri);
        setResult(saved ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        finish();
    }

    /** Copies the image into the skin folder and makes it the user's background image. */
    private boolean saveBackground(Uri uri) {
        // The time in the name gives each pick a file of its own, so the old image can be removed
        // after the switch without touching the new one.
        String path = PATH.getSkinDir() + BG_FILE_PREFIX + System.currentTimeMillis();
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            if (FILE.copy(in, path) <= 0) {
                return false;
            }
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
        UserStoreConfig user = UserStoreConfig.load();
        String old = user.bgImg;
        user.bgImg = path;
        user.useBgImg = true;
        user.save();
        // Deleting comes after save, so the stored config never names a removed file. Only files
        // made here (skin folder plus prefix) are deleted, so a background set some other way is
        // kept.
        if (!TextUtils.isEmpty(old) && old.startsWith(PATH.getSkinDir() + BG_FILE_PREFIX)) {
            FILE.delete(old);
        }
        return true;
    }
}
