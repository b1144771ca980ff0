/*
 * A single-method callback carrying the user name and the code for a change.
 */
package com.torbedor.iReader.account.Login.ui;

/** Submits a password change: the user (phone) and the verification code. */
public interface ChangePwdListener {

    void onChangePwd(String userName, String code);
}
