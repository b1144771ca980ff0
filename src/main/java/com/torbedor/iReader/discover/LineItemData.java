/*
 * Reads one discover row from JSON into public fields, and fills the nested FocusInfo badge only
 * when the row has a "focus" object; DiscoverData calls parse once for each element.
 */
package com.torbedor.iReader.discover;

import org.json.JSONObject;

/**
 * One row of the discover tab: title, icon (a URL or a drawable resource id), the URL it opens,
 * and its badge ({@link FocusInfo}).
 */
public class LineItemData {

    public String id;
    public String title;
    public String icon;
    public int resId;
    public String url;
    public FocusInfo focus = new FocusInfo();

    /** Reads a row from {@code {id, title, icon, resId, url, focus}}. */
    static LineItemData parse(JSONObject json) {
        LineItemData item = new LineItemData();
        // optString and optInt return "" and 0 for missing keys, so parsed strings are never null
        // and a missing resId reads as 0.
        item.id = json.optString("id");
        item.title = json.optString("title");
        item.icon = json.optString("icon");
        item.resId = json.optInt("resId");
        item.url = json.optString("url");
        JSONObject focus = json.optJSONObject("focus");
        // Without "focus" the badge keeps its defaults: no red point, version 0, and style and
        // text null. show is never set here and stays false until other code sets it.
        if (focus != null) {
            item.focus.showRedPoint = focus.optBoolean("showRedPoint");
            item.focus.version = focus.optInt("version");
            item.focus.style = focus.optString("style");
            item.focus.text = focus.optString("text");
        }
        return item;
    }

    /**
     * The row's badge: {@code showRedPoint} asks for one, {@code version} tells a new badge from
     * one already seen, {@code style} is focus_style_3 (red dot) or focus_style_4 ({@code text}),
     * and {@code show} is whether it is shown now.
     */
    public static class FocusInfo {
        public boolean show;
        public boolean showRedPoint;
        public int version;
        public String style;
        public String text;
    }
}
