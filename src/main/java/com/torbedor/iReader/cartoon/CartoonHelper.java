/*
 * Stateless static helpers for cartoon books. A resource type is matched against one constant. A
 * stored "chapter,page" string is parsed into two ints with fixed defaults. A reader URL is built
 * from the book id, chapter and page and opened through DyncPlugin from the activity in front.
 */
package com.torbedor.iReader.cartoon;

import android.app.Activity;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.dync.DyncPlugin;

/**
 * Cartoon (comic) books: recognising them, reading their stored position and opening them.
 */
public final class CartoonHelper {

    /** Resource type of cartoon books. */
    public static final int RESOURCE_TYPE_CARTOON = 1;
    /** Page the cartoon reader opens, with the book, chapter and page appended. */
    static final String CARTOON_URL = "cartoon://read?bookId=";

    private CartoonHelper() {
    }

    public static boolean isCartoon(int resourceType) {
        return resourceType == RESOURCE_TYPE_CARTOON;
    }

    /**
     * Parses "chapter,page" into {chapter, page}; missing or bad parts give chapter 1, page 0.
     */
    public static int[] parseReadPosition(String position) {
        // Defaults are chapter 1 and page 0; a null position returns them unchanged.
        int[] result = {1, 0};
        if (position == null) {
            return result;
        }
        // Trace: "3, 7" gives {3, 7}; "x,5" gives {1, 5}; "4" gives {4, 0}; "2,9,1" ignores the
        // third part and gives {2, 9}.
        String[] parts = position.split(",");
        for (int i = 0; i < parts.length && i < 2; i++) {
            try {
                result[i] = Integer.parseInt(parts[i].trim());
            } catch (NumberFormatException e) {
                // keep the default
            }
        }
        return result;
    }

    /** Opens the cartoon reader at the chapter and page from the screen in front. */
    public static void openCartoon(int bookId, int chapter, int page, int requestCode) {
        Activity activity = APP.getCurrActivity();
        // With no activity in front, nothing opens and the call is silently dropped.
        if (activity == null) {
            return;
        }
        DyncPlugin.openUrl(activity, CARTOON_URL + bookId + "&chapter=" + chapter + "&page=" + page,
                null, requestCode, false);
    }
}
