/*
 * Plain data holder with public fields for one chapter key answer. It has no logic, so any checks
 * on code, msgType or mStatus are made by its readers.
 */
package com.torbedor.iReader.core.serializedEpub.bean;

/**
 * The answer of a DRM (chapter key) request for a serialized epub chapter.
 */
public class DrmResultInfo {

    /** Result code of the server; 0 is success. */
    public int code;

    public String msg;

    /** How {@link #msg} is shown (dialog, toast, fee page). */
    public int msgType;

    public int bookId;

    public int chapterId;

    /** The chapter's status after the request (free, bought, needs paying). */
    public int mStatus;
}
