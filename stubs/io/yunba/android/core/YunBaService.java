// Stand-in for the YunBa push SDK's service: no SDK is served here; an empty service, only its class is referenced.
package io.yunba.android.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class YunBaService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
