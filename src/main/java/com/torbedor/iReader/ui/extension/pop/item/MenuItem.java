/*
 * A plain holder for one menu entry. The name and id are set by the constructor. The icon and
 * visibility are public fields set afterwards, and an entry is visible by default.
 */
package com.torbedor.iReader.ui.extension.pop.item;

/**
 * One entry of an app menu: the label shown and the id the click handlers switch on.
 */
public class MenuItem {

    public String mName;
    public int mId;
    /** The item's icon (a drawable id, 0 for none) and its visibility (View.VISIBLE, GONE, ...). */
    public int mImageId;
    public int mVISIBLE = android.view.View.VISIBLE;

    public MenuItem(String name, int id) {
        mName = name;
        mId = id;
    }
}
