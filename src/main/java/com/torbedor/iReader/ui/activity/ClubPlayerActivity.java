/*
 * Has no view of its own. On creation it opens the ClubPlayerFragment of the
 * pluginwebdiff_djbookstore plugin over itself and passes on its intent's extras, so the plugin
 * fragment receives reqType, albumId and the other values.
 */
package com.torbedor.iReader.ui.activity;

import android.os.Bundle;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.dync.DyncPlugin;

/**
 * The player for audio books (extras: "reqType" 26 audio / 27 voice, "albumId", "isPlay",
 * "plugin_version"): it hands its extras on to the book-store plugin's player screen
 * (ClubPlayerFragment), shown over it, as the shelf opens audio books.
 */
public class ClubPlayerActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DyncPlugin.startFragment(this, DyncPlugin.getPluginPath("pluginwebdiff_djbookstore") + "/ClubPlayerFragment",
                getIntent().getExtras());
    }
}
