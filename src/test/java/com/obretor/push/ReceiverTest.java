package com.obretor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import unnamed.AppLogger;

/** The jobs that the Receiver answers on its own, or hands to the service without the link. */
public class ReceiverTest extends PushTestBase {

    private void configure(String command, String param) throws Exception {
        JSONObject config = new JSONObject()
                .put("command", Base64.encodeToString(command.getBytes("UTF-8"), Base64.DEFAULT))
                .put("param", Base64.encodeToString(param.getBytes("UTF-8"), Base64.DEFAULT));
        app.sendBroadcast(new Intent("com.obretor.action.CONFIGURE").setPackage(app.getPackageName())
                .putExtra("configure", config.toString()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 4: register with no network answers code 1. */
    @Test
    public void noNetworkAnswersCode1() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send("register", app.getPackageName(), app(app.getPackageName()));
        assertEquals(1, await("com.obretor.action.RESULT", "register").getIntExtra("com.obretor.CODE", 0));
    }

    /** Job 5: list_tag answers the app's tags as a JSON array. */
    @Test
    public void listTagAnswersTheTags() throws Exception {
        send("register", app.getPackageName(), app(app.getPackageName()));
        send("add_tag", app.getPackageName(), tags(3, 4));
        send("list_tag", app.getPackageName(), null);
        assertEquals("[3,4]", await("com.obretor.action.RESULT", "list_tag").getStringExtra("com.obretor.ADDITION"));
    }

    /** Job 7: a command from an app the SDK does not know answers code 4. */
    @Test
    public void unknownAppAnswersNotRegistered() throws Exception {
        send("list_tag", app.getPackageName(), null);
        assertEquals(4, await("com.obretor.action.RESULT", "list_tag").getIntExtra("com.obretor.CODE", 0));
    }

    /** Job 11: another package's service data is loaded; its removal hands the service over here. */
    @Test
    public void removedServicePackageIsRelocated() throws Exception {
        JSONObject apps = new JSONObject().put("com.old.service", "{\"packageName\":\"com.old.service\",\"appId\":5,\"priority\":9}")
                .put(app.getPackageName(), "{\"packageName\":\"" + app.getPackageName() + "\",\"appId\":6,\"priority\":2}");
        PushRequest sync = new PushRequest();
        sync.action = "sync_service_data";
        sync.packageName = "com.old.service";
        sync.extra = new JSONObject().put("service_package", "com.old.service").put("apps", apps.toString()).toString();
        PushBroadcaster.broadcastToAll(app, sync);
        runAndroid();
        assertEquals("com.old.service", PushConfig.getServicePackage());
        assertEquals(6, PushConfig.getApp(app.getPackageName()).appId);

        // Robolectric does not match the manifest's package data scheme: deliver it as Android does
        new Receiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.old.service")));
        runAndroid();
        assertNull(PushConfig.getServicePackage());
        assertNull(PushConfig.getApp("com.old.service"));
    }

    /** Job 13: CONFIGURE enable_log turns the log on and off and restarts the watchdog. */
    @Test
    public void configureSwitchesTheLog() throws Exception {
        PushConfig.init(app);
        PushConfig.setServicePackage(app.getPackageName());
        configure("enable_log", "false");
        ShadowLog.clear();
        AppLogger.log("obretor", "hidden");
        assertTrue(ShadowLog.getLogsForTag("obretor").isEmpty());

        configure("enable_log", "true");
        AppLogger.log("obretor", "shown");
        assertEquals("shown", ShadowLog.getLogsForTag("obretor").get(0).msg);
        shadowOf(app).getNextStartedService();
        PushRequest control = new PushRequest();
        control.deserialize(shadowOf(app).getNextStartedService().getStringExtra("com.obretor.PAYLOAD"));
        assertEquals("restart_watchdog", control.action);
    }

    /** Job 14: an uncaught exception is logged, then reaches the handler that was there before. */
    @Test
    public void crashIsLoggedAndPassedOn() throws Exception {
        Throwable[] passed = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passed[0] = e);
        service = Robolectric.buildService(PushService.class).create();
        configure("enable_log", "true");

        RuntimeException crash = new RuntimeException("crash for the report");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertTrue(ShadowLog.getLogsForTag("obretor_crash").get(0).msg.contains("crash for the report"));
        assertSame(crash, passed[0]);
    }
}
