/*
 * Holds a ChannelManagerFragment as its view and adds no behaviour; every hook keeps the empty
 * default of FragmentPresenter.
 */
package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.ui.fragment.ChannelManagerFragment;

/**
 * Presenter of the channel manager screen. The screen reads and saves the channels through
 * ChannelManager itself, so nothing is added to the base presenter.
 */
public class ChannelManagerPresenter extends FragmentPresenter<ChannelManagerFragment> {

    public ChannelManagerPresenter(ChannelManagerFragment view) {
        super(view);
    }
}
