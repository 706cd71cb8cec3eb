package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.obretor.push.AppInfo;
import com.obretor.push.PushRequest;
import com.obretor.push.PushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.HashSet;

import unnamed.PacketBody;
import unnamed.PushUtils;
import unnamed.TagBody;

/**
 * An app that embeds the SDK: it registers, adds tags, lists them, and prints each RESULT,
 * MESSAGE, CLICK and notification that arrives, for 60 seconds (-Dexample.seconds=...).
 * Robolectric plays Android; this class plays only the part it leaves out: each started service
 * intent is run through PushService.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    private Application app;
    private ServiceController<PushService> service;
    private int shown = 0;

    @Test
    public void run() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.obretor.action.RESULT");
        filter.addAction("com.obretor.action.MESSAGE");
        filter.addAction("com.obretor.action.notification.CLICK");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println(intent.getAction() + " " + intent.getExtras());
            }
        }, filter);

        AppInfo info = new AppInfo();
        info.packageName = app.getPackageName();
        info.priority = 1;
        send("register", info);
        TagBody tags = new TagBody();
        tags.tags = new HashSet<Short>(Arrays.asList((short) 1, (short) 2, (short) 3));
        send("add_tag", tags);
        send("list_tag", null);

        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("example.seconds", 60);
        while (System.currentTimeMillis() < end) {
            runAndroid();
            Thread.sleep(100);
        }
        service.destroy();
    }

    private void send(String action, PacketBody payload) {
        PushRequest request = new PushRequest();
        request.action = action;
        request.packageName = app.getPackageName();
        request.payload = payload;
        app.sendBroadcast(new Intent("com.obretor.action.BROADCAST").setPackage(app.getPackageName())
                .putExtra("com.obretor.PAYLOAD", PushUtils.encryptToString(request.serialize())));
        runAndroid();
    }

    private void runAndroid() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PushService.class).create();
            }
            service.withIntent(intent).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(nm).getAllNotifications().subList(shown, shadowOf(nm).size())) {
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        shown = shadowOf(nm).size();
    }
}
