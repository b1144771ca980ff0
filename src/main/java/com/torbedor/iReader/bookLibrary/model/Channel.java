package com.torbedor.iReader.bookLibrary.model;

import android.text.TextUtils;

import com.torbedor.iReader.ui.fragment.base.FragmentClient;

/**
 * One book-store channel (tab): id, title, page URL. Two channels are equal when their ids are.
 */
public class Channel {
    public String id;
    public String name;
    public String url;
    /** Shown by a built-in page rather than a web page. */
    public boolean isNative;
    /** Wanted position in the "my" list (-1: none). */
    public int sortIndex = -1;
    /** The fragment showing this channel, once created. */
    public FragmentClient mFragmentClient;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Channel)) {
            return false;
        }
        return !TextUtils.isEmpty(id) && id.equals(((Channel) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
