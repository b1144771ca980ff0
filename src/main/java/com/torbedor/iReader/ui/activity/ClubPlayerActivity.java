package com.torbedor.iReader.ui.activity;

import android.os.Bundle;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.UiUtil;

/**
 * The player for audio books (extras: "reqType" 26 audio / 27 voice, "albumId", "isPlay",
 * "plugin_version"). The player is not in the build yet, so it shows its title and that
 * playing is not available.
 */
public class ClubPlayerActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(UiUtil.noticePage(this, "听书", "暂时无法播放"));
    }
}
