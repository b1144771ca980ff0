package com.torbedor.iReader.online.ui.booklist;

import android.app.Activity;
import android.os.Bundle;

import com.torbedor.iReader.tools.UiUtil;

/**
 * The user's book lists. The lists come from the server, which is not reachable from the build
 * yet, so the screen shows its title and the empty state.
 */
public class ActivityMyBookList extends Activity {

    /** Set when a list changed elsewhere (liked, collected), so this screen loads the lists again. */
    public static boolean needRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(UiUtil.noticePage(this, "我的书单", "还没有书单"));
    }
}
