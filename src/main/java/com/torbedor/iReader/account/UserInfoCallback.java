package com.torbedor.iReader.account;

import android.os.Bundle;

/** Result of a {@link UserInfoLoader} request. */
public interface UserInfoCallback {

    /** The request is about to be sent. */
    void onStart();

    /**
     * The request ended. On success {@code data} holds nick, avatar, bindPhone, bindWechat and
     * bindQQ; on failure errno and errmsg.
     */
    void onResult(boolean ok, Bundle data);
}
