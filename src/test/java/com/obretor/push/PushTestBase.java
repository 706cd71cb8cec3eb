package com.obretor.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import unnamed.PacketBody;
import unnamed.PushUtils;
import unnamed.TagBody;

/**
 * Plays the app's part (its broadcasts, and the RESULT, MESSAGE and CLICK broadcasts it hears)
 * and Android's part that Robolectric leaves out (started services and due alarms).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestBase {

    protected Application app;
    protected ServiceController<PushService> service;
    protected final List<Intent> heard = new CopyOnWriteArrayList<Intent>();
    private int startId = 0;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.obretor.action.RESULT");
        filter.addAction("com.obretor.action.MESSAGE");
        filter.addAction("com.obretor.action.notification.CLICK");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void destroyService() {
        if (service != null) {
            service.destroy();
        }
    }

    protected void send(String action, String packageName, PacketBody payload) {
        PushRequest request = new PushRequest();
        request.action = action;
        request.packageName = packageName;
        request.payload = payload;
        app.sendBroadcast(new Intent("com.obretor.action.BROADCAST").setPackage(app.getPackageName())
                .putExtra("com.obretor.PAYLOAD", PushUtils.encryptToString(request.serialize())));
        runAndroid();
    }

    protected void runAndroid() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.triggerAtTime <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PushService.class).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs Android until done holds. */
    protected void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            runAndroid();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs Android until the app hears an intent with the action and COMMAND (null for none). */
    protected Intent await(String action, String command) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent intent : heard) {
                if (intent.getAction().equals(action) && (command == null
                        || command.equals(intent.getStringExtra("com.obretor.COMMAND")))) {
                    heard.remove(intent);
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected AppInfo app(String packageName) {
        AppInfo info = new AppInfo();
        info.packageName = packageName;
        info.priority = 1;
        return info;
    }

    protected TagBody tags(Integer... tags) {
        TagBody body = new TagBody();
        body.tags = new HashSet<Short>();
        for (int tag : tags) {
            body.tags.add((short) tag);
        }
        return body;
    }
}
