/*
 * One page of reserved books; the list starts empty, never null, so an empty page needs no null
 * check.
 */
package com.torbedor.iReader.cloud3.vo;

import java.util.ArrayList;
import java.util.List;

/** One page of the books the user reserved (the cloud shelf's sync tab). */
public class CloudReserveBean {

    public List<ReserveItem> mList = new ArrayList<>();
    /** Whether a later page follows this one. */
    public boolean mHasNext;

    /** A reserved book. */
    public static class ReserveItem extends CloudBookItem {
    }
}
