// Stand-in for the nocket push library's "gray" services: no library is served here; empty services, only their classes are referenced.
package com.torbedor.nocket.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class AbsGrayService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class AbsGrayInnerService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
