/*
 * Builds a JSON description of the client from the base report parameters plus a device id, and an
 * MD5 signature of that text. The device id comes from the Android id or, when there is none, from
 * a random UUID saved in SPHelper, so it stays the same across calls.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.MD5;

import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The client's description for the collection server: device id plus the basic report
 * parameters (brand, model, os, sdk, screen, channel, version, package; not the network, which
 * changes all the time), and a signature of it that tells whether it changed since the last
 * upload.
 */
public final class ClientInfoUtil {

    private static final String KEY_DEVICE_ID = "event_device_id";

    private ClientInfoUtil() {
    }

    /** The client data as a JSON object text, keys in sorted order. */
    public static String getClientData() {
        Context context = BEvent.getAppContext();
        Map<String, String> params = DeviceInfor.getBaseParams(context);
        // This changes the map that getBaseParams returns, which therefore has to be modifiable.
        params.remove("net");
        params.put("device_id", getDeviceId(context));
        // The TreeMap sorts the keys, so the same values always give the same text and the same
        // signature.
        return new JSONObject(new TreeMap<>(params)).toString();
    }

    /** MD5 of the client data. */
    public static String getClientDataSign(Context context) {
        // Recomputes the client data on each call, so the signature follows the current
        // parameters.
        return MD5.getMD5(getClientData());
    }

    /** The Android id, or a random id made once and kept when the system gives none. */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        id = SPHelper.getInstance().getString(KEY_DEVICE_ID, null);
        // TextUtils.isEmpty covers both a missing and an empty stored value; the new UUID is saved
        // so later calls return it.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            SPHelper.getInstance().setString(KEY_DEVICE_ID, id);
        }
        return id;
    }
}
