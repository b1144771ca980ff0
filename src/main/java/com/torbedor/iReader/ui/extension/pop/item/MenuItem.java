package com.torbedor.iReader.ui.extension.pop.item;

/**
 * One entry of an app menu: the label shown and the id the click handlers switch on.
 */
public class MenuItem {

    public String mName;
    public int mId;

    public MenuItem(String name, int id) {
        mName = name;
        mId = id;
    }
}
