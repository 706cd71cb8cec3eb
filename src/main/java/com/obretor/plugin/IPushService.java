/*
 * Declares the lifecycle that an Android service shell forwards to its implementation: init with
 * the service first, then create, start commands and destroy.
 */
package com.obretor.plugin;

import android.app.Service;
import android.content.Intent;

public interface IPushService {

    void init(Service service);

    void onCreate();

    void onDestroy();

    int onStartCommand(Intent intent, int flags, int startId);
}
