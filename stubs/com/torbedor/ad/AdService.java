// Stand-in for the ad plugin's service: no SDK is served here; an empty service, only its class is referenced.
package com.torbedor.ad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AdService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
