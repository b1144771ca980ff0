// Stand-in for the nocket push library's keep-alive service: no SDK is served here; an empty service, only its class is referenced.
package com.torbedor.nocket.keepalive;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class KeepAliveService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
