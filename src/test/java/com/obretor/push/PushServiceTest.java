package com.obretor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

public class PushServiceTest extends PushTestBase {

    /** Job 15: a second instance is a duplicate and stops itself; onDestroy frees the lock. */
    @Test
    public void secondInstanceStopsItselfUntilTheFirstIsDestroyed() {
        ServiceController<PushService> first = Robolectric.buildService(PushService.class).create();
        ServiceController<PushService> second = Robolectric.buildService(PushService.class).create();
        second.withIntent(new Intent("com.obretor.action.CONTROL")).startCommand(0, 1);
        assertTrue(shadowOf(second.get()).isStoppedBySelf());

        first.destroy();
        ServiceController<PushService> third = Robolectric.buildService(PushService.class).create();
        third.withIntent(new Intent("com.obretor.action.CONTROL")).startCommand(0, 1);
        assertFalse(shadowOf(third.get()).isStoppedBySelf());
        third.destroy();
    }

    /** Job 19: a start command enables a disabled Receiver again. */
    @Test
    public void startCommandEnablesDisabledReceiver() {
        PackageManager pm = app.getPackageManager();
        ComponentName receiver = new ComponentName(app, "com.obretor.push.Receiver");
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
        service = Robolectric.buildService(PushService.class).create();
        service.withIntent(new Intent("com.obretor.action.CONTROL")).startCommand(0, 1);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
    }

    /** Job 16: a connect that fails (no push server here) schedules RETRY_CONNECT_ALARM. */
    @Test
    public void failedConnectSchedulesRetry() throws Exception {
        PushConfig.init(app);
        PushConfig.updateApp(app(app.getPackageName()));
        service = Robolectric.buildService(PushService.class).create();
        service.withIntent(new Intent("com.obretor.action.CONTROL")).startCommand(0, 1);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        await(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
                if ("com.obretor.action.RETRY_CONNECT_ALARM".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                    return true;
                }
            }
            return false;
        });
    }
}
