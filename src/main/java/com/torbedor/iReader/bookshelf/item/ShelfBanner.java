/*
 * A banner book that is a Parcelable through IMultiData, with getDataType returning 0 as its type
 * code. The Parcel constructor reads the fields in the same order writeToParcel writes them (id,
 * name, cover URL, description, tags), so the two must change together.
 */
package com.torbedor.iReader.bookshelf.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbedor.iReader.bookshelf.ui.shelfBanner.IMultiData;

import java.util.ArrayList;

/**
 * A recommended book in the shelf's top banner.
 */
public class ShelfBanner implements IMultiData {

    public int mBookId;
    public String mBookName;
    public String mCoverUrl;
    public String mBookDesc;
    public ArrayList<String> mTags = new ArrayList<>();

    public ShelfBanner() {
    }

    protected ShelfBanner(Parcel in) {
        mBookId = in.readInt();
        mBookName = in.readString();
        mCoverUrl = in.readString();
        mBookDesc = in.readString();
        // Reads into the list made by the field initialiser, which has already run when this
        // constructor body starts.
        in.readStringList(mTags);
    }

    @Override
    public int getDataType() {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mBookId);
        dest.writeString(mBookName);
        dest.writeString(mCoverUrl);
        dest.writeString(mBookDesc);
        dest.writeStringList(mTags);
    }

    public static final Parcelable.Creator<ShelfBanner> CREATOR = new Parcelable.Creator<ShelfBanner>() {
        @Override
        public ShelfBanner createFromParcel(Parcel in) {
            return new ShelfBanner(in);
        }

        @Override
        public ShelfBanner[] newArray(int size) {
            return new ShelfBanner[size];
        }
    };
}
