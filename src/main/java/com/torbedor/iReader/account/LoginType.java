package com.torbedor.iReader.account;

/** How a user logs in. */
public enum LoginType {
    /** Phone number and SMS (or voice) verification code. */
    Phone,
    /** WeChat authorisation. */
    ThirdPlatformWeixin,
    /** Phone and code of the forgotten-password screen. */
    Forget
}
