/*
 * Banner item contract: getDataType picks the holder type, and Parcelable lets the items be saved
 * and restored.
 */
package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.os.Parcelable;

/**
 * One item of the shelf banner. The data type picks the view holder; the item is Parcelable so
 * the banner list survives fragment recreation.
 */
public interface IMultiData extends Parcelable {
    int getDataType();
}
