/*
 * Holds user-visible Chinese texts as compile-time constants, which are inlined into their
 * callers, so changing one needs those callers recompiled.
 */
package com.torbedor.iReader.app;

/** Fixed texts the app shows in more than one place. */
public final class AppConstants {

    /** Toast after a failed login. */
    public static final String TIP_LOGIN_FAIL = "登录失败，请稍后重试";
    /** Toast after a successful login. */
    public static final String TIP_LOGIN_SUCCESS = "登录成功";
    /** Progress texts while something loads. */
    public static final String LOADING_TIP = "加载中...";
    /**
     * The three loading texts differ only in wording; each caller picks its own.
     */
    public static final String TIP_LOADING = "正在加载，请稍候...";
    public static final String LOADING_MESSAGE = "正在加载...";

    private AppConstants() {
    }
}
