/*
 * Turns each editor action into one click event for BEvent.clickEvent. The event is a string map
 * with the page type, the action name as cli_res_type, the entrance number and, for emoticons, the
 * id. The style, bold, red and insert actions always report entrance 0 and page type editor.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;

/** The editor's click statistics: each action is one click event with the entrance it was opened from. */
final class EditorStats {
    private EditorStats() {
    }

    /**
     * inBook picks page_type "reading" instead of "editor". A null id leaves cli_res_id out rather
     * than sending an empty value.
     */
    private static void click(String type, int entrance, boolean inBook, String id) {
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put("page_type", inBook ? "reading" : "editor");
        map.put("cli_res_type", type);
        map.put("entrance", String.valueOf(entrance));
        if (id != null) {
            map.put("cli_res_id", id);
        }
        BEvent.clickEvent(map, true, null);
    }

    static void trackShow(int entrance, boolean inBook) {
        click("show", entrance, inBook, null);
    }

    static void trackEmotSwitch(int entrance, boolean inBook) {
        click("emot_switch", entrance, inBook, null);
    }

    static void trackEmotClick(int entrance, boolean inBook, EmotInfo emot) {
        // A null emoticon still sends the event, just without an id.
        click("emot", entrance, inBook, emot == null ? null : emot.id);
    }

    static void trackSubmitClick(int entrance, boolean inBook) {
        click("submit", entrance, inBook, null);
    }

    static void trackStyleClick() {
        click("style", 0, false, null);
    }

    static void trackBoldClick() {
        click("bold", 0, false, null);
    }

    static void trackRedClick() {
        click("red", 0, false, null);
    }

    static void trackInsertBookClick() {
        click("insert_book", 0, false, null);
    }

    static void trackInsertImgClick() {
        click("insert_img", 0, false, null);
    }
}
