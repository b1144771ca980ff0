/*
 * A no-argument callback fired when the forgotten-password link is tapped.
 */
package com.torbedor.iReader.account.Login.ui;

/** Asks for the forgotten-password screen. */
public interface ForgetPwdListener {

    void onForgetPwd();
}
