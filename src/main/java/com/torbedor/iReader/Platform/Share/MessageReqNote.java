/*
 * Holds the data of one note share as public fields, set by the constructor or by the caller, plus
 * a list of event payloads that add fills and getExtras hands out.
 */
package com.torbedor.iReader.Platform.Share;

import java.util.ArrayList;

/**
 * A request to share a reader's note: the card title, the quoted passage ({@link #mSummary}), the
 * note ({@link #mRemark}), where the share started and what it shares (see {@link ShareUtil}),
 * and the link it points to. The book fields below fill the share card.
 */
public class MessageReqNote {

    public String mTitle;
    public String mSummary;
    public String mRemark;
    public String mPos;
    public String mType;
    public String mUrl;

    /** What the card shows; null shares the note without a card. */
    public UIShareCard.ShareContentType mShareType;
    public String mBookName;
    public String mAuthor;
    public String mBookId;
    public String mChapterId;
    /** Local path of the book cover. */
    public String mIconPath;
    /** Address the cover is downloaded from when it is not on the device. */
    public String mImageURL;
    public int mNoteType;
    /** True hides the edit entry of the share card. */
    public boolean isHideEdit;

    /** Extra event payloads (JSON text) sent along with the share's statistics. */
    private final ArrayList<String> mExtras = new ArrayList<String>();

    /**
     * Sets only the six core fields; the book and card fields stay null, 0 or false until the
     * caller fills them.
     */
    public MessageReqNote(String title, String summary, String remark, String pos, String type, String url) {
        mTitle = title;
        mSummary = summary;
        mRemark = remark;
        mPos = pos;
        mType = type;
        mUrl = url;
    }

    /** Adds an event payload (JSON text); null is ignored. */
    public void add(String extra) {
        if (extra != null) {
            mExtras.add(extra);
        }
    }

    /**
     * Returns the live list, not a copy, so the caller's changes affect this request.
     */
    public ArrayList<String> getExtras() {
        return mExtras;
    }
}
