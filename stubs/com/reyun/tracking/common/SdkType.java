// Stand-in for the Reyun TrackingIO SDK's common module: no vendor jar is served here; only the SDK kinds the app's tracking code names.
package com.reyun.tracking.common;

/** The SDK kinds; the app's tracking code uses only {@link #Tracking}. */
public enum SdkType {
    Tracking
}
