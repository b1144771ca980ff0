/*
 * Thin wrapper over the Account singleton, so start-up code can load the stored account once and
 * then read the user name from memory.
 */
package com.torbedor.iReader.module.proxy;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;

/**
 * Account access for the start-up code, backed by the app's {@link Account}.
 */
public class AccountProxy {

    /** Loads the stored account so later reads need no disk access. */
    public void loadAccount() {
        Account.getInstance().init(APP.getAppContext(), null);
    }

    /**
     * Reads from the Account singleton, which loadAccount is meant to fill first.
     */
    public String getUserName() {
        return Account.getInstance().getUserName();
    }
}
