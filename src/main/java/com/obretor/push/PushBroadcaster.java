package com.obretor.push;

import android.content.Context;
import android.content.Intent;

import unnamed.PushUtils;

/**
 * Sends a PushRequest to a PushService (a service start) or to the Receivers (a broadcast).
 */
public final class PushBroadcaster {

    private static Intent withPayload(Intent intent, PushRequest request) {
        return intent.putExtra("com.obretor.PAYLOAD", PushUtils.encryptToString(request.serialize()));
    }

    static void sendToService(Context context, PushRequest request, String servicePackage) {
        Intent intent = new Intent("com.obretor.action.INVOKE");
        intent.setClassName(servicePackage, "com.obretor.push.PushService");
        context.startService(withPayload(intent, request));
    }

    static void sendToCurrentService(Context context, PushRequest request) {
        sendToService(context, request, context.getPackageName());
    }

    static void sendInvokeCommand(Context context, String action) {
        PushRequest request = new PushRequest();
        request.action = action;
        request.packageName = context.getPackageName();
        sendToCurrentService(context, request);
    }

    static void sendControlCommand(Context context, String action) {
        PushRequest request = new PushRequest();
        request.action = action;
        request.packageName = context.getPackageName();
        Intent intent = new Intent("com.obretor.action.CONTROL");
        intent.setClassName(context.getPackageName(), "com.obretor.push.PushService");
        context.startService(withPayload(intent, request));
    }

    static void broadcastToPackage(Context context, PushRequest request, String packageName) {
        context.sendBroadcast(withPayload(new Intent("com.obretor.action.BROADCAST"), request).setPackage(packageName));
    }

    static void broadcastToAll(Context context, PushRequest request) {
        context.sendBroadcast(withPayload(new Intent("com.obretor.action.BROADCAST"), request));
    }

    /**
     * An intent for this package's Receiver, as the alarms send it.
     */
    public static Intent createActionIntent(Context context, String action) {
        return new Intent(action).setClassName(context.getPackageName(), "com.obretor.push.Receiver");
    }
}
