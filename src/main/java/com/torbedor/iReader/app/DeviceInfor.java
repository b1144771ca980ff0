package com.torbedor.iReader.app;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

/**
 * Facts about the device that go into reports.
 */
public final class DeviceInfor {

    /** Maker's brand, e.g. "google". */
    public static final String mBrand = Build.BRAND;
    /** Model name, e.g. "Pixel 7". */
    public static final String mModelNumber = Build.MODEL;

    private DeviceInfor() {
    }

    /**
     * @return a new, modifiable map of the basic report parameters: brand, model, os (Android
     * release), sdk, screen ({@code <width>x<height>} in pixels), net (see Device.getNetType),
     * channel, version and package
     */
    public static Map<String, String> getBaseParams(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Map<String, String> params = new HashMap<>();
        params.put("brand", mBrand);
        params.put("model", mModelNumber);
        params.put("os", Build.VERSION.RELEASE);
        params.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        params.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
        params.put("net", String.valueOf(Device.getNetType()));
        params.put("channel", Device.CHANNEL_ID);
        params.put("version", Device.APP_UPDATE_VERSION);
        params.put("package", context.getPackageName());
        return params;
    }

    /** Height of the display in pixels (the current orientation). */
    public static int DisplayHeight() {
        return APP.getAppContext().getResources().getDisplayMetrics().heightPixels;
    }

    /** Width of the display in pixels (the current orientation). */
    public static int DisplayWidth() {
        return APP.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }
}
