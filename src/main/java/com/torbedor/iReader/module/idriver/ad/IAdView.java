/*
 * Declares only calls, no state. Setup (extras, timeout, manager), loading, the queries the host
 * uses to decide where to go after the ad, the night-mode animation and teardown all go through
 * it; any other command goes through transact, with a Callback for later replies.
 */
package com.torbedor.iReader.module.idriver.ad;

import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.module.idriver.Callback;

/**
 * An ad view handed out by the ad module (splash, reader page, shelf float). The host drives it
 * through these calls and sends commands (ADConst keys) through {@link #transact}.
 */
public interface IAdView {

    /** Starts loading the ad; false when there is nothing to show. */
    boolean loadAd();

    void setExtras(Bundle extras);

    void setAdTimeout(long timeout);

    Bundle transact(Bundle params, Callback callback);

    /** Whether the user entered the ad (clicked through). */
    boolean isEnterAd();

    /** Whether the ad currently takes clicks, so the host must not leave the screen. */
    boolean isClickableAd();

    /** The intent the host should open after the ad, or null for its own. */
    Intent getIntent();

    void cancelAdListener();

    void initAdManager();

    void startNightAnim();

    void closeNightAnim();

    void onDestroy();
}
