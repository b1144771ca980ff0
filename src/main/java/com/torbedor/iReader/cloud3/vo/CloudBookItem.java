/*
 * Plain entry of a cloud shelf list, filled from server JSON by read; its subclasses add no
 * fields.
 */
package com.torbedor.iReader.cloud3.vo;

import org.json.JSONObject;

/** One entry (a book or an audio album) of the cloud shelf's lists. */
public class CloudBookItem {

    /** The online id of the book or album. */
    public int mBookId;
    public String mBookName;
    public String mAuthor;
    /** The shelf type of the entry (e.g. 1 txt, 2 epub; 26 and 27 audio albums). */
    public int mType;

    /** Fills the entry from one item of the server's list: {id, name, author, type}. */
    public CloudBookItem read(JSONObject json) {
        // A missing key leaves 0 for the numbers and an empty string for the texts; returning this
        // lets a caller write new CloudBookItem().read(item).
        mBookId = json.optInt("id");
        mBookName = json.optString("name");
        mAuthor = json.optString("author");
        mType = json.optInt("type");
        return this;
    }
}
