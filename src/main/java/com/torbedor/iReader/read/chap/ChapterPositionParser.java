/*
 * Parses a JSON array of book and chapter pairs and saves each chapter under a per-book preference
 * key. A null or malformed string stores nothing.
 */
package com.torbedor.iReader.read.chap;

import com.torbedor.iReader.DB.SPHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reading positions sent by the server (config task 14): a JSON array of
 * {@code {"bookId":..., "chapterId":...}}. Each book's chapter is stored, so the reader can
 * start there.
 */
public class ChapterPositionParser {

    static final String KEY_PREFIX = "chapter_position_";

    public void parse(String data) {
        if (data == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Entries that are not objects or lack bookId are skipped.
                if (item == null || !item.has("bookId")) {
                    continue;
                }
                // Example key: book 42 is stored as "chapter_position_42"; a missing chapterId
                // stores 1.
                SPHelper.getInstance().setInt(KEY_PREFIX + item.optString("bookId"), item.optInt("chapterId", 1));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
