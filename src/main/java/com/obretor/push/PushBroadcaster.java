/*
 * Every send serializes a PushRequest and encrypts it with PushUtils into the com.obretor.PAYLOAD
 * extra. It then either starts the PushService class in a given package or sends a BROADCAST
 * intent. The INVOKE and CONTROL sends differ only in the intent action, and ownRequest builds a
 * request without a payload whose sender is the calling package. Receivers read the extra back
 * with PushRequest.deserialize.
 */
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

    private static void startService(Context context, String action, PushRequest request, String servicePackage) {
        Intent intent = new Intent(action);
        // The class name is fixed, so the target package must contain
        // com.obretor.push.PushService.
        intent.setClassName(servicePackage, "com.obretor.push.PushService");
        context.startService(withPayload(intent, request));
    }

    private static PushRequest ownRequest(Context context, String action) {
        PushRequest request = new PushRequest();
        request.action = action;
        request.packageName = context.getPackageName();
        return request;
    }

    static void sendToService(Context context, PushRequest request, String servicePackage) {
        startService(context, "com.obretor.action.INVOKE", request, servicePackage);
    }

    /**
     * Targets the service in the caller's own package.
     */
    static void sendToCurrentService(Context context, PushRequest request) {
        sendToService(context, request, context.getPackageName());
    }

    static void sendInvokeCommand(Context context, String action) {
        sendToCurrentService(context, ownRequest(context, action));
    }

    static void sendControlCommand(Context context, String action) {
        // Like sendInvokeCommand, but with the CONTROL action instead of INVOKE.
        startService(context, "com.obretor.action.CONTROL", ownRequest(context, action), context.getPackageName());
    }

    static void broadcastToPackage(Context context, PushRequest request, String packageName) {
        // setPackage limits the broadcast to receivers in that one package.
        context.sendBroadcast(withPayload(new Intent("com.obretor.action.BROADCAST"), request).setPackage(packageName));
    }

    static void broadcastToAll(Context context, PushRequest request) {
        // With no package set, every receiver registered for the BROADCAST action gets it.
        context.sendBroadcast(withPayload(new Intent("com.obretor.action.BROADCAST"), request));
    }

    /**
     * An intent for this package's Receiver, as the alarms send it.
     */
    public static Intent createActionIntent(Context context, String action) {
        return new Intent(action).setClassName(context.getPackageName(), "com.obretor.push.Receiver");
    }
}
