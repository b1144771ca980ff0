/*
 * A single-method callback taking the login kind, the user name and the secret.
 */
package com.torbedor.iReader.account.Login.ui;

/** Submits a login: its kind, the user (phone) and the secret (code or password). */
public interface LoginListener {

    void onLogin(com.torbedor.iReader.account.LoginType type, String userName, String pwd);
}
