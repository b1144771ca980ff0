// Stand-in for the Alibaba ACCS push channel service: no SDK is served here; an empty service, only its class is referenced.
package com.taobao.accs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ChannelService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
