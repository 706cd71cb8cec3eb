/*
 * A broadcast receiver that hands every intent it gets, along with its context, to the
 * PushReceiverImpl made with this receiver instance.
 */
package com.obretor.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obretor.plugin.IPushReceiver;

public class Receiver extends BroadcastReceiver {

    private final IPushReceiver impl = new PushReceiverImpl();

    @Override
    public void onReceive(Context context, Intent intent) {
        impl.onReceive(context, intent);
    }
}
