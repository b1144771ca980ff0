/*
 * Single shared holder for account settings from the server configuration; setAutoExpTime writes
 * the value under its own key in SPHelper's store for other code to read.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.DB.SPHelper;

/**
 * Account settings that the server hands out with its configuration, kept in {@link SPHelper}.
 */
public class AccountConfig {

    private static final String KEY_AUTO_EXP_TIME = "account_auto_exp_time";

    private static final AccountConfig INSTANCE = new AccountConfig();

    private AccountConfig() {
    }

    public static AccountConfig getInstance() {
        return INSTANCE;
    }

    /** Stores the server's "autoExpTime" value (0 when the server sent none). */
    public void setAutoExpTime(int autoExpTime) {
        SPHelper.getInstance().setInt(KEY_AUTO_EXP_TIME, autoExpTime);
    }
}
