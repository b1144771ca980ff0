/*
 * Sets a flag in shared preferences, through the SPHelper singleton, whenever the store tab is
 * selected. Apart from that, the presenter only binds itself to its fragment.
 */
package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.ui.fragment.MainTabFragment;

/**
 * Presenter of the bottom-tab screen.
 */
public class MainTabPresenter extends FragmentPresenter<MainTabFragment> {

    /** Preference set once the user has opened the store tab; MainTabFragment reads it. */
    static final String KEY_ENTER_BOOK_STORE = "enterBookStore";

    public MainTabPresenter(MainTabFragment fragment) {
        super(fragment);
    }

    /**
     * Called each time the store tab (position 1) becomes the current tab. Records that the store
     * has been entered.
     */
    public void onBookStoreSelected() {
        // Only true is ever written here, so repeated selections store the same value again.
        SPHelper.getInstance().setBoolean(KEY_ENTER_BOOK_STORE, true);
    }
}
