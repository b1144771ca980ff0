/*
 * Builds the result JSON for the pay page after a payment that did not go through, choosing the
 * localized message by whether the code means cancellation.
 */
package com.torbedor.iReader.online;

import com.torbedor.iReader.app.APP;
import com.vellelor.iReader.dj.zhdu.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the online (store and pay) part of the app.
 */
public final class OnlineHelper {

    /** Pay result code: the user cancelled the payment. */
    public static final int PAY_CANCEL = -9000;

    private OnlineHelper() {
    }

    /**
     * The JSON handed to the pay page for a finished payment that did not go through:
     * {"code": code, "msg": text}, where the text says "cancelled" for {@link #PAY_CANCEL} and
     * "failed" for any other code.
     */
    public static String getPayResultJson(int code) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            // Only -9000 counts as cancelled; for example code 4000 gets the failure text.
            json.put("msg", APP.getString(code == PAY_CANCEL ? R.string.pay_cancel : R.string.pay_fail));
        } catch (JSONException e) {
            // put throws only for a null name or a non-finite number, neither of which can occur
            // here, so the checked exception is wrapped as unchecked.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
