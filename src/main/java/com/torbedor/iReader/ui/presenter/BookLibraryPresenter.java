/*
 * Presents the book library fragment: it registers for account changes, resets the shared
 * ChannelManager when an account is left, and pushes the "channel_my" channel list with the
 * current index into the view. The view is filled on the first resume and on the first resume
 * after such a reset, and the page start and end calls are paired across resume and pause. Message
 * codes 910030 and 910041 scroll the view to the top or push the channels again; any other code
 * goes to the superclass.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.adThird.TDHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;

import java.util.ArrayList;

public class BookLibraryPresenter extends FragmentPresenter<BookLibraryFragment> implements IAccountChangeCallback {

    /**
     * Set by onAfterAccountChange after the channels are reset, and cleared by the next onResume
     * once the view holds the new list.
     */
    private boolean needsReload;
    /**
     * False until the first onResume has filled the view, so the first resume always loads the
     * channels even when no account change happened.
     */
    private boolean loaded;

    public BookLibraryPresenter(BookLibraryFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is removed again in onDestroy, so this presenter gets account events only
        // during its lifetime.
        Account.getInstance().addAccountChangeCallback(this);
    }

    @Override
    public boolean onBeforeAccountChange(String oldAccount, String newAccount) {
        return false;
    }

    @Override
    public boolean onAfterAccountChange(String oldAccount, String newAccount) {
        // An empty old account means no account was being left, for example a first login, so the
        // channels are kept; otherwise they are reset and cleared with a null channel.
        if (!TextUtils.isEmpty(oldAccount)) {
            ChannelManager.getInstance().reset();
            ChannelManager.getInstance().onNewChannel(null);
            needsReload = true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Either flag forces a refresh; otherwise a plain resume leaves the view's channels as
        // they are.
        if (needsReload || !loaded) {
            getView().updateChannels((ArrayList) ChannelManager.getInstance().getChannelMap().get("channel_my"),
                    ChannelManager.getInstance().getCurrentIndex(), true);
            needsReload = false;
            loaded = true;
        }
        TDHelper.onPageStart(APP.getAppContext(), "BookStorePageName");
    }


    @Override
    public void onPause() {
        super.onPause();
        TDHelper.onPageEnd(APP.getAppContext(), "BookStorePageName");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Account.getInstance().removeAccountChangeCallback(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean res = true;
        switch (msg.what) {
            // Code 910030 counts as handled even when no view is attached, so it never reaches the
            // superclass.
            case 910030:
                if (isViewAttached()) {
                    getView().scrollToTop();
                }
                break;

            case 910041:
                if (isViewAttached()) {
                    getView().updateChannels((ArrayList) ChannelManager.getInstance().getChannelMap().get("channel_my"),
                            ChannelManager.getInstance().getCurrentIndex(), true);
                }
                break;

            default:
                res = false;
                break;
        }
        if (res) {
            return res;
        }
        return super.handleMessage(msg);
    }
}
