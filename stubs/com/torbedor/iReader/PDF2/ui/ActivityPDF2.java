// Stand-in for the PDF plugin's reader activity, which the shelf loads by name from the PDF
// plugin (a separate module no registry serves): one plain page that names the plugin, the screen
// and the extras it was started with.
package com.torbedor.iReader.PDF2.ui;

import android.app.Activity;
import android.os.Bundle;

import com.torbedor.iReader.tools.UiUtil;

import java.util.TreeSet;

public class ActivityPDF2 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        StringBuilder note = new StringBuilder("ActivityPDF2");
        for (String key : new TreeSet<>(extras.keySet())) {
            note.append('\n').append(key).append(" = ").append(extras.get(key));
        }
        setContentView(UiUtil.noticePage(this, "pluginwebdiff_pdf", note.toString()));
    }
}
