/*
 * An Android service that forwards its lifecycle to a PushServiceImpl, calling init with itself
 * before onCreate. It refuses binding by returning null from onBind.
 */
package com.obretor.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obretor.plugin.IPushService;

public class PushService extends Service {

    private final IPushService impl = new PushServiceImpl();

    @Override
    public void onCreate() {
        impl.init(this);
        impl.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return impl.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        impl.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
