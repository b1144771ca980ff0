/*
 * A channel that can be put in a Bundle or Intent as a Parcelable. The Parcel constructor reads
 * the fields in the same order writeToParcel writes them (id, name, url, isNative, sortIndex,
 * isEditable), so the two must always change together. Equality and hashing use only the id, so
 * lists of channels are matched and de-duplicated by id.
 */
package com.torbedor.iReader.bookLibrary.model;
import android.os.Parcelable;
import android.os.Parcel;

import android.text.TextUtils;

import com.torbedor.iReader.ui.fragment.base.FragmentClient;

/**
 * One book-store channel (tab): id, title, page URL. Two channels are equal when their ids are.
 */
public class Channel implements Parcelable {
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
        // A null or empty id is never equal to another channel, even one with the same empty id;
        // only the same object is.
        return !TextUtils.isEmpty(id) && id.equals(((Channel) o).id);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: channels equal by id share the id's hash, and a null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Whether the user may move it out of the "my" channels in the channel manager (true unless
     * set otherwise).
     */
    public boolean isEditable = true;

    public Channel() {
    }

    /** Read back from a parcel written by {@link #writeToParcel}; the fragment is not kept. */
    protected Channel(Parcel in) {
        id = in.readString();
        name = in.readString();
        url = in.readString();
        // Each boolean is one byte, written as 1 for true, and any non-zero byte reads back as
        // true.
        isNative = in.readByte() != 0;
        sortIndex = in.readInt();
        isEditable = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeByte((byte) (isNative ? 1 : 0));
        dest.writeInt(sortIndex);
        dest.writeByte((byte) (isEditable ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };
}
