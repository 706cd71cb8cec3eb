package com.obretor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.IpInfoServer;
import stubs.PushServer;
import unnamed.IpInfoManager;
import unnamed.LongLinkClient;
import unnamed.PushUtils;

/** The jobs that run over the long link, against the push server and IP information stand-ins. */
public class LinkTest extends PushTestBase {

    private static PushServer server;
    private static IpInfoServer ipInfo;

    @BeforeClass
    public static void startServers() throws Exception {
        server = PushServer.start(LongLinkClient.PORT);
        ipInfo = IpInfoServer.start(80);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        server.close();
        ipInfo.close();
    }

    private boolean received(String type, String text) {
        for (String packet : server.received) {
            if (packet.contains("\"type\":\"" + type + "\"") && packet.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private String register() throws InterruptedException {
        send("register", app.getPackageName(), app(app.getPackageName()));
        return await("com.obretor.action.RESULT", "register").getStringExtra("com.obretor.ADDITION");
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Job 1: register gives the app its id; a second register sends the stored id again. */
    @Test
    public void registerGivesTheAppItsId() throws Exception {
        String id = register();
        assertEquals(PushConfig.getApp(app.getPackageName()).appId, Long.parseLong(id));
        assertEquals(app.getPackageName(), PushConfig.getServicePackage());

        send("register", app.getPackageName(), app(app.getPackageName()));
        assertEquals(id, await("com.obretor.action.RESULT", "register").getStringExtra("com.obretor.ADDITION"));
    }

    /** Job 1 on a fresh install: the service already runs with no app; the first register starts the link. */
    @Test
    public void firstRegisterStartsTheLink() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        runAndroid();
        runAndroid();
        register();
    }

    /** Job 2: tags go to the server and are stored; more than 16 in all answers code 2. */
    @Test
    public void addTagStoresTagsAndRefusesMoreThan16() throws Exception {
        register();
        send("add_tag", app.getPackageName(), tags(7));
        await(() -> received("AddTagRequest", "[7]"));
        assertEquals("[7]", PushUtils.serializeShortSet(PushConfig.getTags(app.getPackageName())));

        send("add_tag", app.getPackageName(), tags(1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17));
        Intent result = await("com.obretor.action.RESULT", "add_tag");
        assertEquals(2, result.getIntExtra("com.obretor.CODE", 0));
        assertEquals(16, new org.json.JSONArray(result.getStringExtra("com.obretor.ADDITION")).length());
        assertEquals(1, PushConfig.getTags(app.getPackageName()).size());
    }

    /** Job 3: delete_tag removes stored tags and tells the server; none existing answers code 3. */
    @Test
    public void deleteTagRemovesTagsOrAnswersCode3() throws Exception {
        register();
        send("add_tag", app.getPackageName(), tags(1, 2));
        send("delete_tag", app.getPackageName(), tags(1, 9));
        await(() -> received("DeleteTagRequest", "[1,9]"));
        assertEquals("[2]", PushUtils.serializeShortSet(PushConfig.getTags(app.getPackageName())));

        send("delete_tag", app.getPackageName(), tags(9));
        assertEquals(3, await("com.obretor.action.RESULT", "delete_tag").getIntExtra("com.obretor.CODE", 0));
    }

    /** Job 8: the removal of a registered app makes the service tell the server and drop it. */
    @Test
    public void removedAppIsUnregistered() throws Exception {
        register();
        send("register", "com.other.app", app("com.other.app"));
        await(() -> PushConfig.getApp("com.other.app").appId != 0);
        long id = PushConfig.getApp("com.other.app").appId;

        // Robolectric does not match the manifest's package data scheme: deliver it as Android does
        new Receiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.other.app")));
        await(() -> received("UnregisterRequest", "\"appId\":" + id));
        assertNull(PushConfig.getApp("com.other.app"));
    }

    /** Job 12: STAT_ALARM sends each stored statistics entry to the server and removes it. */
    @Test
    public void statAlarmSendsStoredStatistics() throws Exception {
        register();
        app.sendBroadcast(PushBroadcaster.createActionIntent(app, "com.obretor.action.STAT_ALARM"));
        await(() -> received("StatRequest", "obretor_statistics-onStartCommand"));
        assertTrue(received("StatRequest", "long link status="));
    }

    /** Job 16: CONTROL with no payload starts the link and the wake-up and statistics alarms. */
    @Test
    public void controlStartsLinkAndAlarms() throws Exception {
        PushConfig.init(app);
        AppInfo info = app("com.queued.app");
        PushConfig.updateApp(info);
        CommandHandler.getInstance().register(info.toRegisterBody());
        service = Robolectric.buildService(PushService.class).create();
        service.withIntent(new Intent("com.obretor.action.CONTROL")).startCommand(0, 1);

        await(() -> received("AddAppRequest", "com.queued.app"));
        StringBuilder actions = new StringBuilder();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(
                Context.ALARM_SERVICE)).getScheduledAlarms()) {
            actions.append(shadowOf(alarm.operation).getSavedIntent().getAction()).append(' ');
        }
        assertTrue(actions.toString(), actions.toString().contains("WAKEUP_ALARM"));
        assertTrue(actions.toString(), actions.toString().contains("STAT_ALARM"));
    }

    /** Jobs 9 and 10: a pushed text is shown; a click opens its url, tells the app and the server. */
    @Test
    public void pushShowsNotificationAndClickIsReported() throws Exception {
        String id = register();
        server.command("push " + id + " {\"title\":\"Hi\",\"text\":\"Hello\",\"url\":\"http://example.com/x\"}");
        await(() -> notifications().size() == 1);
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE));

