/*
 * Keeps a server-supplied address string in a static cache that is persisted through SPHelper.
 * getAddress returns the cached value and starts an HTTP request while that value is empty.
 * restoreAddress first loads the stored value and then requests a fresh one. The response reaches
 * parseAddressResponse through a listener, and saveAddress caches and persists the JSON body only
 * when it is non-empty and differs from the current value.
 */
package com.torbedor.iReader.adThird;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.NetTypeUtil;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEvent;
import com.torbedor.net.HttpEventListener2;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressHelper {
    private static String address = "";
    private static boolean requesting;

    public static String getAddress() {
        if (TextUtils.isEmpty(address)) {
            requestAddress();
        }
        return address;
    }

    public static void restoreAddress() {
        address = SPHelper.getInstance().getString("", address);
        requestAddress();
    }

    private static void requestAddress() {
        // The requesting flag lets only one request run at a time, and nothing is sent without a
        // network.
        if (requesting || !NetTypeUtil.isNetworkAvailable()) {
            return;
        }
        requesting = true;
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventListener2() {
            @Override
            public void onHttpEvent(HttpEvent event, int msgType, Object msgObj) {
                // Message types 0 and 5 both clear the flag so a later call can request again;
                // only type 5 carries the response string that gets parsed.
                if (msgType == 0 || msgType == 5) {
                    requesting = false;
                }
                if (msgType != 5) {
                    return;
                }
                parseAddressResponse((String) msgObj);

            }
        });
        httpChannel.request(URL.appendURLParam("https://service.example/api/client/addr"), 2, 1);
    }

    private static void parseAddressResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            // optInt returns 0 when "code" is missing, so a response without that field is still
            // accepted.
            if (jsonObject.optInt("code") != 0) {
                return;
            }
            String body = jsonObject.optString("body");
            saveAddress(body);
        } catch (JSONException e) {
        }

    }

    private static void saveAddress(String addr) {
        if (TextUtils.isEmpty(addr)) {
            return;
        }
        // An unchanged value returns early, so the store is written only when the address actually
        // changes.
        if (addr.equals(address)) {
            return;
        }
        address = addr;
        SPHelper.getInstance().setString("", address);
    }
}
