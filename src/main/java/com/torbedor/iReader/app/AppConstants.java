package com.torbedor.iReader.app;

/** Fixed texts the app shows in more than one place. */
public final class AppConstants {

    /** Toast after a failed login. */
    public static final String TIP_LOGIN_FAIL = "登录失败，请稍后重试";
    /** Toast after a successful login. */
    public static final String TIP_LOGIN_SUCCESS = "登录成功";

    private AppConstants() {
    }
}