        notification.contentIntent.send();
        assertTrue(await("com.obretor.action.notification.CLICK", null)
                .getStringExtra("com.obretor.MESSAGE").contains("example.com"));
        assertEquals(Uri.parse("http://example.com/x"), shadowOf(app).getNextStartedActivity().getData());
        await(() -> received("ClickMessageRequest", "\"appId\":" + id));
    }

    /** Job 9: a pushed payload without text reaches the app as MESSAGE. */
    @Test
    public void pushWithoutTextReachesAppAsMessage() throws Exception {
        String id = register();
        server.command("push " + id + " {\"content\":\"data\"}");
        assertEquals("{\"content\":\"data\"}", await("com.obretor.action.MESSAGE", null)
                .getStringExtra("com.obretor.MESSAGE"));
        assertEquals(0, notifications().size());
    }

    /** Job 6: suspend, is_suspended and resume; a push for a suspended app is not shown. */
    @Test
    public void suspendedAppShowsNoPush() throws Exception {
        String id = register();
        send("suspend_push", app.getPackageName(), null);
        await("com.obretor.action.RESULT", "suspend_push");
        send("is_suspended", app.getPackageName(), null);
        assertEquals("true", await("com.obretor.action.RESULT", "is_suspended").getStringExtra("com.obretor.ADDITION"));
        server.command("push " + id + " {\"text\":\"hidden\"}");
        Thread.sleep(500);
        runAndroid();

        send("resume_push", app.getPackageName(), null);
        await("com.obretor.action.RESULT", "resume_push");
        server.command("push " + id + " {\"text\":\"shown\"}");
        await(() -> notifications().size() == 1);
        assertEquals("shown", notifications().getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    /** Job 17: a network location, while the worker runs, is stored and reported to the server. */
    @Test
    public void locationIsStoredAndReported() throws Exception {
        register();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLongitude(12.5);
        location.setLatitude(41.9);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        await(() -> {
            shadowOf(lm).simulateLocation(location);
            return received("LocationRequest", "12.5,41.9");
        });
        assertEquals("41.9", app.getSharedPreferences("obretor_push", 0).getString("latitude", null));
    }

    /** Job 18: the link's address is looked up and stored, and not again within 6 hours. */
    @Test
    public void ipInfoIsStoredOnceIn6Hours() throws Exception {
        register();
        SharedPreferences prefs = app.getSharedPreferences("obretor_push", 0);
        await(() -> "Localhost".equals(prefs.getString("city", null)));

        IpInfoManager.refreshIpInfo("10.0.0.1");
        Thread.sleep(500);
        runAndroid();
        assertEquals("Localhost", prefs.getString("city", null));
    }
}
