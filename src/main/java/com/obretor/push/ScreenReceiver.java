/*
 * Starts the service's worker on a screen-on intent and stops it on any other intent it receives,
 * so it must be registered only for screen-on and screen-off.
 */
package com.obretor.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs the PushWorker while the screen is on.
 */
final class ScreenReceiver extends BroadcastReceiver {

    private final PushServiceImpl impl;

    ScreenReceiver(PushServiceImpl impl) {
        this.impl = impl;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            impl.startWorker();
        } else {
            impl.stopWorker();
        }
    }
}
