/*
 * A single-method callback carrying the chosen third-party login type.
 */
package com.torbedor.iReader.account.Login.ui;

/** Asks for a login through a third-party platform. */
public interface ThirdLoginListener {

    void onThirdLogin(com.torbedor.iReader.account.LoginType type);
}
