/*
 * ResponseCallback for the app list upload. It logs the response body on success and the failure
 * message on error, without retrying.
 */
package app.tracking;

import app.core.ResponseCallback;

import com.reyun.tracking.common.CommonUtil;

import org.json.JSONObject;

final class SendAppListCallback implements ResponseCallback {
    SendAppListCallback() {
    }

    @Override
    public void onSuccess(int code, JSONObject response) {
        // Assumes a non-null response, since toString is called on it directly.
        CommonUtil.logDebug("TrackingIO", "==============SEND SUCCESS ========== setAppList" + response.toString());
    }

    @Override
    public void onFailure(Throwable e, String message) {
        CommonUtil.logError("TrackingIO", "==============SEND pkgInfo FAILED ========== ," + message);
    }
}
