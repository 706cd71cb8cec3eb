/*
 * Schedules two alarms: a repeating wake-up that starts a named service, and a one-shot broadcast
 * to this package's Receiver.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.obretor.push.PushBroadcaster;

public final class ServiceHelper {

	/**
	 * Starts the service named "package/class" with the action now, and again every 5 minutes.
	 */
	public static void startWatchdog(Context context, String serviceName, String action) {
		Intent intent = new Intent(action).setComponent(ComponentName.unflattenFromString(serviceName));
		// FLAG_CANCEL_CURRENT and the cancel below replace any alarm set earlier for the same
		// intent, so repeated calls keep a single schedule.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
		// The first start is due at once and later ones every 300000 ms, with RTC_WAKEUP waking
		// the device for each.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 300000L, pendingIntent);
	}

	/**
	 * Ends the process of a duplicate service through KILL_ALARM, once it has stopped itself.
	 */
	public static void handleDuplicate(Service service) {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 0,
				PushBroadcaster.createActionIntent(service, "com.obretor.action.KILL_ALARM"), PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
		// The kill alarm fires 5000 ms after this call.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000L, pendingIntent);
	}
}
