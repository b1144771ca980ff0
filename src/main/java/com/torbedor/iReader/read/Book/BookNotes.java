/*
 * Serializes highlight lists to and from JSON strings in SPHelper, one entry per book path, and
 * hands out highlight ids from a counter kept in the same store. ReadBook loads the list when it
 * first needs it and rewrites the whole list after each change, so the stored string mirrors
 * ReadBook's list in memory.
 */
package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.BookHighLight;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Keeps a book's highlights on the device ({@link SPHelper}, as JSON under the book file's
 * path), for {@link ReadBook}; its bookmarks are in the {@code DBAdapter}.
 */
public final class BookNotes {

    private static final String KEY_HIGHLIGHTS = "book_highlights_";
    private static final String KEY_NEXT_ID = "book_notes_next_id";

    private BookNotes() {
    }

    /** A new id for a highlight, unique on this device. */
    static synchronized long nextId() {
        // The read and the increment happen under the class lock, so two callers in the process
        // never get the same id; the first id handed out is 1.
        SPHelper sp = SPHelper.getInstance();
        long id = sp.getLong(KEY_NEXT_ID, 1L);
        sp.setLong(KEY_NEXT_ID, id + 1);
        return id;
    }

    public static ArrayList<BookHighLight> loadHighlights(String path) {
        ArrayList<BookHighLight> list = new ArrayList<BookHighLight>();
        try {
            // A book with nothing stored reads "[]" and yields an empty list; invalid JSON stops
            // the loop and returns the entries read so far.
            JSONArray array = new JSONArray(SPHelper.getInstance().getString(KEY_HIGHLIGHTS + path, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                BookHighLight h = new BookHighLight();
                h.id = o.optLong("id");
                h.color = o.optInt("color");
                h.positionS = o.optString("positionS");
                h.positionE = o.optString("positionE");
                h.summary = o.optString("summary");
                // A stored JSON null gives back a null remark rather than the text "null",
                // matching how saveHighlights writes it.
                h.remark = o.isNull("remark") ? null : o.optString("remark");
                h.unique = o.optString("unique");
                h.hasRemark = o.optBoolean("hasRemark");
                // A missing noteType keeps the default that the new BookHighLight's idea already
                // has.
                h.mIdea.noteType = o.optInt("noteType", h.mIdea.noteType);
                list.add(h);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static void saveHighlights(String path, ArrayList<BookHighLight> list) {
        JSONArray array = new JSONArray();
        try {
            for (BookHighLight h : list) {
                JSONObject o = new JSONObject();
                o.put("id", h.id);
                o.put("color", h.color);
                o.put("positionS", h.positionS);
                o.put("positionE", h.positionE);
                o.put("summary", h.summary);
                o.put("remark", h.remark == null ? JSONObject.NULL : h.remark);
                o.put("unique", h.unique);
                o.put("hasRemark", h.hasRemark);
                o.put("noteType", h.mIdea.noteType);
                array.put(o);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole list replaces what was stored for the path, even if a JSONException stopped
        // the loop early.
        SPHelper.getInstance().setString(KEY_HIGHLIGHTS + path, array.toString());
    }
}
