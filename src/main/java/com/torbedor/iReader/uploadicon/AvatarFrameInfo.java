package com.torbedor.iReader.uploadicon;

import android.text.TextUtils;

/**
 * The decoration frame drawn around the user's avatar, valid until its expiry time.
 */
public class AvatarFrameInfo {
    public String frameUrl;
    /** End of validity in epoch milliseconds; 0 means no end. */
    public long expireTime;

    public boolean isValid() {
        return !TextUtils.isEmpty(frameUrl) && (expireTime == 0 || System.currentTimeMillis() < expireTime);
    }
}
