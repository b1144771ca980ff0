/*
 * Two setters overwrite fixed SPHelper keys with the latest task data. needUpdatePdfPlugin reads
 * the slide key back and scans its "update" list for the PDF plugin name.
 */
package com.torbedor.iReader.Slide;

import com.torbedor.iReader.DB.SPHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the "slide" messages of the server's message channel in {@link SPHelper}: task 8 (the
 * slide config) and task 19 (the slide-show config), the newest of each. This build reads one
 * thing from the slide config, a JSON object whose "update" array names the plugins that have a
 * newer version on the server, e.g. {@code {"update":["pluginwebdiff_pdf"]}}.
 */
public class SlideManager {

    static final String KEY_SLIDE = "slide_config";
    static final String KEY_SLIDE_SHOW = "slide_show_config";
    private static final String PDF_PLUGIN = "pluginwebdiff_pdf";

    private static final SlideManager INSTANCE = new SlideManager();

    private SlideManager() {
    }

    public static SlideManager getInstance() {
        return INSTANCE;
    }

    /** Stores the slide config (task 8); null is stored as "". */
    public void handleSlide(String data) {
        // Each call overwrites the last, so only the newest delivery is kept, and a stored ""
        // makes needUpdatePdfPlugin return false.
        SPHelper.getInstance().setString(KEY_SLIDE, data == null ? "" : data);
    }

    /** Stores the slide-show config (task 19); null is stored as "". */
    public void handleSlideShow(String data) {
        SPHelper.getInstance().setString(KEY_SLIDE_SHOW, data == null ? "" : data);
    }

    /** True when the stored slide config lists the PDF plugin under "update". */
    public boolean needUpdatePdfPlugin() {
        String config = SPHelper.getInstance().getString(KEY_SLIDE, "");
        if (config == null || config.length() == 0) {
            return false;
        }
        try {
            // {"update":["a","pluginwebdiff_pdf"]} gives true. A non-array "update", such as
            // {"update":"x"}, gives a null array and false. Text that is not a JSON object throws
            // and also ends in false.
            JSONArray update = new JSONObject(config).optJSONArray("update");
            for (int i = 0; update != null && i < update.length(); i++) {
                if (PDF_PLUGIN.equals(update.optString(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            // not a slide config this build understands
        }
        return false;
    }
}
