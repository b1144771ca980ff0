// Stand-in for the Umeng push SDK's message receiver service: no SDK is served here; an empty service, only its class is referenced.
package com.umeng.message;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UmengMessageIntentReceiverService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
