/*
 * Handler that pauses StatSdk on every message it receives, whatever that message's what or obj
 * holds, running on the Looper passed in.
 */
package app.tracking;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.reyun.tracking.common.CommonUtil;

final class HomePressHandler extends Handler {
    HomePressHandler(Looper looper) {
        super(looper);
    }

    public void handleMessage(Message message) {
        CommonUtil.logDebug("TrackingIO", "4.0 Home is Pressed+++++++++++++++++");
        StatSdk.pause();
    }
}
