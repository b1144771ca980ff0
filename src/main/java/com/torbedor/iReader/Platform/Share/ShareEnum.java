package com.torbedor.iReader.Platform.Share;

/** What a share request carries. */
public enum ShareEnum {
    /** A reader's note or idea, as a share card. */
    NOTE
}
