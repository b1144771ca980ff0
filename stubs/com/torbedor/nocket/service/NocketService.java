// Stand-in for the nocket push library's connection service: no SDK is served here; an empty service, only its class is referenced.
package com.torbedor.nocket.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NocketService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
