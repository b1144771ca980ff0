/*
 * Holds login-flow state in two volatile statics, so a write from any thread is seen by the next
 * read. The private constructor keeps the class from being instantiated.
 */
package com.torbedor.iReader.account.Login.model;

/** Where the login flow is: the screen shown last (0 = the login choice). */
public final class LoginModel {

    private static volatile int loginState;

    private LoginModel() {
    }

    public static void setLoginState(int state) {
        loginState = state;
    }

    private static volatile int setPwdState;

    /** 1 while the set-password screen is shown. */
    public static void setSetPwdState(int state) {
        setPwdState = state;
    }
}
